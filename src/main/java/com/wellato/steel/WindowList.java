/*
 * Keeps windows in creation order, with a pointer to the current one and parent and child links
 * between windows. Each WebWindow owns a main web view and can have one sub web view inside an
 * inflated container. Each of these views is wired to Steel's clients and registered as a Settings
 * observer. removeWindow and dismissSubWindow undo that registration and destroy the views.
 * saveState and restoreState write each window's web view state and parent index into a Bundle.
 * populateSelectorData fills the thumbnail and title that the selector draws.
 */
package com.wellato.steel;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;

import java.util.ArrayList;

/**
 * The browser's windows in order, and which one is current. Every web view made here is joined
 * to Steel and follows the settings.
 */
public class WindowList {

	static final String COUNT_KEY = "windows";
	static final String CURRENT_KEY = "current";
	static final String WINDOW_KEY = "window";
	static final String PARENT_KEY = "parent";
	static final int THUMB_WIDTH = 120;
	static final int THUMB_HEIGHT = 90;

	Steel _main;
	ArrayList<WebWindow> _windows = new ArrayList<WebWindow>();
	/**
	 * This is null after the current window is removed, until setCurrentWindow is called again.
	 */
	WebWindow _current;

	public WindowList(Steel main) {
		_main = main;
	}

	public class WebWindow {
		MWebView _webView;
		Settings.Observer _observer;
		MWebView _subWebView;
		Settings.Observer _subObserver;
		View _subContainer;
		WebWindow _parent;
		ArrayList<WebWindow> _children = new ArrayList<WebWindow>();
		Bitmap _thumbnail;
		String _title;

		WebWindow() {
			_webView = new MWebView(_main);
			_observer = joinWebView(_webView);
		}

		public MWebView getWebView() {
			return _webView;
		}

		public MWebView getSubWebView() {
			return _subWebView;
		}

		public View getSubWebViewContainer() {
			return _subContainer;
		}

		public WebWindow getParent() {
			return _parent;
		}

		public void addChild(WebWindow child) {
			child._parent = this;
			_children.add(child);
		}

		public MWebView getTopWindow() {
			return _subWebView != null ? _subWebView : _webView;
		}

		public Bitmap getThumbnail() {
			return _thumbnail;
		}

		public String getTitle() {
			return _title;
		}
	}

	private Settings.Observer joinWebView(MWebView view) {
		view.setMain(_main);
		view.setWebViewClient(_main.getWebClient());
		view.setWebChromeClient(_main.getWebChromeClient());
		view.setDownloadListener(_main.getDownloadListener());
		Settings settings = Settings.getInstance();
		Settings.Observer observer = settings.addObserver(view.getSettings());
		// Pushes the current settings into the new view at once, rather than waiting for the next
		// change.
		observer.update(settings, null);
		return observer;
	}

	public WebWindow createNewWindow() {
		WebWindow w = new WebWindow();
		_windows.add(w);
		return w;
	}

