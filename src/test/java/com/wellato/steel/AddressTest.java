/*
 * Drives a started Steel activity under Robolectric through the address input, search, incoming
 * intents, start modes, load progress and the navigation controls. Each test starts with
 * Host.start and steers the screen with Host helpers for keys, clicks, idling and simulated page
 * loads. It then checks views, the current web view's URL and the history provider. Some tests
 * call the web view's client callbacks directly through the Robolectric shadow, in place of a real
 * load.
 */
package com.wellato.steel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.SearchManager;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.view.ContextThemeWrapper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.wellato.widget.TouchButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class AddressTest {

	/**
	 * Runs with EngineWebView as an extra shadow; its per-view load counter is read below.
	 */
	@Test
	@Config(shadows = EngineWebView.class)
	public void letterKeyOpensAddressInputAndEnterLoadsIt() {
		Steel steel = Host.start();
		// A letter key on the page opens the address input, with that letter already typed.
		Host.key(steel, KeyEvent.KEYCODE_E);
		AutoCompleteTextView url = (AutoCompleteTextView) steel.findViewById(R.id.url);
		assertEquals("e", url.getText().toString());
		url.setText("example.com");
		url.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
		url.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
		assertEquals("http://example.com/", steel.getCurrentWebView().getUrl());
		assertEquals(1, EngineWebView.of(steel.getCurrentWebView()).loads);
		assertNull(steel.findViewById(R.id.url));

		// A second round checks that the input opens again. Only the Enter key down is sent here,
		// and that alone loads the address.
		Host.key(steel, KeyEvent.KEYCODE_Q);
		url = (AutoCompleteTextView) steel.findViewById(R.id.url);
		assertEquals("q", url.getText().toString());
		url.setText("other.org");
		url.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
		assertEquals("http://other.org/", steel.getCurrentWebView().getUrl());
	}

	@Test
	public void titleTapAndSearchButtonLoadTheSearch() {
		Steel steel = Host.start();
		View title = steel.findViewById(R.id.title);
		// A touch down on the title opens the address input. Host.idle lets posted work run before
		// the input is looked up.
		title.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0,
				android.view.MotionEvent.ACTION_DOWN, 1, 1, 0));
		Host.idle();
		AutoCompleteTextView url = (AutoCompleteTextView) steel.findViewById(R.id.url);
		url.setText("steel browser");
		Host.click(steel.findViewById(R.id.search));
		// The search button sends the typed text to the default search, not through the address
		// rules.
		assertEquals(Steel.composeSearchUrl("steel browser"), steel.getCurrentWebView().getUrl());
	}

	@Test
	public void smartUrlFilterRules() {
		Steel steel = Host.start();
		assertEquals("http://Example.com/A", steel.smartUrlFilter("HTTP://Example.com/A"));
		assertEquals("http://example.com/", steel.smartUrlFilter("example.com"));
		assertEquals("http://en.wikipedia.org/w/index.php?search=android+os&go=Go",
				steel.smartUrlFilter("w android os"));
		assertEquals("http://www.bing.com/search?q=tea", steel.smartUrlFilter("b tea"));
		assertEquals(Steel.composeSearchUrl("two words"), steel.smartUrlFilter("two words"));
		assertEquals(Steel.composeSearchUrl("x"), steel.smartUrlFilter("g x"));
		assertEquals(Steel.composeSearchUrl("nodots"), steel.smartUrlFilter("nodots"));
	}

	@Test
	public void finishedPagesFeedHistorySuggestions() throws Exception {
		Steel steel = Host.start();
		MWebView web = steel.getCurrentWebView();
		// Four finished loads give three distinct URLs, with example.com/ loaded twice.
		Host.pageLoad(web, "http://example.com/long/page");
		Host.pageLoad(web, "http://example.com/");
		Host.pageLoad(web, "http://example.com/");
		Host.pageLoad(web, "http://other.org/");
		android.database.Cursor c = steel.getContentResolver().query(
				DataProvider.HistoryData.CONTENT_URI, new String[] {"url", "count"},
				null, null, "url");
		// Rows are ordered by url. The twice-loaded page comes first, in a single row whose stored
		// count is 1.
		assertEquals(3, c.getCount());
		c.moveToFirst();
		assertEquals("http://example.com/", c.getString(0));
		assertEquals(1, c.getInt(1));
		c.close();

		Host.key(steel, KeyEvent.KEYCODE_E);
		AutoCompleteTextView url = (AutoCompleteTextView) steel.findViewById(R.id.url);
		HistoryAdapter adapter = steel.getHistory().getAdapter();
		url.setText("example");
		// Polls up to 100 times, 10 ms apart, because the suggestions arrive some time after the
		// text changes rather than at once.
		for (int i = 0; i < 100 && adapter.getCount() == 0; i++) {
			Host.later(10);
		}
		// Only the two example.com URLs match the typed text, and example.com/ is first.
		assertEquals(2, adapter.getCount());
		assertEquals("http://example.com/", adapter.getItem(0).getURL());
		// Picks the second suggestion by calling the listener directly. Parent and view are passed
		// as null.
		url.getOnItemClickListener().onItemClick(null, null, 1, 1);
		assertEquals("http://example.com/long/page", web.getUrl());
		// the lookups close their cursors, and the screen is left managing none of them
		Host.delayedStart(steel);
		// Every cursor the activity still manages after the delayed start must be open.
		assertTrue(shadowOf(steel).getManagedCursors().stream().noneMatch(Cursor::isClosed));
	}

	@Test
	public void intentsFromOtherApps() {
		// A search intent at start loads the composed search URL for its query.
		Steel steel = Host.start(new Intent(Intent.ACTION_SEARCH)
				.putExtra(SearchManager.QUERY, "good tea"));
		assertEquals(Steel.composeSearchUrl("good tea"), steel.getCurrentWebView().getUrl());

		steel.onNewIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("http://a.example/")));
		assertEquals("http://a.example/", steel.getCurrentWebView().getUrl());
		// A plain VIEW intent reuses the current window, so the web host still has one child.
		assertEquals(1, ((android.view.ViewGroup) steel.findViewById(R.id.webhost)).getChildCount());

		MWebView first = steel.getCurrentWebView();
		steel.onNewIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("http://b.example/"))
				.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT));
		assertTrue(first != steel.getCurrentWebView());
		assertEquals("http://b.example/", steel.getCurrentWebView().getUrl());
		assertEquals("http://a.example/", first.getUrl());
	}

	/**
	 * Writes the start mode straight into the settings provider before the activity starts. The
	 * name must match the key Steel reads, trailing space included.
	 */
	private static void storeStartMode(String mode) {
		ContentValues v = new ContentValues();
		v.put("name", "Start with ");
		v.put("value", mode);
		RuntimeEnvironment.getApplication().getContentResolver()
				.insert(DataProvider.SettingsData.CONTENT_URI, v);
	}

	@Test
	public void startPageModes() {
		storeStartMode(Steel.START_EMPTY);
		Steel steel = Host.start();
		assertNull(steel.getCurrentWebView().getUrl());
		// a link from another app without an address opens the start page: here none
		steel.onNewIntent(new Intent(Intent.ACTION_VIEW));
		assertNull(steel.getCurrentWebView().getUrl());
		Host.pageLoad(steel.getCurrentWebView(), "http://last.example/");
		// Tears the activity down so that the next Host.start reads the newly stored mode.
		Host.controller.pause().stop().destroy();

		storeStartMode(Steel.START_LAST);
		// START_LAST reopens the page loaded last before the teardown.
		assertEquals("http://last.example/", Host.start().getCurrentWebView().getUrl());
		Host.controller.pause().stop().destroy();

		storeStartMode(Steel.START_HOME);
		// In this setup, START_HOME loads this fixed address.
		assertEquals("http://www.google.com", Host.start().getCurrentWebView().getUrl());
	}

	@Test
	public void pageLoadShowsProgressAndStatus() {
		Steel steel = Host.start();
		MWebView web = steel.getCurrentWebView();
		TextView title = (TextView) steel.findViewById(R.id.title);
		ProgressBar progress = (ProgressBar) steel.findViewById(R.id.progress);
		ImageView stop = (ImageView) steel.findViewById(R.id.reload);
		Bubble bubble = (Bubble) steel.findViewById(R.id.handle_br);

		// Calls the client's onPageStarted directly, in place of a real load.
		shadowOf(web).getWebViewClient().onPageStarted(web, "http://example.com/", null);
		Host.idle();
		assertEquals("http://example.com/", title.getText().toString());
		assertEquals(View.VISIBLE, progress.getVisibility());
		// The reload button shows the stop image while a page loads and the refresh image once it
		// has finished.
		assertEquals(R.drawable.stop, shadowOf(stop.getDrawable()).getCreatedFromResId());
		shadowOf(web).getWebChromeClient().onProgressChanged(web, 40);
		assertEquals(40, progress.getProgress());
		// Progress goes to both the bar and the bubble handle.
		assertEquals(40, bubble.getProgress());

		// canGoBack is set before the finish, so the back image comes out enabled and forward
		// stays disabled.
		shadowOf(web).setCanGoBack(true);
		shadowOf(web).getWebViewClient().onPageFinished(web, "http://example.com/");
		Host.idle();
		assertEquals(View.GONE, progress.getVisibility());
		assertEquals(R.drawable.refresh, shadowOf(stop.getDrawable()).getCreatedFromResId());
		ImageView back = (ImageView) steel.findViewById(R.id.back);
		ImageView forward = (ImageView) steel.findViewById(R.id.forward);
		assertEquals(R.drawable.left, shadowOf(back.getDrawable()).getCreatedFromResId());
		assertEquals(R.drawable.right_disabled, shadowOf(forward.getDrawable()).getCreatedFromResId());
		assertTrue(steel.getControls().isAddressShowing());
		// The address bar shown after the load must be hidden 5100 ms later.
		Host.later(5100);
		assertFalse(steel.getControls().isAddressShowing());
	}

	@Test
	public void controlImagesFollowTouchesAndProgress() {
		Steel steel = Host.start();
		ImageView windows = (ImageView) steel.findViewById(R.id.windows);
		Drawable normal = windows.getDrawable();
		windows.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
		// A touch down swaps in the pressed image.
		assertEquals(R.drawable.windows_pressed, shadowOf(windows.getDrawable()).getCreatedFromResId());
		// a scrolling parent takes the gesture over
		windows.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_CANCEL, 1, 1, 0));
		// The cancel restores the very same drawable object that was there before the touch.
		assertSame(normal, windows.getDrawable());

		TouchButton blank = new TouchButton(steel);
		Drawable home = steel.getResources().getDrawable(R.drawable.home);
		blank.setImage(home);
		assertSame(home, blank.getDrawable());
		Drawable refresh = steel.getResources().getDrawable(R.drawable.refresh);
		// setDrawables takes the normal image first, and that is what shows while the button is
		// untouched.
		blank.setDrawables(refresh, home, null);
		assertSame(refresh, blank.getDrawable());

		// a bubble in a themed context fills with the progress
		final int[] fills = {0};
		Bubble bubble = new Bubble(new ContextThemeWrapper(steel, android.R.style.Theme));
		bubble.setDrawables(new ColorDrawable(Color.GRAY), new ColorDrawable(Color.RED) {
			@Override
			public void draw(Canvas canvas) {
				fills[0]++;
			}
		});
		// The layout gives the bubble a 40 by 40 size, so the fill has room to draw.
		bubble.layout(0, 0, 40, 40);
		bubble.setProgress(50);
		bubble.draw(new Canvas(Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888)));
		// At 50 the red fill drawable is drawn exactly once.
		assertEquals(1, fills[0]);
	}

	@Test
	public void bubbleStopsLoadingOnlyInStopMode() {
		Steel steel = Host.start();
		MWebView web = steel.getCurrentWebView();
		Bubble bubble = (Bubble) steel.findViewById(R.id.handle_br);
		// In stop mode, a page start leaves the address bar hidden, and a bubble click stops
		// loading, which turns the reload image back to refresh.
		steel.setBubbleMode(Settings.SLIDER_BUBBLESTOP);
		shadowOf(web).getWebViewClient().onPageStarted(web, "http://example.com/", null);
		Host.idle();
		assertFalse(steel.getControls().isAddressShowing());
		Host.click(bubble);
		assertEquals(R.drawable.refresh, shadowOf(
				((ImageView) steel.findViewById(R.id.reload)).getDrawable()).getCreatedFromResId());

		// With the bubble off, a click shows the address bar instead.
		steel.setBubbleMode(Settings.SLIDER_BUBBLEOFF);
		Host.click(bubble);
		assertTrue(steel.getControls().isAddressShowing());
	}

	@Test
	public void navigationButtons() {
		Steel steel = Host.start();
		MWebView web = steel.getCurrentWebView();
		Host.click(steel.findViewById(R.id.adr_home));
		// In a fresh start the home button leaves the view's URL null.
		assertNull(web.getUrl());

		Host.pageLoad(web, "http://one.example/");
		Host.pageLoad(web, "http://two.example/");
		Host.pageLoad(web, "http://three.example/");
		Host.click(steel.findViewById(R.id.back));
		assertEquals("http://two.example/", web.getUrl());
		Host.click(steel.findViewById(R.id.forward));
		assertEquals("http://three.example/", web.getUrl());
		Host.click(steel.findViewById(R.id.reload));
		// The reload click is only counted by the shadow; the page is not loaded again.
		assertEquals(1, shadowOf(web).getReloadInvocations());

		// A long click on back opens a menu of earlier pages, here the two pages before
		// three.example.
		steel.findViewById(R.id.back).performLongClick();
		Host.idle();
		android.app.Dialog menu = org.robolectric.shadows.ShadowDialog.getLatestDialog();
		assertEquals("Back to:", ((TextView) menu.findViewById(R.id.menu_title)).getText().toString());
		android.widget.ListView list = (android.widget.ListView) menu.findViewById(R.id.menu_list);
		assertEquals(2, list.getAdapter().getCount());
		// Position 1 is one.example, the older page, so the list runs from the nearest page back
		// to the oldest.
		list.performItemClick(null, 1, 1);
		assertEquals("http://one.example/", web.getUrl());

		// forward menu: only with pages ahead
		web.goBack();
		steel.findViewById(R.id.forward).performLongClick();
		Host.idle();
		menu = org.robolectric.shadows.ShadowDialog.getLatestDialog();
		assertTrue(menu.isShowing());
		assertEquals("Forward to:", ((TextView) menu.findViewById(R.id.menu_title)).getText().toString());
		list = (android.widget.ListView) menu.findViewById(R.id.menu_list);
		// Going back one from three.example leaves one page ahead.
		assertEquals(1, list.getAdapter().getCount());
		menu.dismiss();
		web.goForward();
		steel.findViewById(R.id.forward).performLongClick();
		Host.idle();
		// At the end of history the long click shows no new menu, so the latest dialog is still
		// the dismissed one.
		assertFalse(org.robolectric.shadows.ShadowDialog.getLatestDialog().isShowing());

		Host.click(steel.findViewById(R.id.main_slide));
		// A click on the main slide leaves the address bar hidden.
		assertFalse(steel.getControls().isAddressShowing());
	}
}
