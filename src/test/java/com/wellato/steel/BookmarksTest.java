/*
 * Tests the Bookmarks singleton through the running Steel screen: the list and its tag filter, the
 * add and edit dialog, the long-press menu for moving, opening and deleting, the single home
 * bookmark, and storage in the app folder or on external storage. withBookmarks seeds three
 * bookmarks after Host.start. shownList opens the list and lays it out by hand so that the rows
 * exist as children. contextMenuItem picks an entry from a row's long-press menu. The checks read
 * package fields such as _bookmarks and _list directly.
 */
package com.wellato.steel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Environment;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.wellato.widget.HorizontalListView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BookmarksTest {

	/**
	 * Builds a bookmark with the given tags copied into a new ArrayList; no tags gives an empty
	 * list.
	 */
	static Bookmark bookmark(String title, String url, String... tags) {
		Bookmark bm = new Bookmark(title, url);
		bm.setTags(new java.util.ArrayList<String>(Arrays.asList(tags)));
		return bm;
	}

	/**
	 * Seeds News (daily, home), Tea (shop) and Paper (daily), in that order, after the activity
	 * starts.
	 */
	static Steel withBookmarks() {
		Steel steel = Host.start();
		Bookmarks bms = Bookmarks.getInstance();
		bms.addBookmark(bookmark("News", "http://news.example/", "daily", "home"));
		bms.addBookmark(bookmark("Tea", "http://tea.example/", "shop"));
		bms.addBookmark(bookmark("Paper", "http://paper.example/", "daily"));
		return steel;
	}

	static ListView shownList(Steel steel) {
		Host.click(steel.findViewById(R.id.bookmarks));
		ListView list = Bookmarks.getInstance()._list.getDataListView();
		// Measures and lays out the list at 480 by 800 by hand, so that getChildAt finds row
		// views.
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 800);
		return list;
	}

	static String titleAt(ListView list, int i) {
		return ((TextView) list.getChildAt(i).findViewById(R.id.bme_title)).getText().toString();
	}

	@Test
	public void listTagsSelectAndOpen() {
		Steel steel = withBookmarks();
		ListView list = shownList(steel);
		assertEquals(3, list.getChildCount());
		assertEquals("News", titleAt(list, 0));
		// Only News carries the home tag, so only its row shows the home marker.
		assertEquals(View.VISIBLE, list.getChildAt(0).findViewById(R.id.bme_home).getVisibility());
		assertEquals(View.GONE, list.getChildAt(1).findViewById(R.id.bme_home).getVisibility());
		HorizontalListView tags = (HorizontalListView) Bookmarks.getInstance()._list.getIndexListView();
		// Known tags keep the order in which they first appear.
		assertEquals("[daily, home, shop]", Bookmarks.getInstance().getTags().toString());

		// Tag 0 is daily, which matches News and Paper. Picking tag 2, shop, leaves one row and
		// deselects daily, so only one tag filters at a time. Picking shop again shows all three
		// rows.
		Host.click(tags.getChild(0));
		assertEquals(2, list.getAdapter().getCount());
		Host.click(tags.getChild(2));
		assertEquals(1, list.getAdapter().getCount());
		assertFalse(tags.getChild(0).isSelected());
		Host.click(tags.getChild(2));
		assertEquals(3, list.getAdapter().getCount());

		// Opening Tea loads it in the current view and returns to the screen with the navbar.
		list.performItemClick(list.getChildAt(1), 1, 1);
		assertEquals("http://tea.example/", steel.getCurrentWebView().getUrl());
		assertTrue(steel.findViewById(R.id.navbar) != null);

		shownList(steel);
		// Back closes the list and leaves the page unchanged.
		Host.key(steel, android.view.KeyEvent.KEYCODE_BACK);
		assertTrue(steel.findViewById(R.id.navbar) != null);
		assertEquals("http://tea.example/", steel.getCurrentWebView().getUrl());
	}

	@Test
	public void addFromPageMenuWithTags() {
		Steel steel = withBookmarks();
		Host.pageLoad(steel.getCurrentWebView(), "http://new.example/");
		steel.showMenu();
		KeysMenusTest.pickMenuItem("Bookmark ..");
		Dialog d = ShadowDialog.getLatestDialog();
		assertEquals("http://new.example/", ((EditText) d.findViewById(R.id.addbm_url)).getText().toString());
		HorizontalListView known = (HorizontalListView) d.findViewById(R.id.addbm_taglist);
		// The selection list has one entry per known tag.
		assertEquals(3, known.getSelection().size());
		Host.click(d.findViewById(R.id.addbm_cancel));
		assertEquals(3, Bookmarks.getInstance()._bookmarks.size());

		steel.showMenu();
		KeysMenusTest.pickMenuItem("Bookmark ..");
		d = ShadowDialog.getLatestDialog();
		known = (HorizontalListView) d.findViewById(R.id.addbm_taglist);
		// Selects shop among the known tags and then types two new tags separated by two spaces.
		// The result shows that the double space adds no empty tag.
		Host.click(known.getChild(2));
		((EditText) d.findViewById(R.id.addbm_title)).setText("New one");
		((EditText) d.findViewById(R.id.addbm_ntags)).setText("fresh  green");
		Host.click(d.findViewById(R.id.addbm_add));
		Bookmark added = Bookmarks.getInstance()._bookmarks.get(3);
		assertEquals("New one", added.getTitle());
		// Selected known tags come first, followed by the typed ones in order.
		assertEquals("[shop, fresh, green]", added.getTags().toString());
		assertEquals("[daily, home, shop, fresh, green]", Bookmarks.getInstance().getTags().toString());

		// one editor shown again after it was closed
		EditBookmark editor = new EditBookmark(steel, bookmark("Again", "http://again.example/"));
		// The same editor is shown a second time after a cancel, and this time it opens as an edit
		// dialog.
		editor.show(false);
		Host.click(ShadowDialog.getLatestDialog().findViewById(R.id.addbm_cancel));
		editor.show(true);
		d = ShadowDialog.getLatestDialog();
		assertTrue(d.isShowing());
		assertEquals("Edit Bookmark", ((TextView) d.findViewById(R.id.addbm_head)).getText().toString());
		Host.click(d.findViewById(R.id.addbm_cancel));
		assertFalse(d.isShowing());
	}

	static void contextMenuItem(Steel steel, ListView list, int row, int item) {
		list.getChildAt(row).performLongClick();
		Host.idle();
		AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
		// Menu positions as used below: 0 edits, 1 opens in a new window, 2 moves up, 3 moves down
		// and 4 deletes.
		shadowOf(menu).clickOnItem(item);
		Host.idle();
	}

	@Test
	public void contextMenuEditOpenMoveDelete() {
		Steel steel = withBookmarks();
		ListView list = shownList(steel);
		// under the tag "shop" Tea is the only row, second in the full list; a move clears the filter
		HorizontalListView tags = (HorizontalListView) Bookmarks.getInstance()._list.getIndexListView();
		Host.click(tags.getChild(2));
		contextMenuItem(steel, list, 0, 3);
		// Tea moved down from index 1 to 2. Picking shop again then shows it as the only row for
		// the move back up.
		assertEquals("Tea", Bookmarks.getInstance()._bookmarks.get(2).getTitle());
		Host.click(tags.getChild(2));
		contextMenuItem(steel, list, 0, 2);
		assertEquals("Tea", Bookmarks.getInstance()._bookmarks.get(1).getTitle());

		// Row 1 is Tea again. Its editor shows shop selected, and the clicks swap shop for daily
		// before green is typed.
		contextMenuItem(steel, list, 1, 0);
		Dialog d = ShadowDialog.getLatestDialog();
		assertEquals("Edit Bookmark", ((TextView) d.findViewById(R.id.addbm_head)).getText().toString());
		HorizontalListView known = (HorizontalListView) d.findViewById(R.id.addbm_taglist);
		assertEquals("[false, false, true]", known.getSelection().toString());
		Host.click(known.getChild(2));
		Host.click(known.getChild(0));
		((EditText) d.findViewById(R.id.addbm_ntags)).setText("green");
		Host.click(d.findViewById(R.id.addbm_add));
		Bookmarks bms = Bookmarks.getInstance();
		assertEquals(3, bms._bookmarks.size());
		assertEquals("[daily, green]", bms._bookmarks.get(1).getTags().toString());
		// shop is dropped from the known tags once no bookmark carries it.
		assertEquals("[daily, home, green]", bms.getTags().toString());

		list = shownList(steel);
		// Row 2 is Paper. Moving it up gives News, Paper, Tea, and then moving row 0, News, down
		// gives Paper, News, Tea.
		contextMenuItem(steel, list, 2, 2);
		assertEquals("Paper", bms._bookmarks.get(1).getTitle());
		list = shownList(steel);
		contextMenuItem(steel, list, 0, 3);
		assertEquals("News", bms._bookmarks.get(1).getTitle());

		// saved again unchanged, then deleted: its own tags go with it
		list = shownList(steel);
		// Row 2 is Tea. It is saved again unchanged and then deleted, and green goes with it.
		contextMenuItem(steel, list, 2, 0);
		Host.click(ShadowDialog.getLatestDialog().findViewById(R.id.addbm_add));
		list = shownList(steel);
		contextMenuItem(steel, list, 2, 4);
		assertEquals(2, bms._bookmarks.size());
		assertEquals("[daily, home]", bms.getTags().toString());

		list = shownList(steel);
		MWebView first = steel.getCurrentWebView();
		// Item 1 opens row 0, Paper, in a new web view.
		contextMenuItem(steel, list, 0, 1);
		assertTrue(first != steel.getCurrentWebView());
		assertEquals("http://paper.example/", steel.getCurrentWebView().getUrl());
	}

	@Test
	public void onlyOneHomeBookmark() {
		Steel steel = withBookmarks();
		Bookmarks bms = Bookmarks.getInstance();
		// A second bookmark tagged home takes home away from News.
		bms.addBookmark(bookmark("Start", "http://start.example/", "home"));
		assertEquals("http://start.example/", bms.getHomepage().getURL());
		assertFalse(bms._bookmarks.get(0).isHome());
		Host.click(steel.findViewById(R.id.adr_home));
		assertEquals("http://start.example/", steel.getCurrentWebView().getUrl());
		Host.controller.pause().stop().destroy();

		android.content.ContentValues v = new android.content.ContentValues();
		v.put("name", "Start with ");
		// The stored start mode applies to the next start, which then opens the home bookmark.
		v.put("value", Steel.START_HOME);
		RuntimeEnvironment.getApplication().getContentResolver()
				.insert(DataProvider.SettingsData.CONTENT_URI, v);
		Steel again = Host.start();
		assertEquals("http://start.example/", again.getCurrentWebView().getUrl());

		// home moves back to News, which is then deleted: no bookmark is home and the tag goes
		bms = Bookmarks.getInstance();
		Bookmark news = bms._bookmarks.get(0);
		news.setHome(true);
		// bookmarkPage saves the changed flag before row 0 is deleted.
		again.bookmarkPage(news);
		contextMenuItem(again, shownList(again), 0, 4);
		assertFalse(bms.getTags().contains("home"));
	}

	@Test
	public void storedInTheAppFolderAndOldFormatTakenIn() throws Exception {
		File files = RuntimeEnvironment.getApplication().getFilesDir();
		// The old format stores each bookmark as three lines: home flag, title and URL. This title
		// holds the five characters that XML escapes.
		File old = new File(files, "bookmarks006.txt");
		Files.write(old.toPath(), "true\nHome <&\"'>\nhttp://home.example/\nfalse\nOther\nhttp://other.example/\n"
				.getBytes(StandardCharsets.UTF_8));
		Steel steel = Host.start();
		// Starting reads the old file, deletes it and writes bookmarks.txt as XML with the title
		// escaped.
		assertFalse(old.exists());
		Bookmarks bms = Bookmarks.getInstance();
		assertEquals(2, bms._bookmarks.size());
		assertEquals("http://home.example/", bms.getHomepage().getURL());
		String xml = new String(Files.readAllBytes(new File(files, "bookmarks.txt").toPath()),
				StandardCharsets.UTF_8);
		assertTrue(xml, xml.contains("ttl=\"Home &lt;&amp;&quot;&apos;&gt;\""));
		Host.controller.pause().stop().destroy();

		// A second start reads the XML back and gives the exact title and two bookmarks, not
		// copies from the old file.
		Host.start();
		assertEquals("Home <&\"'>", Bookmarks.getInstance()._bookmarks.get(0).getTitle());
		assertEquals(2, Bookmarks.getInstance()._bookmarks.size());
	}

	@Test
	public void storedOnExternalStorageWhenMounted() {
		// With external storage mounted, the seeded bookmarks are written under steel/ there.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		withBookmarks();
		File stored = new File(Environment.getExternalStorageDirectory(), "steel/bookmarks.txt");
		assertTrue(stored.exists());
	}
}