	public void createSubWindow() {
		// Works on the current window, which must not be null here.
		final WebWindow w = _current;
		View container = _main.getLayoutInflater().inflate(R.layout.subwindow, null);
		w._subWebView = (MWebView) container.findViewById(R.id.webview);
		w._subObserver = joinWebView(w._subWebView);
		w._subContainer = container;
		container.findViewById(R.id.subwindow_close).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Captures w instead of reading _current on click, so the close still targets the
				// window it was made for after the current window changes.
				_main.dismissSubWindow(w);
			}
		});
	}

	public MWebView getCurrentSubWindow() {
		return _current != null ? _current._subWebView : null;
	}

	public void dismissSubWindow(WebWindow w) {
		if (w._subWebView != null) {
			Settings.getInstance().deleteObserver(w._subObserver);
			w._subWebView.destroy();
			w._subWebView = null;
			w._subObserver = null;
			w._subContainer = null;
		}
	}

	public WebWindow getCurrentWindow() {
		return _current;
	}

	public void setCurrentWindow(WebWindow w) {
		_current = w;
	}

	public int getCurrentIndex() {
		return _windows.indexOf(_current);
	}

	public WebWindow getWindow(int ix) {
		return ix >= 0 && ix < _windows.size() ? _windows.get(ix) : null;
	}

	public int getWindowCount() {
		return _windows.size();
	}

	public int getWindowIndex(WebWindow w) {
		return _windows.indexOf(w);
	}

	public void removeWindow(WebWindow w) {
		// Removing an unknown or already removed window does nothing, so the teardown below runs
		// only once per window.
		if (!_windows.remove(w)) {
			return;
		}
		dismissSubWindow(w);
		Settings.getInstance().deleteObserver(w._observer);
		if (w._parent != null) {
			w._parent._children.remove(w);
		}
		// Children stay in the list as windows of their own; only their parent link is cleared.
		for (WebWindow child : w._children) {
			child._parent = null;
		}
		w._webView.destroy();
		if (_current == w) {
			_current = null;
		}
	}

	public MWebView getCurrentWebView() {
		return _current != null ? _current._webView : null;
	}

	public WebWindow getWindowFromView(MWebView view) {
		for (WebWindow w : _windows) {
			if (w._webView == view) {
				return w;
			}
		}
		return null;
	}

	public void saveState(Bundle state) {
		state.putInt(COUNT_KEY, _windows.size());
		// indexOf gives -1 when there is no current window.
		state.putInt(CURRENT_KEY, getCurrentIndex());
		for (int i = 0; i < _windows.size(); i++) {
			WebWindow w = _windows.get(i);
			Bundle b = new Bundle();
			w._webView.saveState(b);
			// -1 marks a window with no parent, or one whose parent is no longer in the list.
			b.putInt(PARENT_KEY, _windows.indexOf(w._parent));
			state.putBundle(WINDOW_KEY + i, b);
		}
	}

	public boolean restoreState(Bundle state) {
		int n = state != null ? state.getInt(COUNT_KEY, 0) : 0;
		if (n == 0) {
			return false;
		}
		// All windows are created in a first pass, so the parent indexes read in the second pass
		// can point to any window, earlier or later.
		for (int i = 0; i < n; i++) {
			createNewWindow()._webView.restoreState(state.getBundle(WINDOW_KEY + i));
		}
		for (int i = 0; i < n; i++) {
			// getWindow returns null for -1 or an out-of-range index, which leaves that window
			// without a parent.
			WebWindow parent = getWindow(state.getBundle(WINDOW_KEY + i).getInt(PARENT_KEY, -1));
			if (parent != null) {
				parent.addChild(_windows.get(i));
			}
		}
		WebWindow current = getWindow(state.getInt(CURRENT_KEY, 0));
		// A saved -1 or a bad index falls back to the first window. Because n is above 0 here, a
		// restore that returns true always leaves a current window.
		setCurrentWindow(current != null ? current : _windows.get(0));
		return true;
	}

	public void populateSelectorData(WebWindow w) {
		MWebView view = w._webView;
		Bitmap thumb = Bitmap.createBitmap(THUMB_WIDTH, THUMB_HEIGHT, Bitmap.Config.RGB_565);
		Canvas canvas = new Canvas(thumb);
		canvas.drawColor(Color.WHITE);
		// A view that has not been laid out yet has width 0, and the thumbnail then stays plain
		// white.
		if (view.getWidth() > 0) {
			// Scales the page down to the thumbnail width. For example, a 480-pixel-wide view
			// gives 0.25. Translating by the scroll offset then draws the part the user sees, not
			// the top of the page.
			float scale = (float) THUMB_WIDTH / view.getWidth();
			canvas.scale(scale, scale);
			canvas.translate(-view.getScrollX(), -view.getScrollY());
			view.draw(canvas);
		}
		w._thumbnail = thumb;
		// Falls back to the URL when there is no title. Both can be null, and then DummyWebView
		// skips the title strip.
		w._title = view.getTitle() != null ? view.getTitle() : view.getUrl();
	}

	public void wipeSelectorData() {
		for (WebWindow w : _windows) {
			w._thumbnail = null;
			w._title = null;
		}
	}

	public void destroy() {
		while (!_windows.isEmpty()) {
			// Always takes the last window, so each removeWindow call finds it in the list and the
			// loop ends when the list is empty.
			removeWindow(_windows.get(_windows.size() - 1));
		}
	}
}
