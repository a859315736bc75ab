/*
 * Tests the browser's windows: the window selector, the close button, fling switching, windows
 * that pages open through onCreateWindow, the limit of eight windows, restoring windows after
 * recreation, and the settings observer each web view registers. withPages builds the starting
 * state: each URL after the first opens a new window with openWindowFromLongPress, which becomes
 * current before its page load. The window count is read by reflection from the activity's private
 * _windows list. Page-opened windows are driven by calling the chrome client with a message whose
 * obj is a WebViewTransport, as the engine would.
 */
package com.wellato.steel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = EngineWebView.class)
public class WindowsTest {

	static Steel withPages(String... urls) {
		Steel steel = Host.start();
		// The first URL loads into the window the activity starts with; each later one gets a new
		// window, so the last URL ends up current.
		Host.pageLoad(steel.getCurrentWebView(), urls[0]);
		for (int i = 1; i < urls.length; i++) {
			steel.openWindowFromLongPress(urls[i]);
			Host.pageLoad(steel.getCurrentWebView(), urls[i]);
		}
		return steel;
	}

	static int windowCount(Steel steel) {
		return ((WindowList) field(steel, "_windows")).getWindowCount();
	}

	static Object field(Object o, String name) {
		try {
			// getDeclaredField finds only fields declared in the object's own class, not inherited
			// ones; any reflection failure fails the test.
			java.lang.reflect.Field f = o.getClass().getDeclaredField(name);
			f.setAccessible(true);
			return f.get(o);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	static Message newWindowMessage(WebView web) {
		Message msg = Message.obtain(new Handler());
		// The client puts the web view it creates into this transport, which is how the test finds
		// the new view.
		msg.obj = web.new WebViewTransport();
		return msg;
	}

	@Test
	public void windowSelectorShowsSwitchesAddsAndCloses() {
		Steel steel = withPages("http://a.example/", "http://b.example/", "http://c.example/");
		MWebView c = steel.getCurrentWebView();
		Host.click(steel.findViewById(R.id.windows));
		WindowSelector sel = steel.mWindowSelector;
		assertEquals(3, sel.getAdapter().getCount());
		FrameLayout third = (FrameLayout) sel.listView.getChild(2);
		// The third item, c.example, is current, so it is framed with the selected drawable.
		assertEquals(R.drawable.windowframeselected, shadowOf(third.getBackground()).getCreatedFromResId());
		FrameLayout first = (FrameLayout) sel.listView.getChild(0);
		DummyWebView picture = (DummyWebView) first.getChildAt(0);
		assertEquals("http://a.example/", picture._window.getTitle());
		// An item's first child is a DummyWebView standing for its window, showing the window's
		// title and thumbnail.
		assertNotNull(picture._window.getThumbnail());

		// closing the current window moves to its neighbour
		Host.click(third.getChildAt(1));
		assertEquals(2, windowCount(steel));
		assertEquals("http://b.example/", steel.getCurrentWebView().getUrl());
		assertTrue(c != steel.getCurrentWebView());

		// tapping an item shows that window and closes the selector
		Host.click(sel.listView.getChild(0));
		assertNull(steel.mWindowSelector);
		assertEquals("http://a.example/", steel.getCurrentWebView().getUrl());

		// "+" opens a new window with the start page (empty here)
		Host.click(steel.findViewById(R.id.windows));
		Host.click(steel.findViewById(R.id.wsel_add));
		assertEquals(3, windowCount(steel));
		// The start page is empty, so the new window has no URL.
		assertNull(steel.getCurrentWebView().getUrl());
		assertNull(steel.mWindowSelector);

		// the last window is never closed
		Steel one = Host.start();
		Host.click(one.findViewById(R.id.windows));
		Host.click(((ViewGroup) one.mWindowSelector.listView.getChild(0)).getChildAt(1));
		assertEquals(1, windowCount(one));
	}

	@Test
	public void noNewWindowFromSelectorAtEight() {
		Steel steel = withPages("http://1.example/", "http://2.example/", "http://3.example/",
				"http://4.example/", "http://5.example/", "http://6.example/", "http://7.example/",
				"http://8.example/");
		assertEquals(8, windowCount(steel));
		Host.click(steel.findViewById(R.id.windows));
		// With eight windows the selector's add button is disabled.
		assertFalse(steel.findViewById(R.id.wsel_add).isEnabled());

		// a link for a new window loads in the current one at 8 windows
		MWebView current = steel.getCurrentWebView();
		steel.openWindowFromLongPress("http://9.example/");
		assertEquals(8, windowCount(steel));
		assertEquals("http://9.example/", current.getUrl());
	}

	@Test
	public void closeButtonShowsParentOrNeighbour() {
		Steel steel = withPages("http://a.example/");
		View close = steel.findViewById(R.id.close);
		// The close button is hidden with a single window and shown once there are more.
		assertEquals(View.GONE, close.getVisibility());
		steel.openWindowFromLongPress("http://b.example/");
		steel.openWindowFromLongPress("http://c.example/");
		assertEquals(View.VISIBLE, close.getVisibility());
		Host.click(close);
		// Closing c, which has no parent, shows its neighbour b.
		assertEquals("http://b.example/", steel.getCurrentWebView().getUrl());

		MWebView b = steel.getCurrentWebView();
		// No dialog but a user gesture: the child window opens at once and becomes current.
		// Closing it returns to its parent b, not to a neighbour.
		shadowOf(b).getWebChromeClient().onCreateWindow(b, false, true, newWindowMessage(b));
		Host.idle();
		MWebView child = steel.getCurrentWebView();
		assertTrue(child != b);
		Host.click(close);
		assertTrue(steel.getCurrentWebView() == b);
		assertEquals(2, windowCount(steel));
		Host.click(close);
		// Closing down to one window hides the button again.
		assertEquals(View.GONE, close.getVisibility());
	}

	private static void fling(MWebView web, float from, float to) {
		long t = SystemClock.uptimeMillis();
		// Down, move and up within 20 ms along a horizontal line at y 100 form a fling; the idle
		// lets the switch that the gesture posts run.
		web.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, from, 100, 0));
		web.onTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, (from + to) / 2, 100, 0));
		web.onTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, to, 100, 0));
		Host.idle();
	}

	@Test
	public void flingSwitchesWindows() {
		Steel steel = withPages("http://a.example/", "http://b.example/");
		// Left to right goes back to the previous window; right to left moves on to the next.
		fling(steel.getCurrentWebView(), 50, 300);
		assertEquals("http://a.example/", steel.getCurrentWebView().getUrl());
		fling(steel.getCurrentWebView(), 300, 50);
		assertEquals("http://b.example/", steel.getCurrentWebView().getUrl());
	}

	@Test
	public void pageOpenedWindows() {
		Steel steel = withPages("http://a.example/");
		MWebView a = steel.getCurrentWebView();

		// a dialog: a sub window over the page with its own close button
		Message msg = newWindowMessage(a);
		// A dialog request makes a sub window: it becomes the current web view and goes into the
		// transport, but it is not counted as a window.
		assertTrue(shadowOf(a).getWebChromeClient().onCreateWindow(a, true, true, msg));
		MWebView sub = steel.getCurrentWebView();
		assertTrue(sub != a);
		assertTrue(((WebView.WebViewTransport) msg.obj).getWebView() == sub);
		assertEquals(1, windowCount(steel));
		Host.idle();
		View container = (View) sub.getParent();
		assertTrue(container.getHeight() > 0);
		// The sub window's container covers the page exactly, with the same top and height.
		assertEquals(a.getTop(), container.getTop());
		assertEquals(a.getHeight(), container.getHeight());
		assertTrue(steel.findViewById(R.id.subwindow_close).getHeight() > 0);
		// A second sub window while one is open is refused with the "Too many windows!" alert.
		shadowOf(a).getWebChromeClient().onCreateWindow(a, true, true, newWindowMessage(a));
		assertEquals("Too many windows!", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
		ShadowAlertDialog.getLatestAlertDialog().dismiss();
		Host.click(steel.findViewById(R.id.subwindow_close));
		assertTrue(steel.getCurrentWebView() == a);
		assertNull(steel.findViewById(R.id.subwindow_close));

		// without a gesture the user is asked
		shadowOf(a).getWebChromeClient().onCreateWindow(a, false, false, newWindowMessage(a));
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Attention", shadowOf(ask).getTitle());
		// In this dialog the positive button declines, so no window opens; the negative button
		// opens it, bringing the count to 2.
		Host.click(ask.getButton(DialogInterface.BUTTON_POSITIVE));
		assertEquals(1, windowCount(steel));
		shadowOf(a).getWebChromeClient().onCreateWindow(a, false, false, newWindowMessage(a));
		Host.click(ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE));
		assertEquals(2, windowCount(steel));
		MWebView child = steel.getCurrentWebView();
		assertTrue(child != a);

		// the page closes its window: back to the parent
		shadowOf(child).getWebChromeClient().onCloseWindow(child);
		// Idling runs the close that onCloseWindow posts, before the current window is checked.
		Host.idle();
		assertTrue(steel.getCurrentWebView() == a);
		assertEquals(1, windowCount(steel));

		// a window left with its sub window forgets it: the next window's page is current
		shadowOf(a).getWebChromeClient().onCreateWindow(a, true, true, newWindowMessage(a));
		steel.openWindowFromLongPress("http://b.example/");
		assertEquals("http://b.example/", steel.getCurrentWebView().getUrl());
	}

	@Test
	public void tooManyWindowsAtEight() {
		Steel steel = withPages("http://1.example/", "http://2.example/", "http://3.example/",
				"http://4.example/", "http://5.example/", "http://6.example/", "http://7.example/",
				"http://8.example/");
		MWebView w = steel.getCurrentWebView();
		// At eight windows the request returns false, shows the alert and adds no window, even
		// after idling.
		assertFalse(shadowOf(w).getWebChromeClient().onCreateWindow(w, false, true, newWindowMessage(w)));
		assertEquals("Too many windows!", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
		Host.idle();
		assertEquals(8, windowCount(steel));
	}

	@Test
	public void recreatedActivityGetsItsWindowsBack() {
		Steel steel = withPages("http://a.example/", "http://b.example/", "http://c.example/");
		Host.click(steel.findViewById(R.id.windows));
		// The second window is made current first, so the test can see that recreation restores
		// which window is current, not only the list.
		Host.click(steel.mWindowSelector.listView.getChild(1));
		// recreate builds a new instance that gets all three windows back in their order.
		Steel again = Host.controller.recreate().get();
		Host.idle();
		assertTrue(again != steel);
		assertEquals(3, windowCount(again));
		assertEquals("http://b.example/", again.getCurrentWebView().getUrl());
		WindowList windows = (WindowList) field(again, "_windows");
		assertEquals("http://a.example/", windows.getWindow(0).getWebView().getUrl());
		assertEquals("http://c.example/", windows.getWindow(2).getWebView().getUrl());
	}

	@Test
	public void webViewsFollowTheSettings() {
		Steel steel = withPages("http://a.example/");
		Settings settings = Settings.getInstance();
		// Settings is a single shared instance, so observers are counted relative to this start
		// value.
		int observers = settings._observers.size();
		settings.loadImages = false;
		// Changing a field alone does not reach the web views; notifyObservers pushes it to them.
		settings.notifyObservers();
		assertFalse(steel.getCurrentWebView().getSettings().getLoadsImagesAutomatically());
		steel.openWindowFromLongPress("http://b.example/");
		assertFalse(steel.getCurrentWebView().getSettings().getLoadsImagesAutomatically());
		// A new window's web view takes the current settings and adds one observer; closing the
		// window removes it.
		assertEquals(observers + 1, settings._observers.size());
		Host.click(steel.findViewById(R.id.close));
		assertEquals(observers, settings._observers.size());
	}
}
