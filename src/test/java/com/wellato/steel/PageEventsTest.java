/*
 * Calls the web clients that the activity installs on its current web view directly, as the engine
 * would, and checks what the activity does in answer. The cases covered are HTTP login forms and
 * reused logins, JavaScript alert, confirm, unload and prompt dialogs, which link loads stay in
 * the page or go to another app, page logging through the jslog bridge, connectivity broadcasts,
 * the wake lock and the low-memory check. Each test starts a fresh activity with Host.start and
 * takes the clients from the Robolectric shadow of the web view. EngineWebView is registered as a
 * shadow and exposes static state that the assertions read, such as stored credentials,
 * cache-clear counts and network availability.
 */
package com.wellato.steel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.PowerManager;
import android.webkit.HttpAuthHandler;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.TextView;

import java.lang.reflect.Method;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPowerManager;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {EngineWebView.class, HostActivity.class})
public class PageEventsTest {

	/** the engine's side of an HTTP login request */
	static class Login extends HttpAuthHandler {
		/**
		 * What useHttpAuthUsernamePassword answers; with false, the activity shows the login form
		 * even when a login for the host and realm is already stored.
		 */
		boolean reuse;
		/**
		 * User and password joined by a colon once proceed is called; null until then, which is
		 * how a test sees that the form was shown instead.
		 */
		String proceeded;
		boolean cancelled;

		Login(boolean reuse) {
			this.reuse = reuse;
		}

		@Override
		public boolean useHttpAuthUsernamePassword() {
			return reuse;
		}

		@Override
		public void proceed(String user, String pw) {
			proceeded = user + ":" + pw;
		}

		@Override
		public void cancel() {
			cancelled = true;
		}
	}

	@Test
	public void httpLogin() {
		Steel steel = Host.start();
		MWebView web = steel.getCurrentWebView();
		WebViewClient client = shadowOf(web).getWebViewClient();
		// The credential store is static, so it is emptied first; otherwise a login kept from
		// another test would skip the form this test fills in.
		EngineWebView.credentials.clear();

		Login first = new Login(true);
		// With nothing stored yet, the login form appears and is filled in here.
		client.onReceivedHttpAuthRequest(web, first, "host.example", "realm");
		((EditText) steel.findViewById(R.id.auth_user)).setText("ann");
		((EditText) steel.findViewById(R.id.auth_pw)).setText("secret");
		Host.click(steel.findViewById(R.id.auth_login));
		assertEquals("ann:secret", first.proceeded);
		// After logging in, the form is taken off the activity, so its fields are no longer found.
		assertNull(steel.findViewById(R.id.auth_user));

		Login again = new Login(true);
		// Same host and realm, reuse allowed: the stored pair from the first login is passed on at
		// once, with no form.
		client.onReceivedHttpAuthRequest(web, again, "host.example", "realm");
		assertEquals("ann:secret", again.proceeded);

		Login notAllowed = new Login(false);
		// Reuse forbidden: even with a stored pair nothing proceeds, and the form is shown again
		// so that its cancel can reach the handler.
		client.onReceivedHttpAuthRequest(web, notAllowed, "host.example", "realm");
		assertNull(notAllowed.proceeded);
		Host.click(steel.findViewById(R.id.auth_cancel));
		assertTrue(notAllowed.cancelled);
	}

	static class Answer implements JsResult.ResultReceiver {
		/**
		 * Result reported by the dialog through JsResult; it stays null until the result
		 * completes.
		 */
		Boolean confirmed;

		@Override
		public void onJsResultComplete(JsResult result) {
			confirmed = result.getResult();
		}
	}

	@Test
	public void javascriptDialogs() {
		Steel steel = Host.start();
		MWebView web = steel.getCurrentWebView();
		WebChromeClient chrome = shadowOf(web).getWebChromeClient();

		Answer alert = new Answer();
		// True means the client shows its own dialog instead of the engine's.
		assertTrue(chrome.onJsAlert(web, "http://a.example/", "Hello", new JsResult(alert)));
		Dialog d = ShadowDialog.getLatestDialog();
		assertEquals("Hello", ((TextView) d.findViewById(R.id.js_message)).getText().toString());
		Host.click(d.findViewById(R.id.js_confirm));
		assertTrue(alert.confirmed);

		JsResult confirm = new JsResult(new Answer());
		chrome.onJsConfirm(web, "http://a.example/", "Sure?", confirm);
		Host.click(ShadowDialog.getLatestDialog().findViewById(R.id.js_cancel));
		// A cancelled confirm is read from the shadow of the JsResult, not from a receiver.
		assertTrue(shadowOf(confirm).wasCancelled());

		Answer unload = new Answer();
		chrome.onJsBeforeUnload(web, "http://a.example/", "Leave?", new JsResult(unload));
		Host.click(ShadowDialog.getLatestDialog().findViewById(R.id.js_confirm));
		assertTrue(unload.confirmed);

		Answer prompt = new Answer();
		JsPromptResult result = new JsPromptResult(prompt);
		// The default text "guest" fills the input, and the text typed in ("ann") becomes the
		// prompt's string result on confirm.
		chrome.onJsPrompt(web, "http://a.example/", "Name?", "guest", result);
		d = ShadowDialog.getLatestDialog();
		EditText input = (EditText) d.findViewById(R.id.js_input);
		assertEquals("guest", input.getText().toString());
		input.setText("ann");
		Host.click(d.findViewById(R.id.js_confirm));
		assertTrue(prompt.confirmed);
		assertEquals("ann", result.getStringResult());
	}

