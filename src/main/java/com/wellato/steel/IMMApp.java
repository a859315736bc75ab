package com.wellato.steel;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

/**
 * 
 * This class encapsulates the input method manager. 
 * It provides a simple interface for soft keyboard handling
 * and keeps track of whether the soft keyboard is believed to be open.
 * It also sets focus and touch handlers on input fields to update that state.
 * 
 */
public abstract class IMMApp extends Activity {
	
	static final String TAG = "IMMApp";
	
	private InputMethodManager _inputMM;
	private Handler _handler;
	/**
	 * _softFlag is a belief built from this class's own calls and input events; the system is
	 * never asked. _hardFlag, once set, is never cleared.
	 */
	boolean _softFlag = false, _hardFlag = false;
	
	public View.OnFocusChangeListener _inputFocusHandler = new View.OnFocusChangeListener() {
		public void onFocusChange(View v, boolean hasFocus) {
			if (!hasFocus) {
				setSoftFlag(false);
			}
		}
	};
	
	public View.OnTouchListener _inputTouchHandler = new View.OnTouchListener() {
		public boolean onTouch(View v, MotionEvent event) {
			// Returning false lets the view still handle the touch, for example to place the
			// cursor.
			if (event.getAction() == MotionEvent.ACTION_DOWN && !hasSoftKeyboard()) {
				setSoftFlag(true);
			}
			return false;
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		_inputMM = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		Log.i(TAG, "input mm: " + _inputMM);

		updateConfig(getResources().getConfiguration());

		// Each message re-posts itself after 4000 ms. Once started, a hide attempt therefore
		// repeats every 4 seconds.
		_handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				tryHidingSoftKB();
				_handler.sendEmptyMessageDelayed(123, 4000);
			}
		};
	}

	/**
	 * Tries to hide the soft keyboard if the currently focused view is an input field.
	 */
	public boolean tryHidingSoftKB() {
		View v = getCurrentFocus();
		boolean res = false;
		if (v != null) {
			if (v instanceof EditText) {
				// Acts only when an EditText has focus. Returns whether the input method actually
				// hid the keyboard.
				res = _inputMM.hideSoftInputFromWindow(v.getWindowToken(), 0);
			}
		}
		return res;
	}

	protected void updateConfig(Configuration config) {
		if (config.hardKeyboardHidden == Configuration.HARDKEYBOARDHIDDEN_YES) {
			_hardFlag = true;
		}
	}
	
	@Override
	public void onConfigurationChanged(Configuration config) {
		super.onConfigurationChanged(config);
		updateConfig(config);
	}

	public InputMethodManager getInputMM() {
		return _inputMM;
	}

	public void hideSoftKB(View view) {
		_inputMM.hideSoftInputFromWindow(view.getWindowToken(), 0);
		setSoftFlag(false);
	}

	public void showSoftKB(View view) {
		_inputMM.showSoftInput(view, 0);
		setSoftFlag(true);
		_inputMM.hideStatusIcon(view.getWindowToken());
	}
	
	/**
	 * Gives every TextView leaf, EditText included, the focus and touch handlers. Returns true
	 * only when view itself is such a leaf; for a group it returns false whatever the children
	 * are.
	 */
	public boolean setViewFocusHandlers(View view) {
		boolean res = false;
		if (view instanceof ViewGroup) {
			ViewGroup vg = (ViewGroup) view;
			for (int i = 0; i < vg.getChildCount(); i++) {
				setViewFocusHandlers(vg.getChildAt(i));
			}
		}
		else {
			if (view instanceof TextView) {
				view.setOnFocusChangeListener(_inputFocusHandler);
				view.setOnTouchListener(_inputTouchHandler);
				res = true;
			}
		}
		return res;
	}
	
	/**
	 * @return true if the soft keyboard is believed to be open.
	 */
	public boolean hasSoftKeyboard() {
		return _softFlag;
	}
	
	protected void setSoftFlag(boolean f) {
		_softFlag = f;
	}
	
}
