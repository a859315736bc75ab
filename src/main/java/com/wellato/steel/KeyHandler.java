/*
 * Tracks one key code at a time across doKeyDown and doKeyUp. A fresh down, meaning repeat count 0
 * or a different code, restarts tracking and asks the handler once. A repeat past the long-press
 * timeout can send one LONG_REPEAT. The up sends UP only while the handler still answers
 * INTERESTED. Both methods return whether the handler took the press, so callers can consume the
 * matching events.
 */
package com.wellato.steel;

import android.view.KeyEvent;
import android.view.ViewConfiguration;

/**
 * Follows one key press from its first down to its release and reports its stages to an
 * OnKeyHandler for as long as the handler stays interested in that press.
 */
public class KeyHandler {

	public interface OnKeyHandler {
		public State onKeyHandle(int code, KeyEvent evt, Stage stage, int duration);
	}

	public enum State { NOT_INTERESTED, INTERESTED, DONE }

	public enum Stage { DOWN, LONG_REPEAT, UP }

	OnKeyHandler _handler;
	int _code = -1;
	long _downTime;
	// the handler took this press at its first down
	boolean _taken = false;
	// the handler still wants the stages of this press
	boolean _interested = false;
	boolean _longSent = false;

	public KeyHandler(OnKeyHandler handler) {
		_handler = handler;
	}

	public boolean doKeyDown(int code, KeyEvent evt) {
		// A new code while another key is held takes over tracking, so the earlier key's up then
		// returns false.
		if (evt.getRepeatCount() == 0 || code != _code) {
			_code = code;
			_downTime = evt.getDownTime();
			_longSent = false;
			State s = report(code, evt, Stage.DOWN);
			_taken = s != State.NOT_INTERESTED;
			_interested = s == State.INTERESTED;
		} else if (_interested && !_longSent
				&& duration(evt) >= ViewConfiguration.getLongPressTimeout()) {
			_longSent = true;
			// Answering DONE or NOT_INTERESTED here stops the UP report, but the press stays
			// taken.
			_interested = report(code, evt, Stage.LONG_REPEAT) == State.INTERESTED;
		}
		return _taken;
	}

	public boolean doKeyUp(int code, KeyEvent evt) {
		if (code != _code) {
			return false;
		}
		if (_interested) {
			report(code, evt, Stage.UP);
		}
		boolean taken = _taken;
		// Resetting to -1 makes a second up for the same code return false.
		_code = -1;
		_taken = false;
		_interested = false;
		return taken;
	}

	private int duration(KeyEvent evt) {
		// Gives milliseconds since the first down; for example, a down at 1000 and an event at
		// 1600 give 600.
		return (int) (evt.getEventTime() - _downTime);
	}

	private State report(int code, KeyEvent evt, Stage stage) {
		return _handler.onKeyHandle(code, evt, stage, duration(evt));
	}
}
