/*
 * Exercises the whole download path under Robolectric against a local HttpServer that serves one
 * fixed block of random bytes in several ways: with a full length, with no length, as a 404, cut
 * short, and paused partway through. Tests drive the browser's download listener, the name dialog,
 * the download service and the downloads screen. They then read rows back from the content
 * provider and compare saved files byte for byte. The framework never runs the service, so
 * runService takes the queued start intent, builds the service itself and polls the row until its
 * status settles. The two latches let one test catch the /slow transfer halfway and release it
 * later.
 */
package com.wellato.steel;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Random;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DownloadsTest {

	HttpServer server;
	String base;
	/**
	 * Refilled with seed 7 before each test, so every handler serves the same 100000 bytes and
	 * each saved file can be compared against this array.
	 */
	byte[] data = new byte[100000];
	/**
	 * The server's handler thread writes these, and the test thread reads them after the service
	 * has finished, so they are volatile.
	 */
	volatile String query, cookie, path;
	/**
	 * halfway opens once /slow has flushed its first 20000 bytes, and resume lets it send the
	 * rest; stop() also counts resume down, so a handler is never left in its 10-second wait.
	 */
	CountDownLatch halfway = new CountDownLatch(1), resume = new CountDownLatch(1);

	@Before
	public void serve() throws Exception {
		new Random(7).nextBytes(data);
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/files/", ex -> {
			// getPath() decodes the path, so a requested "a%20b.bin" arrives as "a b.bin", and a
			// URL fragment never reaches the server; pageDownloadToFinishedFile checks both.
			path = ex.getRequestURI().getPath();
			query = ex.getRequestURI().getQuery();
			cookie = ex.getRequestHeaders().getFirst("Cookie");
			ex.sendResponseHeaders(200, data.length);
			try (OutputStream out = ex.getResponseBody()) {
				out.write(data);
			}
		});
		server.createContext("/chunked", ex -> {
			// A response length of 0 makes HttpServer use chunked encoding, so the client gets no
			// Content-Length and must read to the end of the stream.
			ex.sendResponseHeaders(200, 0);
			try (OutputStream out = ex.getResponseBody()) {
				out.write(data);
			}
		});
		server.createContext("/missing", ex -> {
			// A length of -1 sends the 404 with no body at all.
			ex.sendResponseHeaders(404, -1);
			ex.close();
		});
		server.createContext("/broken", ex -> {
			// Announces 100000 bytes but sends only 1000 before closing, so the client's read ends
			// short of the promised length.
			ex.sendResponseHeaders(200, data.length);
			ex.getResponseBody().write(data, 0, 1000);
			ex.getResponseBody().flush();
			ex.close();
		});
		server.createContext("/slow", ex -> {
			ex.sendResponseHeaders(200, data.length);
			OutputStream out = ex.getResponseBody();
			// Flushes the first 20000 bytes so the client records progress, then waits up to 10
			// seconds on resume before sending the remaining 80000.
			out.write(data, 0, 20000);
			out.flush();
			halfway.countDown();
			try {
				resume.await(10, TimeUnit.SECONDS);
				out.write(data, 20000, data.length - 20000);
				out.close();
			} catch (Exception e) {
				ex.close();
			}
		});
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort();
		// Downloads need mounted external storage; nothingWithoutExternalStorage changes this
		// after setup to test the opposite case.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
	}

	@After
	public void stop() {
		// Releases a /slow handler that is still waiting, so stop(0) does not leave it blocked
		// until its timeout.
		resume.countDown();
		server.stop(0);
	}

	static File downloads() {
		return new File(Environment.getExternalStorageDirectory(), "downloads");
	}

	static Steel started() throws Exception {
		Steel steel = Host.start();
		// Polls up to 200 times, 10 ms apart (about 2 s), for the listener to report ready; it
		// returns the activity either way, so a slow start fails a later assertion rather than
		// this helper.
		for (int i = 0; i < 200 && !steel.getDownloadListener().isReady(); i++) {
			Thread.sleep(10);
		}
		return steel;
	}

	static DownloadListener listener(Steel steel) {
		// This is the listener the browser registered on its current web view; calling
		// onDownloadStart on it plays the engine's part when a page starts a download.
		return shadowOf(steel.getCurrentWebView()).getDownloadListener();
	}

	/**
	 * Returns every download row in insertion order; the column indexes follow this projection: 0
	 * status, 3 fname, 4 added.
	 */
	static Cursor rows() {
		return RuntimeEnvironment.getApplication().getContentResolver().query(
				DataProvider.DloadData.CONTENT_URI, new String[] {"status", "size", "clength", "fname", "added"},
				null, null, "_id");
	}

	/**
	 * Expects the row to exist; on an empty cursor, moveToFirst fails and getInt then throws.
	 */
	static int status(Uri row) throws Exception {
		Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(row,
				new String[] {"status"}, null, null, null);
		c.moveToFirst();
		int s = c.getInt(0);
		c.close();
		return s;
	}

	/** the host's part: runs the started download service and waits until the row settles */
	static Uri runService(Steel steel, int... settled) throws Exception {
		// Robolectric records startService calls without running them, so this takes the oldest
		// intent still queued.
		Intent started = shadowOf(steel.getApplication()).getNextStartedService();
		// startCommand(0, 1) passes flags 0 and startId 1; the transfer then runs in the
		// background, which is why the status is polled below.
		Robolectric.buildService(DLService.class, started).create().startCommand(0, 1);
		// Up to 500 polls, 10 ms apart (about 5 s); the row URI is returned even on timeout, and
		// callers assert the final status themselves.
		for (int i = 0; i < 500; i++) {
			int s = status(started.getData());
			for (int want : settled) {
				if (s == want) {
					return started.getData();
				}
			}
			Thread.sleep(10);
		}
		return started.getData();
	}

	/**
	 * Puts a row in the state the name dialog leaves it in (status 0, the value
	 * pageDownloadToFinishedFile sees right after the click), so service tests can skip the
	 * dialog.
	 */
	static Uri addRow(String url, String fname) {
		ContentValues v = new ContentValues();
		v.put("url", url);
		v.put("fname", fname);
		v.put("status", 0);
		v.put("added", System.currentTimeMillis());
		return RuntimeEnvironment.getApplication().getContentResolver()
				.insert(DataProvider.DloadData.CONTENT_URI, v);
	}

	@Test
	public void pageDownloadToFinishedFile() throws Exception {
		Steel steel = started();
		// The encoded space, query and fragment are there on purpose: the suggested name decodes
		// the space and drops the rest, and the request keeps the query but not the fragment.
		String url = base + "/files/a%20b.bin?x=1#part";
		CookieManager.getInstance().setCookie(url, "k=v");
		listener(steel).onDownloadStart(url, "agent", null, "application/octet-stream", data.length);
		EditText name = (EditText) steel.findViewById(R.id.dload_name);
		assertEquals("a b.bin", name.getText().toString());
		Host.click(steel.findViewById(R.id.dload_download));
		assertNull(steel.findViewById(R.id.dload_name));
		Cursor c = rows();
		assertEquals(1, c.getCount());
		c.moveToFirst();
		assertEquals(0, c.getInt(0));
		// The row's added time must be the current time, within a minute.
		assertTrue(System.currentTimeMillis() - c.getLong(4) < 60000);
		c.close();
		Intent screen = shadowOf(steel).getNextStartedActivity();
		assertEquals(DownloadActivity.class.getName(), screen.getComponent().getClassName());

		// Waits for either 4 or 3 so that a failure ends the wait early; only 4, asserted next,
		// counts as finished.
		Uri row = runService(steel, 4, 3);
		assertEquals(4, status(row));
		assertEquals("/files/a b.bin", path);
		assertEquals("x=1", query);
		assertTrue(cookie, cookie.contains("k=v"));
		assertArrayEquals(data, Files.readAllBytes(new File(downloads(), "a b.bin").toPath()));

		ActivityController<DownloadActivity> dc = Robolectric.buildActivity(DownloadActivity.class, screen).setup();
		Host.idle();
		ListView list = (ListView) dc.get().findViewById(R.id.dloads_list);
		View first = list.getAdapter().getView(0, null, list);
		// For this row the name column shows the full original URL, fragment included.
		assertEquals(url, ((TextView) first.findViewById(R.id.dl_filename)).getText().toString());
		assertEquals("Done", ((TextView) first.findViewById(R.id.dl_status)).getText().toString());
		// A finished row has nothing to cancel, so its cancel control is hidden.
		assertEquals(View.INVISIBLE, first.findViewById(R.id.dl_cancel).getVisibility());
		list.performItemClick(first, 0, 0);
		Intent open = shadowOf(dc.get()).getNextStartedActivity();
		// The open intent carries the file's canonical path with no MIME type, so the comparison
		// resolves downloads() the same way.
		assertEquals(Uri.fromFile(new File(downloads().getCanonicalPath(), "a b.bin")), open.getData());
		assertNull(open.getType());
	}

	@Test
	@org.robolectric.annotation.Config(shadows = EngineWebView.class)
	public void pieMenuSaveOnAnImage() throws Exception {
		Steel steel = started();
		// With an image under the hit test, EngineWebView's requestImageRef answers with this URL,
		// and Save turns it into the name "pic.png".
		shadowOf(steel.getCurrentWebView()).setHitTestResult(EngineWebView.createHitTestResult(
				android.webkit.WebView.HitTestResult.IMAGE_TYPE, base + "/files/pic.png"));
		Host.pieItem(steel, "Save");
		assertEquals("pic.png", ((EditText) steel.findViewById(R.id.dload_name)).getText().toString());
	}

	@Test
	public void viewOrDownloadWhenAnAppCanView() throws Exception {
		Steel steel = started();
		String url = base + "/files/clip.3gp";
		Intent view = new Intent(Intent.ACTION_VIEW);
		view.setDataAndType(Uri.parse(url), "video/3gpp");
		ResolveInfo player = new ResolveInfo();
		player.activityInfo = new ActivityInfo();
		player.activityInfo.packageName = "com.example.player";
		player.activityInfo.name = "Player";
		// Registering a player for this exact intent is what makes the view-or-download choice's
		// View button start an activity.
		shadowOf(steel.getPackageManager()).addResolveInfoForIntent(view, player);

		listener(steel).onDownloadStart(url, "agent", null, "video/3gpp", 10);
		Host.click(steel.findViewById(R.id.vod_view));
		assertEquals(url, shadowOf(steel).getNextStartedActivity().getDataString());
		// Viewing starts the app directly and opens no name dialog.
		assertNull(steel.findViewById(R.id.dload_name));

		listener(steel).onDownloadStart(url, "agent", null, "video/3gpp", 10);
		Host.click(steel.findViewById(R.id.vod_download));
		assertEquals("clip.3gp", ((EditText) steel.findViewById(R.id.dload_name)).getText().toString());
		Host.click(steel.findViewById(R.id.dload_cancel));
		assertNull(steel.findViewById(R.id.dload_name));
		// Cancelling the name dialog must leave the provider empty.
		assertEquals(0, rows().getCount());

		// the viewer has gone by the time View is tapped: downloads instead
		listener(steel).onDownloadStart(url, "agent", null, "video/3gpp", 10);
		// With the player removed and checkActivities on, starting the view intent throws as the
		// system would, and the browser must fall back to the name dialog.
		shadowOf(steel.getPackageManager()).removeResolveInfosForIntent(view, "com.example.player");
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		Host.click(steel.findViewById(R.id.vod_view));
		assertNotNull(steel.findViewById(R.id.dload_name));
	}

	@Test
	public void dispositionNamesTheFileAndExistingNamesAreRefused() throws Exception {
		Steel steel = started();
		// A file already holds the suggested name, so the first Download click must be refused and
		// ask for another name.
		Files.write(new File(downloads(), "report.pdf").toPath(), new byte[] {1});
		// The Content-Disposition filename wins over the URL's last path segment, "get".
		listener(steel).onDownloadStart(base + "/files/get?id=3", "agent",
				"attachment; filename=\"report.pdf\"", "application/pdf", 10);
		EditText name = (EditText) steel.findViewById(R.id.dload_name);
		assertEquals("report.pdf", name.getText().toString());
		Host.click(steel.findViewById(R.id.dload_download));
		assertEquals("File already exists. New name:",
				((TextView) steel.findViewById(R.id.dl_label)).getText().toString());
		// No row is written until a free name is accepted.
		assertEquals(0, rows().getCount());
		name.setText("report2.pdf");
		Host.click(steel.findViewById(R.id.dload_download));
		Cursor c = rows();
		c.moveToFirst();
		assertEquals("report2.pdf", c.getString(3));
		c.close();
	}

	@Test
	public void nothingWithoutExternalStorage() throws Exception {
		// This is set before the activity starts, so storage counts as removed from the beginning
		// and the download request produces no dialog.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		Steel steel = started();
		listener(steel).onDownloadStart(base + "/files/x.bin", "agent", "attachment", "application/zip", 10);
		assertNull(steel.findViewById(R.id.dload_name));
	}

	@Test
	public void serviceFetchesWithoutLengthAndSkipsRestarts() throws Exception {
		// Plain Host.start is enough here, because the row is inserted directly and listener
		// readiness does not matter.
		Steel steel = Host.start();
		Uri row = addRow(base + "/chunked", "chunked.bin");
		// Queues the intent that runService takes and runs.
		steel.startService(new Intent(steel, DLService.class).setData(row));
		assertEquals(4, status(runService(steel, 4, 3)));
		assertArrayEquals(data, Files.readAllBytes(new File(downloads(), "chunked.bin").toPath()));
		// the system restarts the killed service without an intent
		Robolectric.buildService(DLService.class).create().get().onStartCommand(null, 0, 2);
	}

	@Test
	public void serviceMarksErrors() throws Exception {
		Steel steel = Host.start();
		// A 404 and a body cut off after 1000 of 100000 bytes must both end with status 3.
		for (String bad : new String[] {base + "/missing", base + "/broken"}) {
			Uri row = addRow(bad, "bad.bin");
			steel.startService(new Intent(steel, DLService.class).setData(row));
			// Waits for 3 or 4 so the loop ends either way; the assertion then requires 3.
			runService(steel, 3, 4);
			assertEquals(bad, 3, status(row));
		}
		// A name starting with "../" would land outside the downloads folder, so the row must fail
		// with 3 and nothing may appear one level up.
		Uri outside = addRow(base + "/files/x.bin", "../outside.bin");
		steel.startService(new Intent(steel, DLService.class).setData(outside));
		runService(steel, 3, 4);
		assertEquals(3, status(outside));
		assertFalse(new File(Environment.getExternalStorageDirectory(), "outside.bin").exists());
	}

	@Test
	public void cancelFromDownloadsScreenStopsAndDeletes() throws Exception {
		Steel steel = Host.start();
		Uri row = addRow(base + "/slow", "slow.bin");
		steel.startService(new Intent(steel, DLService.class).setData(row));
		// The service is run by hand rather than through runService, because /slow is held and no
		// settled status would come within the wait.
		Intent started = shadowOf(steel.getApplication()).getNextStartedService();
		Robolectric.buildService(DLService.class, started).create().startCommand(0, 1);
		// The server has flushed the first 20000 bytes.
		assertTrue(halfway.await(10, TimeUnit.SECONDS));
		// The row is then expected to reach 1, which the screen shows as "Downloading", within
		// about 5 s.
		for (int i = 0; i < 500 && status(row) != 1; i++) {
			Thread.sleep(10);
		}
		ActivityController<DownloadActivity> dc = Robolectric.buildActivity(DownloadActivity.class).setup();
		Host.idle();
		ListView list = (ListView) dc.get().findViewById(R.id.dloads_list);
		View first = list.getAdapter().getView(0, null, list);
		assertEquals("Downloading", ((TextView) first.findViewById(R.id.dl_status)).getText().toString());
		// Cancel writes status 2 straight away, while the transfer is still held on the server.
		Host.click(first.findViewById(R.id.dl_cancel));
		assertEquals(2, status(row));
		// Lets the held transfer go on; the partial file must then vanish within about 5 s and the
		// status must stay 2.
		resume.countDown();
		File partial = new File(downloads(), "slow.bin");
		for (int i = 0; i < 500 && partial.exists(); i++) {
			Thread.sleep(10);
		}
		assertFalse(partial.exists());
		assertEquals(2, status(row));
		// Moves the main looper clock 2100 ms on so the open screen redraws the row with the new
		// status.
		Host.later(2100);
		assertEquals("Cancelled", ((TextView) list.getAdapter().getView(0, null, list)
				.findViewById(R.id.dl_status)).getText().toString());
	}

	@Test
	public void screenListsLastDayNewestFirstAndDropsOldRows() throws Exception {
		ContentValues old = new ContentValues();
		old.put("url", "http://old.example/");
		old.put("status", 4);
		// Twice EXPIRED in the past puts both of these rows beyond the screen's cut-off.
		old.put("added", System.currentTimeMillis() - 2 * DownloadActivity.EXPIRED);
		android.content.ContentResolver cr = RuntimeEnvironment.getApplication().getContentResolver();
		cr.insert(DataProvider.DloadData.CONTENT_URI, old);
		// Same old time but status 1, so one stale row is running and the other is finished.
		old.put("url", "http://oldrunning.example/");
		old.put("status", 1);
		cr.insert(DataProvider.DloadData.CONTENT_URI, old);
		addRow("http://first.example/", "first.bin");
		// 5 ms apart, so second.bin's added time is strictly later and newest-first order can be
		// seen.
		Thread.sleep(5);
		addRow("http://second.example/", "second.bin");

		ActivityController<DownloadActivity> dc = Robolectric.buildActivity(DownloadActivity.class).setup();
		Host.idle();
		ListView list = (ListView) dc.get().findViewById(R.id.dloads_list);
		// Only the two recent rows are listed, and both stale rows are filtered out.
		assertEquals(2, list.getAdapter().getCount());
		assertEquals("http://second.example/", ((TextView) list.getAdapter().getView(0, null, list)
				.findViewById(R.id.dl_filename)).getText().toString());
		Cursor c = cr.query(DataProvider.DloadData.CONTENT_URI, new String[] {"url"}, "url LIKE ?",
				new String[] {"http://old%"}, null);
		// Stale rows are deleted in the background, so this polls up to about 2 s for the count to
		// drop from 2; only the finished stale row may go, and the running one must remain.
		for (int i = 0; i < 200 && c.getCount() == 2; i++) {
			Thread.sleep(10);
			c.close();
			c = cr.query(DataProvider.DloadData.CONTENT_URI, new String[] {"url"}, "url LIKE ?",
					new String[] {"http://old%"}, null);
		}
		assertEquals(1, c.getCount());
		c.moveToFirst();
		assertEquals("http://oldrunning.example/", c.getString(0));
		c.close();

		addRow("http://third.example/", "third.bin");
		// A row added while the screen is open must appear after 2100 ms of looper time.
		Host.later(2100);
		assertEquals(3, list.getAdapter().getCount());

		// left and come back to: the list is read again from a cursor the screen does not manage
		dc.pause().stop();
		// Added while the screen is stopped, so only a fresh read on return can show it.
		addRow("http://fourth.example/", "fourth.bin");
		dc.restart().start().resume();
		Host.idle();
		assertEquals(4, list.getAdapter().getCount());
		// After the restart, none of the cursors the activity manages may be closed.
		assertTrue(shadowOf(dc.get()).getManagedCursors().stream().noneMatch(Cursor::isClosed));
	}
}
