/*
 * Static helpers that play the system's and the engine's part in tests. start builds Steel through
 * the full activity lifecycle, keeps its controller in a static field for later lifecycle steps,
 * and drains the main looper. idle runs whatever is queued on the paused main looper now, and
 * later advances its clock first. The other helpers create engine callbacks, key events, pie menu
 * choices and clicks, then idle, so work posted in response has run before a test asserts.
 */
package com.wellato.steel;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;

import java.time.Duration;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** Plays Android's and the web engine's part for the tests. */
class Host {

	static ActivityController<Steel> controller;

	static Steel start() {
		return start(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
	}

	static Steel start(Intent intent) {
		controller = Robolectric.buildActivity(Steel.class, intent).setup();
		idle();
		return controller.get();
	}

	/** waits for Steel's delayed start: the memory check is queued and the network receiver registered */
	static void delayedStart(Steel steel) throws InterruptedException {
		// Polls up to 500 times, 10 ms apart, until a receiver for CONNECTIVITY_ACTION is
		// registered; it returns silently if none ever appears.
		for (int i = 0; i < 500 && shadowOf(steel.getApplication()).getRegisteredReceivers().stream()
				.noneMatch(r -> r.getIntentFilter().hasAction(android.net.ConnectivityManager.CONNECTIVITY_ACTION)); i++) {
			Thread.sleep(10);
		}
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	static void later(long ms) {
		// Advances the main looper clock by ms and runs every task that falls due in that time.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	/** the engine's events for a page that loads in full */
	static void pageLoad(WebView web, String url) {
		// The URL goes into history first, so getUrl already reports it when the client callbacks
		// run.
		shadowOf(web).pushEntryToHistory(url);
		shadowOf(web).getWebViewClient().onPageStarted(web, url, null);
		shadowOf(web).getWebChromeClient().onProgressChanged(web, 100);
		shadowOf(web).getWebViewClient().onPageFinished(web, url);
		idle();
	}

	static void key(Steel steel, int code) {
		steel.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
		steel.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
		idle();
	}

	/** a held key: its first down, repeats until the long press time and its release */
	static void holdKey(Steel steel, int code) {
		long down = SystemClock.uptimeMillis();
		steel.dispatchKeyEvent(new KeyEvent(down, down, KeyEvent.ACTION_DOWN, code, 0));
		// Twelve repeats 50 ms apart, each with its repeat count, and the release at 650 ms.
		for (int i = 1; i <= 12; i++) {
			steel.dispatchKeyEvent(new KeyEvent(down, down + i * 50, KeyEvent.ACTION_DOWN, code, i));
		}
		steel.dispatchKeyEvent(new KeyEvent(down, down + 650, KeyEvent.ACTION_UP, code, 0));
		idle();
	}

	/** builds the pie menu for what the page has under the hit test and picks the item with this label */
	static void pieItem(Steel steel, final String label) {
		// The anonymous subclass clicks the matching item instead of adding it, and its
		// initializer attaches the menu to the main view first.
		steel.onRequestPieMenu(new com.wellato.pie.PieMenu(steel) {
			{ enableMenu((android.view.ViewGroup) steel.getMainView()); }
			@Override
			public void addItem(String item, View.OnClickListener listener) {
				if (item.equals(label)) {
					listener.onClick(this);
				}
			}
		});
		idle();
	}

	static void click(View v) {
		v.performClick();
		idle();
	}
}
