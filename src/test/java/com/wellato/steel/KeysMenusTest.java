/*
 * Drives Steel's key handling, page options menu, pie menu and find bar, with EngineWebView
 * standing in for the engine, so zoom scale, match counts and hit-test URLs can be set and read.
 * Keys go through Host.key and Host.holdKey, and touches through MotionEvents that share one down
 * time, with the main looper advanced to pass the long press delay and repeat intervals. Menus are
 * read from the most recent dialog: menuTitle returns its title only while it is showing, and
 * pickMenuItem clicks a row by its text.
 */
package com.wellato.steel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = EngineWebView.class)
public class KeysMenusTest {

	static TextView menuTitle() {
		Dialog d = ShadowDialog.getLatestDialog();
		// Returns null when no dialog was ever made, or when the latest one is no longer showing,
		// so callers can assert that no menu is open.
		return d != null && d.isShowing() ? (TextView) d.findViewById(R.id.menu_title) : null;
	}

	static void pickMenuItem(String label) {
		ListView list = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.menu_list);
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// Rows are built through the adapter rather than read from visible children, so this
			// works without a layout pass; the first row whose text matches is clicked.
			View row = list.getAdapter().getView(i, null, list);
			if (label.equals(((TextView) row.findViewById(R.id.menu_text)).getText().toString())) {
				list.performItemClick(row, i, 0);
				Host.idle();
				return;
			}
		}
		throw new AssertionError("no menu item " + label);
	}

	@Test
	public void shortBackClosesWhatIsOpenInOrderThenGoesBack() {
		Steel steel = Host.start();
		MWebView web = steel.getCurrentWebView();
		// Two loads give the view a history entry to go back to at the end.
		Host.pageLoad(web, "http://one.example/");
		Host.pageLoad(web, "http://two.example/");

		steel.showMenu();
		Host.idle();
		assertTrue(SteelDialog.isDialogShowing());
		Host.key(steel, KeyEvent.KEYCODE_BACK);
		assertFalse(SteelDialog.isDialogShowing());

		// Opens four layers at once; back is expected to close the find bar first, then settings,
		// then the window list (scroller), then the address bar, and only after that go back in
		// history.
		steel.showSettings();
		steel.doFind();
		steel.selectWindows();
		steel.showURL();
		Host.key(steel, KeyEvent.KEYCODE_BACK);
		assertNull(steel.findViewById(R.id.find_what));
		assertNotNull(steel.findViewById(R.id.settings));
		Host.key(steel, KeyEvent.KEYCODE_BACK);
		assertNull(steel.findViewById(R.id.settings));
		assertNotNull(steel.findViewById(R.id.scroller));
		Host.key(steel, KeyEvent.KEYCODE_BACK);
		assertNull(steel.findViewById(R.id.scroller));
		assertNotNull(steel.findViewById(R.id.url));
		Host.key(steel, KeyEvent.KEYCODE_BACK);
		assertNull(steel.findViewById(R.id.url));
		assertEquals("http://two.example/", web.getUrl());
		Host.key(steel, KeyEvent.KEYCODE_BACK);
		assertEquals("http://one.example/", web.getUrl());
		// Going back to the first page must not finish the activity.
		assertFalse(steel.isFinishing());
	}

	@Test
	public void holdingBackAsksBeforeExit() {
		Steel steel = Host.start();
		Host.pageLoad(steel.getCurrentWebView(), "http://one.example/");
		// Back history is available, yet a held back key must ask about exiting rather than go
		// back, so the goBack count stays at 0.
		shadowOf(steel.getCurrentWebView()).setCanGoBack(true);
		Host.holdKey(steel, KeyEvent.KEYCODE_BACK);
		Dialog exit = ShadowDialog.getLatestDialog();
		assertTrue(exit.isShowing());
		assertEquals(0, EngineWebView.of(steel.getCurrentWebView()).getGoBackInvocations());
		Host.click(exit.findViewById(R.id.exit_cancel));
		assertFalse(exit.isShowing());
		assertFalse(steel.isFinishing());

		Host.holdKey(steel, KeyEvent.KEYCODE_BACK);
		Host.click(ShadowDialog.getLatestDialog().findViewById(R.id.exit_exit));
		assertTrue(steel.isFinishing());
	}

	@Test
	public void holdingBackInAChildWindowReturnsToItsParent() {
		Steel steel = Host.start();
		MWebView parent = steel.getCurrentWebView();
		Host.pageLoad(parent, "http://parent.example/");
		// A message holding a WebViewTransport, as the engine sends for a new window;
		// onCreateWindow receives isDialog false and isUserGesture true, and must make the child
		// the current view.
		android.os.Message msg = android.os.Message.obtain(new android.os.Handler());
		msg.obj = parent.new WebViewTransport();
		shadowOf(parent).getWebChromeClient().onCreateWindow(parent, false, true, msg);
		Host.idle();
		MWebView child = steel.getCurrentWebView();
		assertTrue(child != parent);
		Host.holdKey(steel, KeyEvent.KEYCODE_BACK);
		// A held back key in the child returns to its parent without any exit dialog.
		assertTrue(steel.getCurrentWebView() == parent);
		assertNull(ShadowDialog.getLatestDialog());
	}

	@Test
	public void dpadCentreLoadsTheFocusedLink() {
		Steel steel = Host.start();
		MWebView web = steel.getCurrentWebView();
		// With a link under the hit test, the centre key loads it in the same view.
		shadowOf(web).setHitTestResult(EngineWebView.createHitTestResult(
				WebView.HitTestResult.SRC_ANCHOR_TYPE, "http://link.example/"));
		Host.key(steel, KeyEvent.KEYCODE_DPAD_CENTER);
		assertEquals("http://link.example/", web.getUrl());
	}

	@Test
	public void menuKeyOpensPageOptionsOrLeavesSettings() {
		Steel steel = Host.start();
		Host.key(steel, KeyEvent.KEYCODE_MENU);
		assertEquals("Page Options", menuTitle().getText().toString());
		ShadowDialog.getLatestDialog().dismiss();

		steel.showSettings();
		// When settings are open, the menu key closes them instead of showing the menu.
		Host.key(steel, KeyEvent.KEYCODE_MENU);
		assertNull(steel.findViewById(R.id.settings));
		assertFalse(ShadowDialog.getLatestDialog().isShowing());

		// a key pressed while Menu is held is a shortcut: neither the address input nor the menu
		steel.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
		// Pressed while menu is down, so it counts as a shortcut.
		Host.key(steel, KeyEvent.KEYCODE_E);
		steel.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MENU));
		Host.idle();
		assertNull(steel.findViewById(R.id.url));
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void pageOptionsNeedAPage() {
		Steel steel = Host.start();
		// With no page loaded, each item must do nothing but close the menu: no broadcast and no
		// started activity.
		steel.showMenu();
		pickMenuItem("Shortcut");
		pickMenuItem("Share..");
		pickMenuItem("Bookmark ..");
		assertTrue(shadowOf(steel.getApplication()).getBroadcastIntents().isEmpty());
		assertNull(shadowOf(steel).getNextStartedActivity());
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void pageOptionsItems() {
		Steel steel = Host.start();
		MWebView web = steel.getCurrentWebView();
		Host.pageLoad(web, "http://page.example/");

		steel.showMenu();
		pickMenuItem("Select");
		// Select turns on shift-style text selection, and the next touch release at (5, 5) turns
		// it off.
		assertTrue(web._shiftPressed);
		web.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 5, 5, 0));
		assertFalse(web._shiftPressed);

		steel.showMenu();
		pickMenuItem("Bookmark ..");
		Dialog add = ShadowDialog.getLatestDialog();
		assertEquals("Add Bookmark", ((TextView) add.findViewById(R.id.addbm_head)).getText().toString());
		add.dismiss();

		steel.showMenu();
		pickMenuItem("Share..");
		Intent share = shadowOf(steel).getNextStartedActivity();
		Intent inner = share.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, inner.getAction());
		assertEquals("http://page.example/", inner.getStringExtra(Intent.EXTRA_TEXT));

		shadowOf(web).setFavicon(Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888));
		steel.showMenu();
		pickMenuItem("Shortcut");
		// Index 0 is the only broadcast sent in this test.
		Intent shortcut = shadowOf(steel.getApplication()).getBroadcastIntents().get(0);
		assertEquals("com.android.launcher.action.INSTALL_SHORTCUT", shortcut.getAction());
		assertEquals(web.getTitle(), shortcut.getStringExtra(Intent.EXTRA_SHORTCUT_NAME));
		Intent view = shortcut.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
		assertEquals("http://page.example/", view.getDataString());
		assertNotNull(shortcut.getParcelableExtra(Intent.EXTRA_SHORTCUT_ICON));

		steel.setFullScreen(true);
		steel.showMenu();
		pickMenuItem("Downloads ..");
		Intent downloads = shadowOf(steel).getNextStartedActivity();
		assertEquals(DownloadActivity.class.getName(), downloads.getComponent().getClassName());
		assertTrue(downloads.getBooleanExtra(Steel.EXTRA_FULLSCREEN, false));

		steel.showMenu();
		pickMenuItem("Settings..");
		assertNotNull(steel.findViewById(R.id.settings));
		steel.hideSettings();

		steel.showMenu();
		pickMenuItem("Help");
		// Help opens its page in a new window and leaves the current page alone.
		assertTrue(steel.getCurrentWebView() != web);
		assertEquals("http://www.browser-help.example/help.html", steel.getCurrentWebView().getUrl());
	}

	private static MotionEvent touch(long down, int action, float x, float y) {
		// Every event of a gesture reuses the same down time, so moves and releases belong to the
		// same press.
		return MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, x, y, 0);
	}

	/** a long press on the page at (100, 200) that opens the pie menu */
	private static long longPress(MWebView web) {
		long down = SystemClock.uptimeMillis();
		web.onTouchEvent(touch(down, MotionEvent.ACTION_DOWN, 100, 200));
		// 1000 ms of looper time passes the long press delay, and the pie opens.
		Host.later(1000);
		return down;
	}

	@Test
	public void pieMenuOverALink() {
		Steel steel = Host.start();
		MWebView web = steel.getCurrentWebView();
		Host.pageLoad(web, "http://page.example/");
		shadowOf(web).setHitTestResult(EngineWebView.createHitTestResult(
				WebView.HitTestResult.SRC_ANCHOR_TYPE, "http://link.example/"));

		long down = longPress(web);
		com.wellato.pie.PieMenu pie = pie(steel);
		assertTrue(pie.isOpen());
		// the centre opens the link in a new window
		web.onTouchEvent(touch(down, MotionEvent.ACTION_UP, 100, 200));
		Host.idle();
		// Releasing at the press point (the centre) closes the pie and opens the link under the
		// hit test in a new window.
		assertFalse(pie.isOpen());
		assertTrue(steel.getCurrentWebView() != web);
		assertEquals("http://link.example/", steel.getCurrentWebView().getUrl());
	}

	private static com.wellato.pie.PieMenu pie(Steel steel) {
		android.view.ViewGroup main = (android.view.ViewGroup) steel.getMainView();
		// Looks for the pie among the main view's direct children and returns null if it is not
		// attached.
		for (int i = 0; i < main.getChildCount(); i++) {
			if (main.getChildAt(i) instanceof com.wellato.pie.PieMenu) {
				return (com.wellato.pie.PieMenu) main.getChildAt(i);
			}
		}
		return null;
	}

	@Test
	public void pieMenuLinkOptionsCopyTheLink() {
		Steel steel = Host.start();
		MWebView web = steel.getCurrentWebView();
		shadowOf(web).setHitTestResult(EngineWebView.createHitTestResult(
				WebView.HitTestResult.SRC_ANCHOR_TYPE, "http://link.example/"));
		// Picks the item directly, so only the menu it opens is tested.
		Host.pieItem(steel, "Link..");
		assertEquals("Link Options:", menuTitle().getText().toString());
		pickMenuItem("Copy");
		ClipboardManager cm = (ClipboardManager) steel.getSystemService(Context.CLIPBOARD_SERVICE);
		assertEquals("http://link.example/", cm.getPrimaryClip().getItemAt(0).getText().toString());
	}

	@Test
	public void pieMenuZoomRepeatsWhileHeld() {
		Steel steel = Host.start();
		MWebView web = steel.getCurrentWebView();
		// near the right edge the pie fans out to the left: zoom in from up to up-left, zoom out
		// from there to down-left
		long down = SystemClock.uptimeMillis();
		web.onTouchEvent(touch(down, MotionEvent.ACTION_DOWN, 300, 200));
		Host.later(1000);
		assertTrue(pie(steel).isOpen());
		EngineWebView engine = EngineWebView.of(web);
		// Moving 71 left and 36 up into the zoom-in slice zooms at once: 1 × 1.25.
		web.onTouchEvent(touch(down, MotionEvent.ACTION_MOVE, 229, 164));
		Host.idle();
		assertEquals(1.25f, engine.scale, 1e-4f);
		// One more second of holding adds a repeat: 1.25 × 1.25 = 1.5625.
		Host.later(1000);
		assertEquals(1.5625f, engine.scale, 1e-4f);
		// into the next slice: only its own repeats run
		web.onTouchEvent(touch(down, MotionEvent.ACTION_MOVE, 220, 200));
		Host.idle();
		assertEquals(1.25f, engine.scale, 1e-4f);
		Host.later(1000);
		assertEquals(1f, engine.scale, 1e-4f);

		// a scale between two zoom steps stops at the first step past it
		steel.setScale(1.4f);
		// The scale starts at 1 after the zoom out: 1.25 is still below 1.4, so one more step
		// lands on 1.5625.
		assertEquals(1.5625f, engine.scale, 1e-4f);
		assertEquals(1.5625f, steel.getCurrentScale(), 1e-4f);
	}

	@Test
	public void findInPage() {
		Steel steel = Host.start();
		MWebView web = steel.getCurrentWebView();
		// The text that the shadow's findAll counts matches in.
		EngineWebView.of(web).text = "ab cd ab ef ab";
		steel.doFind();
		EditText what = (EditText) steel.findViewById(R.id.find_what);
		TextView count = (TextView) steel.findViewById(R.id.find_count);
		ImageView prev = (ImageView) steel.findViewById(R.id.find_prev);
		ImageView next = (ImageView) steel.findViewById(R.id.find_next);
		what.setText("a");
		// A single character starts no search, so the engine never sees it.
		assertNull(EngineWebView.of(web).found);
		what.setText("ab");
		// "ab" occurs three times, and the first match is shown as current.
		assertEquals("1/3", count.getText().toString());
		// Neither button wraps around: prev is disabled on the first match, and next on the last.
		assertFalse(prev.isEnabled());
		assertTrue(next.isEnabled());
		Host.click(next);
		assertEquals("2/3", count.getText().toString());
		assertTrue(prev.isEnabled());
		Host.click(next);
		assertEquals("3/3", count.getText().toString());
		assertFalse(next.isEnabled());
		Host.click(prev);
		assertEquals("2/3", count.getText().toString());
		what.setText("zz");
		// With no match the count reads 0/0, and next is disabled.
		assertEquals("0/0", count.getText().toString());
		assertFalse(next.isEnabled());
		Host.click(steel.findViewById(R.id.find_close));
		assertNull(steel.findViewById(R.id.find_what));
		// Closing the find bar must also clear the highlighted matches in the page.
		assertTrue(EngineWebView.of(web).matchesCleared);
	}
}
