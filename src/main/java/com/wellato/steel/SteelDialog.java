/*
 * A dialog using the URLDialogTheme style that closes on a touch outside it, sits at the top of
 * the screen unless setPosition moves it, and adds or clears the full-screen window flag to match
 * the host activity. onStart and onStop keep a static reference to the current dialog, which
 * getCurrentDialog and isDialogShowing read. Back-key presses are dropped while the flag stored by
 * setCancelable is false.
 */
package com.wellato.steel;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.WindowManager;

public class SteelDialog extends Dialog {
  final static String TAG = "StDialog";

  boolean _cancelable = true;
  Context _main;

  static SteelDialog currentDialog = null;

  public final static int TOP = 1;
  public final static int BOTTOM = 2;
  public final static int CENTER = 3;


  public SteelDialog(Context context) {
    super(context, R.style.URLDialogTheme);
    // The constructor casts this context to Steel to read the full-screen setting, so any other
    // Context throws ClassCastException.
    _main = context; // cast as Steel

    setCanceledOnTouchOutside(true);
    // Calling super bypasses the override below, so the platform's own cancel handling stays on
    // and only the back key is filtered by _cancelable.
    super.setCancelable(true);
    setPosition(TOP);

    // Set full screen mode if appropriate
    if(((Steel)_main).getFullScreen()) {
      getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
    } else {
      getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }
  }

  /**
   * Only records the flag; the back key is ignored while it is false
   */
  @Override
  public void setCancelable(boolean c) {
    _cancelable = c;
  }

  /**
   *  TOP, BOTTOM, CENTER
   */
  public void setPosition(int pos) {
    // An unknown pos leaves grav at 0, which is Gravity.NO_GRAVITY.
    int grav = 0;
    switch(pos) {
    case TOP:
      grav = Gravity.TOP;
      break;
    case BOTTOM:
      grav = Gravity.BOTTOM;
      break;
    case CENTER:
      grav = Gravity.CENTER_VERTICAL;
      break;
    }
    
    getWindow().setGravity(grav);
  }

  @Override
  public void show() {
    super.show();
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
  }

  @Override
  public void onStart() {
    currentDialog = this;
  }

  @Override
  public synchronized void onStop() {
    // This clears the reference whichever dialog stops, so stopping an older dialog after a newer
    // one started leaves none recorded.
    currentDialog = null;
  }

  @Override
  public boolean dispatchKeyEvent(KeyEvent evt) {
    // Only the back key's down event is dropped; the up event and every other key still reach the
    // default handling.
    if((evt.getKeyCode() == KeyEvent.KEYCODE_BACK) && 
       (evt.getAction() == KeyEvent.ACTION_DOWN) &&
       (!_cancelable)) {
      return false;
    } else {
      return super.dispatchKeyEvent(evt);
    }
  }

  public static SteelDialog getCurrentDialog() {
    return currentDialog;
  }

  public static boolean isDialogShowing() {
    // The reference alone can outlive a hidden dialog, so isShowing is checked as well.
    return currentDialog != null && currentDialog.isShowing();
  }
}
