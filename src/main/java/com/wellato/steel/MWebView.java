/*
 * A WebView that routes input. Arrow keys keep the WebView's own handling and every other key goes
 * to the Steel activity. A Back press before the IME first asks the activity to hide the soft
 * keyboard. Changes in height are read as the soft keyboard opening or closing. Touches pause the
 * controls ticker while a finger is down and pass through a list of listeners before the WebView
 * gets them. setMain must be called before any key or touch event arrives, since _main and
 * _controls are used without null checks.
 */
package com.wellato.steel;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class MWebView extends WebView {
	
	final static String TAG = "MWebView";	

	final static long CHECK_SCROLL_DELAY = 400;
	final static int SHOW_ADR_THRESHOLD = 20;
	final static int HIDE_ADR_THRESHOLD = 40;
	final static int MSG_CHECK_SCROLL = 101;

	Steel _main;
	Controls _controls;

	/**
	 * Newest listener first, since addTouchHandler inserts at index 0. The explicit synchronized
	 * blocks keep the loop in onTouchEvent from running while adds or removes are made.
	 */
	List<View.OnTouchListener> touchHandlers;

	boolean longClickEnabled = true;

	boolean touchDown = false;
	int childY = -1;
	
	boolean _shiftPressed = false;

	public MWebView(Context context) {
		super(context);
		init();
	}

	public MWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public boolean zoomIn() {
		boolean r = super.zoomIn();
		adjustScale();
		return r;
	}

	public boolean zoomOut() {
		boolean r = super.zoomOut();
		adjustScale();
		return r;
	}
	
	/**
	 * A scale of 1.256 is stored as the percentage 125, because the cast truncates. The WebView
	 * then reuses that zoom as its initial scale.
	 */
	private void adjustScale() {
		float scale = this.getScale();
		this.setInitialScale((int)(100 * scale));
	}

	private void init() {
		touchHandlers = Collections.synchronizedList(new ArrayList<View.OnTouchListener>());
		this.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
	}

	public void setMain(Steel main) {
		this._main = main;
		this._controls = _main.getControls();
	}
	
	public int findAll(String text) {
		return super.findAll(text);
	}

	@Override
	public boolean dispatchKeyEventPreIme(KeyEvent e) {
		// If the activity closes the soft keyboard, the Back press is consumed here and goes no
		// further.
		if (e.getAction() == KeyEvent.ACTION_DOWN && e.getKeyCode() == KeyEvent.KEYCODE_BACK) {
			if (_main.tryHidingSoftKB()) return true;
		}
		return super.dispatchKeyEventPreIme(e);
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Every non-arrow key goes to the activity, including a Back that was not consumed in
		// dispatchKeyEventPreIme.
		if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT || keyCode == KeyEvent.KEYCODE_DPAD_LEFT
			|| keyCode == KeyEvent.KEYCODE_DPAD_UP || keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
			
			return super.onKeyDown(keyCode, event);
		}
		return _main.onKeyDown(keyCode, event);
	}

	public boolean onKeyUp(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT || keyCode == KeyEvent.KEYCODE_DPAD_LEFT
			|| keyCode == KeyEvent.KEYCODE_DPAD_UP || keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
			
			return super.onKeyUp(keyCode, event);
		}
		return _main.onKeyUp(keyCode, event);
	}

	/**
	 * Sends the WebView a Shift down and records it. The next touch release sends the matching
	 * Shift up, and while Shift is held a touch down goes straight to the WebView, skipping the
	 * handlers.
	 */
	public void emulateShiftHeld() {
		_shiftPressed = true;
		super.onKeyDown(KeyEvent.KEYCODE_SHIFT_LEFT, new KeyEvent(KeyEvent.ACTION_DOWN,KeyEvent.KEYCODE_SHIFT_LEFT));
	}

	public void onSizeChanged(int w, int h , int ow , int oh) {
		
		// A shrink of 51 to 299 pixels is read as the soft keyboard opening, and a growth in that
		// range as it closing. For example, 800 to 520 gives -280, so the flag is set. Other
		// changes leave the flag as it is.
		int delta = h - oh;
		
		if (delta < -50 && delta > -300) {
			_main.setSoftFlag(true);
		} else if (delta > 50 && delta < 300) {
			_main.setSoftFlag(false);
		}
		
		super.onSizeChanged(w, h , ow , oh);

	}

	public void addTouchHandler(View.OnTouchListener listener) {
		synchronized(touchHandlers) {
			touchHandlers.add(0, listener);
		}
	}

	public void removeTouchHandler(View.OnTouchListener listener) {
		synchronized(touchHandlers) {
			touchHandlers.remove(listener);
		}
	}

	public void removeTouchHandlers() {
		synchronized(touchHandlers) {
			touchHandlers.clear();
		}
	}
	
	public boolean onTouchEvent(MotionEvent event) {

		if (event.getAction() == MotionEvent.ACTION_UP) {
			touchDown = false;
			// A release restarts the ticker that the matching press stopped.
			_controls.startControlsTicker();
			
			// A release while Shift is held also ends the Shift. The event is consumed, so the
			// touch handlers are skipped.
			if (_shiftPressed) {
				_shiftPressed = false;
				super.onKeyUp(KeyEvent.KEYCODE_SHIFT_LEFT,new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_SHIFT_LEFT));
				return true;
			}
		} else if (event.getAction() == MotionEvent.ACTION_DOWN) {
			touchDown = true;
			_controls.stopControlsTicker();
			
			if (_shiftPressed) {
				return super.onTouchEvent(event);
			}
		}
		
		// A release on an editable field sets the soft keyboard flag, but only when
		// hasSoftKeyboard returns false.
		if (event.getAction() == MotionEvent.ACTION_UP
				&& getHitTestResult().getType() == WebView.HitTestResult.EDIT_TEXT_TYPE) {
			if (!_main.hasSoftKeyboard()) {				
				_main.setSoftFlag(true);
			}			
		}
		
		synchronized(touchHandlers) {
			// The first handler that returns true consumes the event, and the WebView never sees
			// it. If none does, the default WebView handling runs.
			for (View.OnTouchListener handler : touchHandlers) {
				boolean res = handler.onTouch(this, event);
				if (res) return res;
			}
		}

		return super.onTouchEvent(event);
	}

	public void setLongClickEnabled(boolean enabled) {
		this.longClickEnabled = enabled;
	}

	public boolean performLongClick() {
		// When disabled, nothing runs, yet the long press is reported as handled.
		return longClickEnabled ? super.performLongClick() : true;
	}

	// Focus changes are deliberately ignored.
	public void onFocusChanged(boolean focused, int direction, Rect rect) {
	}

	public void setWebViewClient(WebViewClient client) {
		super.setWebViewClient(client);
	}

	public View getChildView() {
		// Returns null while the WebView has no child.
		return (getChildCount() > 0) ? getChildAt(0) : null;
	}

	/** For debugging only */
	private void displayChildren() {
		displayChildren(this, 0);
	}

	/**
	 * Logs the view tree depth first, indenting each level by two more spaces.
	 */
	private void displayChildren(View v, int level) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < level; i++) sb.append(' ');
		sb.append(v);
		Log.i(TAG, sb.toString());
		if (v instanceof ViewGroup) {
			ViewGroup vg = (ViewGroup)v;
			for (int i = 0; i < vg.getChildCount(); i++) {
				displayChildren(vg.getChildAt(i), level + 2);
			}
		}
	}
	
}
