/*
 * Drives the in-page find bar: typing into the field runs findAll on the current WebView, and the
 * prev and next buttons step through the matches while a counter is kept in step. _pos is the
 * 1-based index of the current match and _total the count from findAll, both 0 when nothing
 * matches. updateStatus renders them and enables or disables the arrows. The constructor inflates
 * and wires the views through init, show attaches the bar and starts listening to the field, and
 * dismiss clears highlights and hides it.
 */
package com.wellato.steel;

import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

public class Find implements TextWatcher {

	static final String TAG = "find";
	View _mView;
	int _pos, _total;
	ImageView _next, _prev, _close;
	EditText _what;
	TextView _count;
	ViewGroup _mv;
	
	Steel _main;
	
	public Find(Steel main) {
		_main = main;
		init();
	}

	public void show() {
		 _main.showFind(_mView);
		 // The text watcher is attached here rather than in init, so typing only triggers searches
		 // once the bar is shown.
		 _what.addTextChangedListener(this);
		 _what.requestFocus();
	}

	public void dismiss() {
		_main.hideSoftKB(_mView);
		_main.getCurrentWebView().clearMatches();
		_main.hideFind(_mView);
	}

	private void updateStatus() {
		_count.setText(_pos + "/" + _total);
		// Prev is off at the first match and next at the last; for example _pos 1 of _total 3
		// shows "1/3" with only next enabled, and 0/0 disables both.
		if (_total == 0 || _pos == 1) {
			_prev.setEnabled(false);
			_prev.setFocusable(false);
			_prev.setImageResource(R.drawable.left_disabled);
		}
		else {
			_prev.setEnabled(true);
			_prev.setFocusable(true);
			_prev.setImageResource(R.drawable.left);
		}
		
		if (_total == 0 || _pos == _total) {
			_next.setEnabled(false);
			_next.setFocusable(false);
			_next.setImageResource(R.drawable.right_disabled);
		}
		else {
			_next.setEnabled(true);
			_next.setFocusable(true);
			_next.setImageResource(R.drawable.right);
		}
	}

	private void init() {
		Log.i(TAG, "init");
		
		_mView = _main.getLayoutInflater().inflate(R.layout.find_dialog, null);
		
		_what = (EditText) _mView .findViewById(R.id.find_what);
		_prev = (ImageView) _mView .findViewById(R.id.find_prev);
		_next = (ImageView) _mView .findViewById(R.id.find_next);
		_close = (ImageView) _mView .findViewById(R.id.find_close);
		_count = (TextView) _mView .findViewById(R.id.find_count);
		_pos = 0;
		_total = 0;
		
		 _close.setOnClickListener(new View.OnClickListener() {
		 public void onClick(View v) {
		 dismiss();
		 }
		 });
		 
		 _prev.setOnClickListener(new View.OnClickListener() {
		 public void onClick(View v) {
		 _main.getCurrentWebView().findNext(false);
		 // The counter moves with each step and is not clamped here; updateStatus disabling the
		 // arrow at either end is what keeps it within 1.._total.
		 _pos--;
		 updateStatus();
		 _main.hideSoftKB(_mView);
		 }
		 });
		 _prev.setOnTouchListener(new ImageTouchHandler(R.drawable.left_pressed));
		 
		 _next.setOnClickListener(new View.OnClickListener() {
		 public void onClick(View v) {
		 _main.getCurrentWebView().findNext(true);
		 _pos++;
		 updateStatus();
		 _main.hideSoftKB(_mView);
		 }
		 });
		 _next.setOnTouchListener(new ImageTouchHandler(R.drawable.right_pressed));
	}

	@Override
	public void afterTextChanged(Editable s) {
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {

	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		WebView wv = _main.getCurrentWebView();
		// Searches start at two characters; shorter input clears the highlights and resets the
		// counter to 0/0.
		if (s.length() >= 2) {
			_total = wv.findAll(_what.getText().toString());
			if (_total > 0) {
				wakeWebView(wv);
			}
			// The counter starts at 1 when anything matched and at 0 otherwise.
			_pos =_total == 0 ? 0 : 1;
		}
		else {
			wv.clearMatches();
			_total = 0;
			_pos = 0;
		}
		updateStatus();
	}
	
	 // Sends a touch down followed by a cancel so the web view redraws the matches.
	 private void wakeWebView(WebView v) {
		 v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
		 v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_CANCEL, 0, 0, 0));
	 }
	 

}
