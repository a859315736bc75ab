/*
 * A Robolectric shadow of WebView that records in plain fields what the browser asks of the
 * engine; tests reach it through of(). Per view it keeps the searched text and match count, the
 * zoom scale, the initial scale, the network flag and the load count. Clear counts and HTTP auth
 * credentials are static, so they are shared by every view and never reset here. Hit-test requests
 * go through answer(), which writes the current hit test's extra into the message and sends it.
 * The nested IconDatabase replaces WebIconDatabase with a do-nothing instance that only counts
 * removeAllIcons.
 */
package com.wellato.steel;

import android.os.Message;
import android.webkit.WebIconDatabase;
import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;
import org.robolectric.util.reflector.Reflector;

/**
 * The web engine's part that Robolectric's WebView leaves out: text search in the page, zoom,
 * and the answers to requestFocusNodeHref and requestImageRef (the URL under the hit test).
 */
@Implements(WebView.class)
public class EngineWebView extends ShadowWebView {

	/**
	 * findAll searches this text; tests assign it directly, and while it is empty every search
	 * finds nothing.
	 */
	String text = "";
	String found;
	int matches;
	float scale = 1f;
	boolean matchesCleared;
	int initialScale;
	/**
	 * These counters are static, so they add up across every view in the JVM.
	 */
	static int cachesCleared, formsCleared, historiesCleared;
	static java.util.Map<String, String[]> credentials = new java.util.HashMap<String, String[]>();
	Boolean networkAvailable;
	int loads;

	@RealObject
	WebView engineView;

	/** the page takes the bounds that its parent lays it out in (Robolectric leaves them empty) */
	@Implementation
	protected boolean setFrame(int left, int top, int right, int bottom) {
		// Calls View.setFrame directly, past any shadow, so the real view stores the bounds its
		// parent gives it.
		return Reflector.reflector(ViewFrame.class, engineView).setFrame(left, top, right, bottom);
	}

	@ForType(android.view.View.class)
	interface ViewFrame {
		@Direct
		boolean setFrame(int left, int top, int right, int bottom);
	}

	static EngineWebView of(WebView web) {
		// Works only when @Config(shadows = EngineWebView.class) is active; otherwise the
		// extracted shadow is of another type and the cast throws.
		return (EngineWebView) Shadow.extract(web);
	}

	@Implementation
	protected void loadUrl(String url) {
		loads++;
		super.loadUrl(url);
	}

	@Implementation
	protected int findAll(String what) {
		found = what;
		matches = 0;
		// Stepping from i + 1 counts overlapping matches; for example, "ab" in "ab cd ab ef ab" is
		// found at 0, 6 and 12, giving 3.
		for (int i = text.indexOf(what); i != -1; i = text.indexOf(what, i + 1)) {
			matches++;
		}
		return matches;
	}

	@Implementation
	protected void findNext(boolean forward) {
	}

	@Implementation
	protected void clearMatches() {
		matchesCleared = true;
	}

	@Implementation
	protected boolean zoomIn() {
		// Each step multiplies or divides by 1.25, so from 1 two zoom-ins give 1.5625 and one
		// zoom-out from there gives back 1.25.
		scale *= 1.25f;
		return true;
	}

	@Implementation
	protected boolean zoomOut() {
		scale /= 1.25f;
		return true;
	}

	@Implementation
	protected float getScale() {
		return scale;
	}

	@Implementation
	protected void setInitialScale(int percent) {
		initialScale = percent;
	}

	@Implementation
	protected void clearCache(boolean includeDiskFiles) {
		super.clearCache(includeDiskFiles);
		cachesCleared++;
	}

	@Implementation
	protected void clearFormData() {
		super.clearFormData();
		formsCleared++;
	}

	@Implementation
	protected void clearHistory() {
		super.clearHistory();
		historiesCleared++;
	}

	@Implementation
	protected void setHttpAuthUsernamePassword(String host, String realm, String user, String pw) {
		// Keyed by host + "/" + realm, so the same host with another realm keeps separate
		// credentials.
		credentials.put(host + "/" + realm, new String[] {user, pw});
	}

	@Implementation
	protected String[] getHttpAuthUsernamePassword(String host, String realm) {
		return credentials.get(host + "/" + realm);
	}

	@Implementation
	protected void setNetworkAvailable(boolean available) {
		networkAvailable = available;
	}

	@Implementation
	protected void requestFocusNodeHref(Message msg) {
		answer(msg);
	}

	@Implementation
	protected void requestImageRef(Message msg) {
		answer(msg);
	}

	private void answer(Message msg) {
		WebView.HitTestResult hit = getHitTestResult();
		// Puts the hit test's extra (the URL) under "url", or null when no hit test is set, then
		// sends the message to its handler.
		msg.getData().putString("url", hit != null ? hit.getExtra() : null);
		msg.sendToTarget();
	}

	/** the engine's icon database */
	@Implements(WebIconDatabase.class)
	public static class IconDatabase {
		static int iconsRemoved;

		@Implementation
		protected static WebIconDatabase getInstance() {
			// Each call returns a new anonymous instance, which is why the removal count is a
			// static field.
			return new WebIconDatabase() {
				@Override
				public void removeAllIcons() {
					iconsRemoved++;
				}

				@Override
				public void open(String path) {
				}

				@Override
				public void close() {
				}

				@Override
				public void requestIconForPageUrl(String url, IconListener listener) {
				}

				@Override
				public void bulkRequestIconForPageUrl(android.content.ContentResolver cr,
						String where, IconListener listener) {
				}

				@Override
				public void retainIconForPageUrl(String url) {
				}

				@Override
				public void releaseIconForPageUrl(String url) {
				}
			};
		}
	}
}
