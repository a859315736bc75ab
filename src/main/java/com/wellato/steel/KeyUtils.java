/*
 * Builds a table once, at class load, indexed by key code, that marks a fixed set of keys as
 * system keys: modifiers, D-pad, call, volume, home, back, menu and a few others. isSystemKey
 * answers with a single array read.
 */
package com.wellato.steel;

import android.view.KeyEvent;

/** Utility class used in Steel for keyboard-related things. */
public class KeyUtils {
	/**
	 * One slot for every key code from 0 up to the highest code the platform reports. A negative
	 * code or one above that range makes isSystemKey throw ArrayIndexOutOfBoundsException.
	 */
	static int nKeys = KeyEvent.getMaxKeyCode() + 1;
	static boolean[] systemks = new boolean[nKeys];
	static {
		for (int i = 0; i < nKeys; i++) {
			systemks[i] = false;
		}
		systemks[KeyEvent.KEYCODE_ALT_LEFT] = true;
		systemks[KeyEvent.KEYCODE_ALT_RIGHT] = true;
		systemks[KeyEvent.KEYCODE_BACK] = true;
		systemks[KeyEvent.KEYCODE_CALL] = true;
		systemks[KeyEvent.KEYCODE_CAMERA] = true;
		systemks[KeyEvent.KEYCODE_DPAD_CENTER] = true;
		systemks[KeyEvent.KEYCODE_DPAD_DOWN] = true;
		systemks[KeyEvent.KEYCODE_DPAD_LEFT] = true;
		systemks[KeyEvent.KEYCODE_DPAD_RIGHT] = true;
		systemks[KeyEvent.KEYCODE_DPAD_UP] = true;
		systemks[KeyEvent.KEYCODE_ENDCALL] = true;
		systemks[KeyEvent.KEYCODE_ENVELOPE] = true;
		systemks[KeyEvent.KEYCODE_EXPLORER] = true;
		systemks[KeyEvent.KEYCODE_FOCUS] = true;
		systemks[KeyEvent.KEYCODE_HEADSETHOOK] = true;
		systemks[KeyEvent.KEYCODE_HOME] = true;
		systemks[KeyEvent.KEYCODE_MENU] = true;
		systemks[KeyEvent.KEYCODE_NOTIFICATION] = true;
		systemks[KeyEvent.KEYCODE_SEARCH] = true;
		systemks[KeyEvent.KEYCODE_SHIFT_LEFT] = true;
		systemks[KeyEvent.KEYCODE_SHIFT_RIGHT] = true;
		systemks[KeyEvent.KEYCODE_SOFT_LEFT] = true;
		systemks[KeyEvent.KEYCODE_SOFT_RIGHT] = true;
		systemks[KeyEvent.KEYCODE_SYM] = true;
		systemks[KeyEvent.KEYCODE_UNKNOWN] = true;
		systemks[KeyEvent.KEYCODE_VOLUME_DOWN] = true;
		systemks[KeyEvent.KEYCODE_VOLUME_UP] = true;
	}
	
	public static boolean isSystemKey(int kc) {
		return systemks[kc];
	}
}
