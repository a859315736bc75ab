/*
 * Drives the settings screen, a ListView whose rows are found by their label text and changed
 * through their check box, spinner or action button. The tests check several things: rows show the
 * current values; device options act at once; web view options reach every window only when the
 * screen is left; values are written to the DataProvider settings table and read back at the next
 * start; and the clearing actions and the ClearData activity call the engine. EngineWebView and
 * its IconDatabase are registered as shadows, and their static counters are compared with a value
 * read just before each action.
 */
package com.wellato.steel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.database.Cursor;
import android.view.View;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.WebSettings;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {EngineWebView.class, EngineWebView.IconDatabase.class})
public class SettingsTest {

	static ListView showSettings(Steel steel) {
		steel.showSettings();
		// Idling runs the work that showSettings posts, so the list exists before it is looked up.
		Host.idle();
		return (ListView) steel.findViewById(R.id.settings);
	}

	/** the row whose label is the given text */
	static View row(ListView list, String label) {
		// all rows laid out at once
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(8000, View.MeasureSpec.EXACTLY));
		// A ListView creates children only for the rows that fit, so the 8000 px height makes
		// every row a child that the search below can reach.
		list.layout(0, 0, 480, 8000);
		for (int i = 0; i < list.getChildCount(); i++) {
			View row = list.getChildAt(i);
			// Flag, choice, title and action rows keep their label in different views, so any of
			// these ids with matching text marks the row.
			for (int id : new int[] {R.id.set_flaglabel, R.id.set_choicelbl, R.id.set_titlelabel, R.id.set_action}) {
				TextView tv = (TextView) row.findViewById(id);
				if (tv != null && tv.getText().toString().equals(label)) {
					return row;
				}
			}
		}
		// An unmatched label fails the test and names the label; labels must match exactly,
		// trailing spaces included, as in "Initial zoom (%) ".
		throw new AssertionError("no row " + label);
	}

	static void toggle(ListView list, String label) {
		Host.click(row(list, label).findViewById(R.id.set_check));
	}

	static void choose(ListView list, String label, int ix) {
		((Spinner) row(list, label).findViewById(R.id.set_choice)).setSelection(ix);
		// Idling lets the spinner's selection callback run before anything is asserted.
		Host.idle();
	}

	@Test
	public void screenShowsCurrentValuesAndBackLeaves() {
		Steel steel = Host.start();
		ListView list = showSettings(steel);
		for (String title : new String[] {"Device Settings", "Browser Settings", "Privacy", "Data Management"}) {
			assertNotNull(row(list, title));
		}
		assertTrue(((CheckBox) row(list, "Load Images").findViewById(R.id.set_check)).isChecked());
		assertFalse(((CheckBox) row(list, "Left Handed").findViewById(R.id.set_check)).isChecked());
		assertEquals("5 sec.", ((Spinner) row(list, "Slider Mode").findViewById(R.id.set_choice))
				.getSelectedItem());
		assertEquals("100", ((Spinner) row(list, "Initial zoom (%) ").findViewById(R.id.set_choice))
				.getSelectedItem());
		// The back key leaves the settings screen and removes the list.
		Host.key(steel, android.view.KeyEvent.KEYCODE_BACK);
		assertEquals(null, steel.findViewById(R.id.settings));
	}

	@Test
	public void deviceRowsTakeEffect() {
		Steel steel = Host.start();
		ListView list = showSettings(steel);
		toggle(list, "Fullscreen Mode");
		// Fullscreen is applied to the activity window and also to SteelDialog windows created
		// afterwards.
		assertTrue((steel.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
		assertTrue((new SteelDialog(steel).getWindow().getAttributes().flags
				& WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);

		// Slider mode 1 hides the address bar once the ticker has run 2100 ms. Mode 2 ("Manual")
		// shows main_slide and keeps the bar after 6000 ms.
		choose(list, "Slider Mode", 1);
		steel.getControls().showControls();
		steel.getControls().startControlsTicker();
		Host.later(2100);
		assertFalse(steel.getControls().isAddressShowing());
		choose(list, "Slider Mode", 2);
		assertEquals(View.VISIBLE, steel.findViewById(R.id.main_slide).getVisibility());
		steel.getControls().showControls();
		steel.getControls().startControlsTicker();
		Host.later(6000);
		assertTrue(steel.getControls().isAddressShowing());

		choose(list, "Loading", 2);
		// The Loading choice at index 2 sets the controls' bubble mode to BUBBLE_STOP.
		assertEquals(Controls.BUBBLE_STOP, steel.getControls()._bubbleMode);

		toggle(list, "Left Handed");
		steel.getControls().hideControls();
		Host.idle();
		// With left-handed mode, hiding the controls shows the bottom-left handle and hides the
		// bottom-right one.
		assertEquals(View.VISIBLE, steel.findViewById(R.id.handle_bl).getVisibility());
		assertEquals(View.GONE, steel.findViewById(R.id.handle_br).getVisibility());

		choose(list, "Start with ", 2);
		assertEquals(Steel.START_LAST, steel.getStartPageMode());
		choose(list, "Initial zoom (%) ", 4);
		// Zoom choice index 4 gives an initial scale of 140 on the current web view.
		assertEquals(140, EngineWebView.of(steel.getCurrentWebView()).initialScale);
	}

	@Test
	public void webSettingsFollowWhenLeaving() {
		Steel steel = Host.start();
		// A second window, so the test can see that settings reach windows other than the current
		// one.
		steel.openWindowFromLongPress("http://b.example/");
		ListView list = showSettings(steel);
		toggle(list, "Load Images");
		toggle(list, "Enable Javascript");
		toggle(list, "Allow Windows");
		choose(list, "Cache Mode", 2);
		choose(list, "Layout Algorithm", 1);
		toggle(list, "Save Form Data");
		toggle(list, "Save Passwords");
		boolean cookies = CookieManager.getInstance().acceptCookie();
		toggle(list, "Allow Cookies");
		// The cookie setting applies at once; it is compared with the value read before the
		// toggle, not with a fixed value.
		assertEquals(!cookies, CookieManager.getInstance().acceptCookie());
		WindowList windows = (WindowList) WindowsTest.field(steel, "_windows");
		WebSettings s = windows.getWindow(0).getWebView().getSettings();
		// Window 0 still loads images while the screen is open: web view settings are applied only
		// by hideSettings.
		assertTrue(s.getLoadsImagesAutomatically());
		steel.hideSettings();
		for (int i = 0; i < 2; i++) {
			s = windows.getWindow(i).getWebView().getSettings();
			assertFalse(s.getLoadsImagesAutomatically());
			assertFalse(s.getJavaScriptEnabled());
			assertFalse(s.getJavaScriptCanOpenWindowsAutomatically());
			// Cache mode choice 2 maps to mode value 2, and layout choice 1 maps to SINGLE_COLUMN,
			// in both windows.
			assertEquals(2, s.getCacheMode());
			assertEquals(WebSettings.LayoutAlgorithm.SINGLE_COLUMN, s.getLayoutAlgorithm());
			assertTrue(s.getSaveFormData());
		}
	}

	static int storedRows(String name, String value) {
		// Counts settings rows with this name and value; 0 means the row has not been written yet.
		Cursor c = org.robolectric.RuntimeEnvironment.getApplication().getContentResolver().query(
				DataProvider.SettingsData.CONTENT_URI, null, "name=? AND value=?",
				new String[] {name, value}, null);
		int n = c.getCount();
		c.close();
		return n;
	}

	@Test
	public void storedWhenLeftAndAppliedAtNextStart() throws Exception {
		Steel steel = Host.start();
		ListView list = showSettings(steel);
		choose(list, "Slider Mode", 2);
		toggle(list, "Left Handed");
		toggle(list, "Load Images");
		steel.hideSettings();
		// saved on a thread of its own: wait for its first changed row and its last row
		for (int i = 0; i < 500 && (storedRows("Slider Mode", "Manual") == 0
				|| storedRows("Clear Cache On Exit", "false") == 0); i++) {
			// At most 500 waits of 10 ms, about 5 s; after that the test goes on and the asserts
			// below fail if the rows are still missing.
			Thread.sleep(10);
		}
		// The first activity is fully destroyed, so the second start reads the stored values.
		Host.controller.pause().stop().destroy();

		Steel again = Host.start();
		assertEquals("Manual", again.getSlideMode());
		assertTrue(again.getLeftHanded());
		assertFalse(again.getCurrentWebView().getSettings().getLoadsImagesAutomatically());
	}

	@Test
	public void clearingRows() {
		Steel steel = Host.start();
		MWebView web = steel.getCurrentWebView();
		Host.pageLoad(web, "http://a.example/");
		ListView list = showSettings(steel);
		Host.click(row(list, "Clear Cache").findViewById(R.id.set_action));
		assertTrue(shadowOf(web).wasClearCacheCalled());
		assertEquals("Cache cleared.", ShadowToast.getTextOfLatestToast());
		Host.click(row(list, "Clear Form Data").findViewById(R.id.set_action));
		assertTrue(shadowOf(web).wasClearFormDataCalled());
		assertEquals("Form data cleared.", ShadowToast.getTextOfLatestToast());
		Host.click(row(list, "Clear Passwords").findViewById(R.id.set_action));
		assertEquals("Passwords cleared.", ShadowToast.getTextOfLatestToast());
		Host.click(row(list, "Clear History").findViewById(R.id.set_action));
		assertTrue(shadowOf(web).wasClearHistoryCalled());
		// Clearing history also empties the browser's own history list, not just the web view's.
		assertEquals(null, steel.getHistory().getLastURL());
		assertEquals("History cleared.", ShadowToast.getTextOfLatestToast());
		Host.click(row(list, "Clear Cookies").findViewById(R.id.set_action));
		assertEquals("Cookies cleared", ShadowToast.getTextOfLatestToast());

		toggle(list, "Clear Cache On Exit");
		steel.hideSettings();
		int cleared = EngineWebView.cachesCleared;
		Host.controller.pause().stop().destroy();
		// With "Clear Cache On Exit" on, destroying the activity clears the caches exactly once.
		assertEquals(cleared + 1, EngineWebView.cachesCleared);
	}

	@Test
	public void clearDataActivity() {
		ActivityController<ClearData> c = Robolectric.buildActivity(ClearData.class).setup();
		Host.click(c.get().findViewById(R.id.cd_cancel));
		// Cancel finishes the activity.
		assertTrue(c.get().isFinishing());

		int caches = EngineWebView.cachesCleared;
		int forms = EngineWebView.formsCleared;
		int histories = EngineWebView.historiesCleared;
		c = Robolectric.buildActivity(ClearData.class).setup();
		// OK clears the cache, form data and history once each, then finishes.
		Host.click(c.get().findViewById(R.id.cd_ok));
		assertTrue(c.get().isFinishing());
		assertEquals(caches + 1, EngineWebView.cachesCleared);
		assertEquals(forms + 1, EngineWebView.formsCleared);
		assertEquals(histories + 1, EngineWebView.historiesCleared);
	}
}