	/** another app that takes VIEW of this address */
	static void app(Steel steel, String url) {
		// Registers a browsable VIEW activity in another package for exactly this URL, so the
		// package manager finds an app that takes it.
		Intent view = new Intent(Intent.ACTION_VIEW, android.net.Uri.parse(url));
		view.addCategory(Intent.CATEGORY_BROWSABLE);
		android.content.pm.ResolveInfo info = new android.content.pm.ResolveInfo();
		info.activityInfo = new android.content.pm.ActivityInfo();
		info.activityInfo.packageName = "com.example.other";
		info.activityInfo.name = "Other";
		shadowOf(steel.getPackageManager()).addResolveInfoForIntent(view, info);
	}

	@Test
	public void linksThePageFollows() {
		Steel steel = Host.start();
		MWebView web = steel.getCurrentWebView();
		WebViewClient client = shadowOf(web).getWebViewClient();
		assertFalse(client.shouldOverrideUrlLoading(web, "https://a.example/"));
		assertFalse(client.shouldOverrideUrlLoading(web, "data:text/html,hi"));

		String watch = "http://www.youtube.com/watch?v=abc";
		// The watch link is held back and a bar offers to view it in the page or play it in
		// another app; view loads it here and removes the bar.
		assertTrue(client.shouldOverrideUrlLoading(web, watch));
		Host.click(steel.findViewById(R.id.vop_view));
		assertEquals(watch, web.getUrl());
		assertNull(steel.findViewById(R.id.vop_view));
		// The bar is offered again. Play with no app registered starts nothing and the bar stays,
		// so a second play, after registering an app, starts it with the same URL.
		client.shouldOverrideUrlLoading(web, watch);
		Host.click(steel.findViewById(R.id.vop_play));
		assertNull(shadowOf(steel).getNextStartedActivity());
		app(steel, watch);
		Host.click(steel.findViewById(R.id.vop_play));
		assertEquals(watch, shadowOf(steel).getNextStartedActivity().getDataString());
		assertNull(steel.findViewById(R.id.vop_play));

		assertFalse(client.shouldOverrideUrlLoading(web, "tel:123"));
		app(steel, "mailto:ann@example.com");
		assertTrue(client.shouldOverrideUrlLoading(web, "mailto:ann@example.com?subject=hi"));
		assertEquals("mailto:ann@example.com", shadowOf(steel).getNextStartedActivity().getDataString());
	}

	@Test
	public void pageLogsThroughJslog() throws Exception {
		Steel steel = Host.start();
		MWebView web = steel.getCurrentWebView();
		// A page start comes before the jslog interface is looked up, as in a real page load.
		shadowOf(web).getWebViewClient().onPageStarted(web, "http://a.example/", null);
		Object jslog = shadowOf(web).getJavascriptInterface("jslog");
		// The interface's class is reached by reflection, so the method is made accessible before
		// it is invoked.
		Method log = jslog.getClass().getMethod("log", String.class);
		log.setAccessible(true);
		log.invoke(jslog, "hello from the page");
		// The page's text reaches the log under Steel.TAG with a "JS: " prefix.
		assertTrue(ShadowLog.getLogsForTag(Steel.TAG).stream()
				.anyMatch(l -> l.msg.equals("JS: hello from the page")));
	}

	@Test
	public void connectivityBroadcastsReachTheWebView() throws Exception {
		Steel steel = Host.start();
		// The broadcasts are sent only after Host.delayedStart.
		Host.delayedStart(steel);
		EngineWebView engine = EngineWebView.of(steel.getCurrentWebView());
		steel.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)
				.putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, true));
		// Idling delivers the broadcast on the main looper before the field is read.
		Host.idle();
		assertEquals(Boolean.FALSE, engine.networkAvailable);
		// A connectivity broadcast without the no-connectivity extra counts as network available.
		steel.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		Host.idle();
		assertEquals(Boolean.TRUE, engine.networkAvailable);
	}

	@Test
	public void keepsScreenOnAndChecksMemory() throws Exception {
		Steel steel = Host.start();
		PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
		assertTrue(lock.isHeld());
		Host.controller.pause();
		assertFalse(lock.isHeld());
		Host.controller.resume();
		// The wake lock is fetched again after resume instead of reusing the earlier one.
		assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());

		ActivityManager.MemoryInfo low = new ActivityManager.MemoryInfo();
		// availMem 10 below threshold 100 makes the system report low memory.
		low.availMem = 10;
		low.threshold = 100;
		ActivityManager am = (ActivityManager) steel.getSystemService(Context.ACTIVITY_SERVICE);
		shadowOf(am).setMemoryInfo(low);
		Host.delayedStart(steel);
		int cleared = EngineWebView.cachesCleared;
		// Moving the clock 100 ms past CHECK_MEM_INTERVAL lets one memory check run; under low
		// memory it clears the caches once, without disk files.
		Host.later(Steel.CHECK_MEM_INTERVAL + 100);
		assertEquals(cleared + 1, EngineWebView.cachesCleared);
		assertFalse(shadowOf(steel.getCurrentWebView()).didClearCacheIncludeDiskFiles());
	}
}
