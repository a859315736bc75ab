/*
 * Runs the browser's main activity. It builds the screen and keeps a list of web windows, showing
 * one at a time in the web host layout, and routes page, key, touch and menu events to them. Work
 * that must run on the UI thread, such as opening or closing windows a page asks for and the
 * periodic memory check, is posted to msgHandler with a message code and done there. attachWindow
 * and dismissWindow are the only places that move web views in and out of _flipper, and they keep
 * _webView and subWebView pointing at the shown window; most actions go through getCurrentWebView,
 * which prefers an open sub window. Small overlay dialogs are stacked in one layout on top of the
 * main view, and the Back key closes overlays in a fixed order before it navigates back.
 */
package com.wellato.steel;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.SearchManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.provider.Browser;
import android.text.ClipboardManager;
import android.util.Log;
import android.util.Patterns;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.webkit.CacheManager;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.HttpAuthHandler;
import android.webkit.JavascriptInterface;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.URLUtil;
import android.webkit.WebChromeClient;
import android.webkit.WebIconDatabase;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebView.HitTestResult;
import android.webkit.WebViewClient;
import android.webkit.WebViewDatabase;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.wellato.pie.PieMenu;
import com.wellato.steel.WindowList.WebWindow;
import com.wellato.steel.utils.JSUtil;
import com.wellato.widget.MenuAdapter;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Steel extends IMMApp implements KeyHandler.OnKeyHandler, PieMenu.MenuBuilder {
	
	static final String TAG = "steel";
	
	/**
	 * Receives raw key downs and ups from onKeyDown and onKeyUp and calls back onKeyHandle with a
	 * stage and duration, which is how a long-held Back is told apart from a short press.
	 */
	private KeyHandler _keyHandler = new KeyHandler(this);

	/**
	 * True while the bookmarks view has replaced the main view as content; the Back key handling
	 * checks it.
	 */
	private boolean bookmarksShowing = false;
	private Bookmarks _bookmarks;
	private Settings _prefs;

	private FileManager _files;

	/**
	 * Created anew on every onResume and released in onPause, so it is null until the first
	 * resume.
	 */
	PowerManager.WakeLock _screenLock;
		

	Bundle myState = null;

	/**
	 * Set by onPageStarted and cleared by onPageFinished or by an explicit stop; it decides
	 * whether the stop/reload button stops or reloads.
	 */
	private boolean isLoading = false;

	/**
	 * Main web view of the current window; only attachWindow reassigns it, and a sub window's view
	 * is never stored here.
	 */
	private MWebView _webView;
	

	private boolean settingsShowing = false;
	private boolean _findShowing = false;
	private boolean hasAKeyboard = false;

	private Downloads _downloads;

	private IntentFilter _networkStateChangedFilter;

	private BroadcastReceiver _networkStateIntentReceiver;

	private Controls _controls;

	private Skins _skins;
	/**
	 * Handler delays are in milliseconds, so the memory check repeats every 180000 ms, that is
	 * every three minutes.
	 */
	static final int CHECK_MEM_INTERVAL = 180000;	
	
	/**
	 * Any navigation whose URL contains this text is intercepted by shouldOverrideUrlLoading and
	 * offered as view-or-play instead of being loaded directly.
	 */
	public static final String YOUTUBE_LINK = ".youtube.com/watch?";

	private URLInput _urlInput;

	private Find _find;

	WebSettings _settings;

	/**
	 * Host layout for the web views: the current window's main view sits at child index 0, and an
	 * open sub window's container is appended after it.
	 */
	private LinearLayout _flipper;

	static final String URL_KEY = "URL";

	/**
	 * Every quick search template holds this marker, which URLUtil.composeSearchUrl replaces with
	 * the encoded query.
	 */
	private static final String QUERY_PLACE_HOLDER = "%s";

	static final String QuickSearch_B = "http://www.bing.com/search?q=%s";

	static final String QuickSearch_D = "http://dictionary.reference.com/search?q=%s";

	static final String QuickSearch_G = "http://www.google.com/m?client=ms-unknown&source=android-chrome&q=%s";

	static final String QuickSearch_L = "http://www.google.com/m/search?site=local&q=%s&near=mountain+view";

	static final String QuickSearch_W = "http://en.wikipedia.org/w/index.php?search=%s&go=Go";

	/**
	 * Broadcast action for the launcher; createShortcut sends it with the extras built by
	 * createShortcutIntent.
	 */
	private static final String INSTALL_SHORTCUT = "com.android.launcher.action.INSTALL_SHORTCUT";

	private ViewGroup _mainView;

	/**
	 * Points to this activity so anonymous inner classes can reach its fields and pass it as a
	 * Context.
	 */
	private Steel _main;

	private History _history;
	
	static final String SCREENSHOT_FILE = "sshot.pct";

	/**
	 * Adapter behind _linkMenu; it is cleared and refilled with the link or image actions each
	 * time the pie menu is built for a hit on the page.
	 */
	private MenuAdapter _linkAdapter;

	private Menu _linkMenu;

	// create window
	private static final int NEW_WIN_CLIENT = 100;

	// close current
	private static final int CLOSE_WIN_CLIENT = 101;
	
	// go back to window in background
	private static final int SHOW_WIN_BACK = 102;
	
	// open link in new window
	private static final int MSG_LINK = 201;
	
	// save link
	private static final int MSG_SAVE = 202;
	
	// share link
	private static final int MSG_SHARE = 203;
	
	// copy link
	private static final int MSG_COPY = 204;
	
	// request menu starting with link url
	private static final int MSG_MENU = 205;
	
	
	// remove webview
	private static final int MSG_REMOVE_VIEW = 501;
	
	// delete window
	private static final int MSG_DELETE_WINDOW = 502;
	
	// check memory
	private static final int MSG_MEM = 701;
	
	
	/**
	 * Extra passed to the downloads activity so it can follow this activity's full screen setting.
	 */
	static final String EXTRA_FULLSCREEN = "fs";

	
	/**
	 * Case-insensitive; group 1 is the scheme with its "://" or ":" and group 2 is the remainder,
	 * so smartUrlFilter can lowercase only the scheme.
	 */
	static final Pattern ACCEPTED_URI_SCHEMA = Pattern.compile(
            "(?i)((?:http|https|file):\\/\\/|(?:data|about|content|javascript):)(.*)");
	
	/**
	 * Created on the UI thread, so every message is handled on the UI thread, even one sent from
	 * the delayed start thread or a web view callback; msg.what selects the action.
	 */
	private Handler msgHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case NEW_WIN_CLIENT:
				doOpenWindowFromClient((Message) msg.obj);
				break;

			case CLOSE_WIN_CLIENT:
				doCloseWindowFromClient(msg.arg1, msg.arg2);
				break;

			case SHOW_WIN_BACK:
				doShowWindowFromBackground((WebWindow) msg.obj);
				break;

			case MSG_LINK:
				// For the link actions the web view answers requestFocusNodeHref or
				// requestImageRef by filling the message data with a "url" entry; a null entry
				// means nothing was under focus, and the message is ignored.
				Bundle linkdata = msg.getData();
				String linkurl = linkdata.getString("url");
				if (linkurl != null) {
					openWindowFromLongPress(linkurl);
				}
				break;

			case MSG_COPY:
				Bundle copydata = msg.getData();
				String copyurl = copydata.getString("url");
				if (copyurl != null) {
					final android.text.ClipboardManager cm = 
						(android.text.ClipboardManager)
							getSystemService(Context.CLIPBOARD_SERVICE);
					if (cm != null) {
						cm.setText(copyurl);
					}
				}
				break;

			case MSG_SHARE:
				Bundle sharedata = msg.getData();
				String shareurl = sharedata.getString("url");
				if (shareurl != null) {
					Browser.sendString(_main, shareurl);
				}
				break;

			case MSG_SAVE:
				Bundle savedata = msg.getData();
				String saveurl = savedata.getString("url");
				if (saveurl != null) {
					// Starts a download with an empty user agent and content disposition, no MIME
					// type and a zero length, since only the address is known.
					_downloads.onDownloadStart(saveurl, "", null, "", 0L);
				}
				break;

			case MSG_MENU:
				// Second answer to a pie request on an unknown hit: onRequestPieMenu already
				// showed a zoom-only menu, and this rebuilds it with the link actions once the
				// focused link's address has arrived.
				Bundle bdata = msg.getData();
				String url = bdata.getString("url");
				
				_pie.clearItems();
				
				if (url != null) {
					_linkAdapter.clear();
					_linkMenu.setTitle("Link Options:");
					_linkAdapter.add("Copy", copyAction);
					_linkAdapter.add("Share", shareAction);
					_pie.addItem(R.drawable.pie_zoomin, zoomInAction, 
							true);
					_pie.setCenterHandler(openAction);
					_pie.addItem("Link..", showLinkMenuAction);
					_pie.addItem(R.drawable.pie_zoomout,
							zoomOutAction, true);
				} else {
					_pie.addItem(R.drawable.pie_zoomin, zoomInAction, 
							true);
					_pie.addItem(R.drawable.pie_zoomout,
							zoomOutAction, true);
					_pie.setCenterHandler(null);
				}
				
				_pie.show();
				
				break;


			case MSG_REMOVE_VIEW: {
				_flipper.removeView((WebView) msg.obj);
				break;
			}
			case MSG_DELETE_WINDOW: {
				_windows.removeWindow((WebWindow) msg.obj);
				break;
			}
			// Re-posts itself after each run, so the single MSG_MEM sent at startup keeps the
			// check running for the activity's lifetime.
			case MSG_MEM:
				checkMemory();
				sendMessageDelayed(obtainMessage(MSG_MEM), CHECK_MEM_INTERVAL);
				break;
			

			}
		}
	};


	/**
	 * Owns every WebWindow and tracks the current one; the window indexes used throughout this
	 * class are positions in this list.
	 */
	private WindowList _windows;

	private PluginHandler _plugins;

	/**
	 * Non-null only while the window selector view is added to the main view; removeWindowSelector
	 * sets it back to null.
	 */
	WindowSelector mWindowSelector;

	WindowListener mWindowListener;
	
	/**
	 * Windows queued here are removed from the window list the next time dismissWindow runs; the
	 * list is synchronized so it can be touched from more than one thread.
	 */
	List<WebWindow> removeQueue = Collections.synchronizedList(new ArrayList<WebWindow>());

	/**
	 * Shared fill-parent parameters for the web views and the selector view.
	 */
	ViewGroup.LayoutParams FULL_SCREEN_PARAMS = new ViewGroup.LayoutParams(
			ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);

	/**
	 * Web view of the current window's sub window while one is attached, else null;
	 * getCurrentWebView prefers it over _webView.
	 */
	private MWebView subWebView = null;

	@Override
	public void onCreate(Bundle state) {
		super.onCreate(state);
		// showTime logs the milliseconds elapsed since t1 after each setup step.
		long t1 = System.currentTimeMillis();
		_main = this;
		_windows = new WindowList(this);
		
		showTime("window list", t1);
		_files = new FileManager(this, Constants.STEEL_DIR);
		showTime("files", t1);
		_skins = new Skins(this);
		CookieSyncManager.createInstance(this);
		_history = new History(_main);
		showTime("history", t1);
		_downloads = new Downloads(this);
		showTime("dloads", t1);
		_bookmarks = new Bookmarks(this);
		showTime("bookmarks", t1);
		_prefs = new Settings(this);
		showTime("prefs", t1);
		// createUI must run before setContentView because it calls requestWindowFeature, which the
		// platform only accepts before content is set.
		createUI();
		showTime("ui", t1);
		setContentView(_mainView);
		onRestoreInstanceState(state);
		showTime("restore", t1);
		@SuppressWarnings("unused")
		String loc = _prefs.getHomePage();
		// restoreState returns false when there is no saved window state, as on a fresh launch;
		// then one new window is created and loaded from the intent or the start page.
		if (!_windows.restoreState(state)) {
			Intent intent = getIntent();
			@SuppressWarnings("unused")
			Bundle extras = intent.getExtras();
			WebWindow w = _windows.createNewWindow();
			_windows.setCurrentWindow(w);
			// attachWindow sets _webView, so the initial scale below applies to this new window's
			// view.
			attachWindow(w);
			
			_webView = w.getWebView();
			_webView.setInitialScale(_prefs.getInitialScale());
			
			// An address carried by the launch intent wins over the start page; an empty string
			// counts as no address.
			String url = getUrlFromIntent(intent);
			if (url != null && url.length() != 0) {
				loadURL(url);
			} else {
				url = getStartURL();
				if (url != null) {
					loadURL(url);
				}
			}
		} else {
			// In this branch _webView is set only by this attachWindow call, which the plugin
			// setting below relies on.
			attachWindow(_windows.getCurrentWindow());
		}
		showTime("init load", t1);
		_plugins = new PluginHandler(this);
		_controls.hideControls();
		
		_webView.getSettings().setPluginsEnabled(true);

		showTime("end", t1);
		
		// The memory check, cookie cleanup, network receiver and settings save run on a separate
		// thread so they don't hold up the first screen; the MSG_MEM work itself still runs on the
		// UI thread through msgHandler.
		Thread delayedStart = new Thread(new Runnable() {
			public void run() {
				msgHandler.sendMessageDelayed(msgHandler.obtainMessage(MSG_MEM),
						CHECK_MEM_INTERVAL);
				
				CookieManager cm = CookieManager.getInstance();
				cm.removeExpiredCookie();
				
				_networkStateChangedFilter = new IntentFilter();
				_networkStateChangedFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
				_networkStateIntentReceiver = new BroadcastReceiver()
				{
					@Override
		        	public void onReceive(Context context, Intent intent)
					{
						if (intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION))
						{
							// EXTRA_NO_CONNECTIVITY is true only when connectivity is fully lost;
							// with the false default the current web view is told the network is
							// available.
							boolean down = intent.getBooleanExtra(
					        		ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);
							getCurrentWebView().setNetworkAvailable(!down);
						}
					}
				};
				registerReceiver(_networkStateIntentReceiver, _networkStateChangedFilter);
				_prefs.save();
			}
		});
		// A daemon thread never keeps the process alive on its own.
		delayedStart.setDaemon(true);
		delayedStart.start();		
	}

	private void showTime(String s, long start) {
		Log.i(TAG, "time " + s + ": " + (System.currentTimeMillis() - start));
	}
	

	@Override
	public void onActivityResult(int reqcode, int rescode, Intent i) {
		Log.i(TAG, "got result");
		if (i != null) {
			Log.i(TAG, "data: " + i.getStringExtra("bookmark"));
		}
	}

	/**
	 * START_HOME gives the home page setting and START_LAST the last address in history; any other
	 * mode, START_EMPTY included, gives null, so nothing is loaded.
	 */
	public String getStartURL() {
		String url = null;
		if (_startPageMode.equals(START_HOME)) {
			url = _prefs.getHomePage();
		} else if (_startPageMode.equals(START_LAST)) {
			url = _history.getLastURL();
		} else {
			url = null;
		}
		return url;
	}

	/**
	 * Only VIEW, SEARCH and WEB_SEARCH intents yield an address; any other action or a null intent
	 * returns null.
	 */
	private String getUrlFromIntent(Intent intent) {
		String url = null;
		if (intent != null) {
			String action = intent.getAction();
			if (Intent.ACTION_VIEW.equals(action)) {
				url = smartUrlFilter(intent.getData());
				// A content address gets "?" plus the MIME type the resolver reports, so a content
				// URI of type text/html ends in "?text/html".
				if (url!= null && url.startsWith("content:")) {
					String mimeType = intent.resolveType(getContentResolver());
					if (mimeType != null) {
						url +=  "?" + mimeType;
					}
				}
			} else if (Intent.ACTION_SEARCH.equals(action)
					|| Intent.ACTION_WEB_SEARCH.equals(action)) {
				// The search query is first completed by fixUrl and then passed through
				// smartUrlFilter, so a query that is really an address loads as one and anything
				// else becomes a search.
				url = intent.getStringExtra(SearchManager.QUERY);
				url = fixUrl(url);
				url = smartUrlFilter(url);
			}
		}
		return url;
	}
	

	/**
	 * Null-safe wrapper: a null Uri gives null instead of reaching the string version.
	 */
	private String smartUrlFilter(Uri inUri) {
		String retVal = null;
		if (inUri != null) {
			retVal = smartUrlFilter(inUri.toString()); 
		}
		return retVal;
	}
	
	String smartUrlFilter(String inUrl) {
		boolean hasSpace = inUrl.indexOf(' ') != -1;

		if (!hasSpace) {
			Matcher matcher = ACCEPTED_URI_SCHEMA.matcher(inUrl);
			if (matcher.matches()) {
				// force scheme to lowercase
				String scheme = matcher.group(1);
				String lcScheme = scheme.toLowerCase();
				if (!lcScheme.equals(scheme)) {
					inUrl = lcScheme + matcher.group(2);
				}
				return inUrl;
			}
		}
		// The shortcut needs at least one character after the space: "g " has length 2, so it
		// skips the shortcuts and is searched as literal text. "x cats", with an unknown letter,
		// also falls through to the general search.
		if (hasSpace) {
			// a single letter followed by a space selects a quick search
			if (inUrl.length() > 2 && inUrl.charAt(1) == ' ') {
				char char0 = inUrl.charAt(0);
				if (char0 == 'g') {
					// Google
					return composeSearchUrl(inUrl.substring(2));
				} else if (char0 == 'w') {
					// Wikipedia
					return URLUtil.composeSearchUrl(inUrl.substring(2),
							QuickSearch_W, QUERY_PLACE_HOLDER);
				} else if (char0 == 'd') {
					// Dictionary.com
					return URLUtil.composeSearchUrl(inUrl.substring(2),
							QuickSearch_D, QUERY_PLACE_HOLDER);
				} else if (char0 == 'l') {
					return URLUtil.composeSearchUrl(inUrl.substring(2),
							QuickSearch_L, QUERY_PLACE_HOLDER);
				} else if (char0 == 'b') {
					return URLUtil.composeSearchUrl(inUrl.substring(2),
							QuickSearch_B, QUERY_PLACE_HOLDER);
				}
			}
		} else {
			// no space
			if (Patterns.WEB_URL.matcher(inUrl).matches()) {
				return URLUtil.guessUrl(inUrl);
			}
		}
		// Reached by text with a space that picked no shortcut, and by text without a space that
		// is neither an accepted scheme nor a web address.
		return composeSearchUrl(inUrl);
	}

	/**
	 * Fills QuickSearch_G by replacing QUERY_PLACE_HOLDER with the encoded search text.
	 */
	static String composeSearchUrl(String search) {
		return URLUtil.composeSearchUrl(search, QuickSearch_G,
				QUERY_PLACE_HOLDER);
	}

	private String fixUrl(String inUrl) {
		if (inUrl.startsWith("http://") || inUrl.startsWith("https://"))
			return inUrl;
		if (inUrl.startsWith("http:") || 
			inUrl.startsWith("https:")) {
			if (inUrl.startsWith("http:/") || 
				inUrl.startsWith("https:/")){
				inUrl = inUrl.replaceFirst("/", "//");
			} else {
				inUrl = inUrl.replaceFirst(":", "://");
			}
		}
		return inUrl;
	}

	/**
	 * Handles an intent sent to the already running activity; does nothing before the first window
	 * exists.
	 */
	@Override
	public void onNewIntent(Intent intent) {
		if (_webView != null) {
			String action = intent.getAction();
			int flags = intent.getFlags();
			// A plain launch or a relaunch from the recent list must not replace the page that is
			// already shown.
			if (Intent.ACTION_MAIN.equals(action) ||
					(flags & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) != 0) {
				return;
			}
			if (Intent.ACTION_VIEW.equals(action) || 
					Intent.ACTION_SEARCH.equals(action) ||
					Intent.ACTION_WEB_SEARCH.equals(action)) {
				// these may or may not be found in the intent 
				String url = getUrlFromIntent(intent);
				if (url == null || url.length() == 0) {
					url = getStartURL();
				}
				if (url == null) {
					// no address and an empty start page: nothing to load
					return;
				}
				if (Intent.ACTION_VIEW.equals(action)) {
					// A VIEW intent that brought the activity to the front opens in a new window
					// when the limit allows. Any other VIEW or search intent replaces the page in
					// the current window after its sub window is closed.
					if ((flags & Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT) != 0) {
						openWindowFromIntent(url);
					} else {
						WebWindow win = _windows.getCurrentWindow();
						dismissSubWindow(win);
						loadURL(url);
					}
				} else {
					WebWindow win = _windows.getCurrentWindow();
					dismissSubWindow(win);
					loadURL(url);
				}
			}
		}
	}

	public View getMainView() {
		return _mainView;
	}

	public FileManager getFileManager() {
		return _files;
	}

	public History getHistory() {
		return _history;
	}

	public Downloads getDownloadListener() {
		return _downloads;
	}

	public WebViewClient getWebClient() {
		return mClient;
	}

	public WebChromeClient getWebChromeClient() {
		return mChromeClient;
	}
	
	/**
	 * Shared by every window's web view and handed out by getWebClient; its callbacks update the
	 * controls and the isLoading flag used by stop, back and forward.
	 */
	private WebViewClient mClient = new WebViewClient() {
		public static final String MAIL_SCHEME = "mailto:";

		@Override
		public void onLoadResource(WebView v, String u) {
			super.onLoadResource(v, u);
		}

		@Override
		public void onPageStarted(WebView v, String u, android.graphics.Bitmap bm) {
			// before 4.2 a page's script reaches every public method of the object, getClass too
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
				// Registered on the current web view, which may be a sub window rather than v, and
				// again on every page start; pages reach it as the global jslog.
				getCurrentWebView().addJavascriptInterface(new JSLogger(), "jslog");
			}
			_controls.startedLoading(u);
			_main.isLoading = true;
		}

		@Override
		public void onPageFinished(WebView v, String u) {
			_main.isLoading = false;
			_controls.finishedLoading(_webView.getTitle(), u);
			// Runs after the controls are updated, so the color script loads into the finished
			// page.
			insertScript(u);
		}
		

		// Returning true stops the web view from loading url itself. Links matching YOUTUBE_LINK
		// go to the view-or-play dialog, other addresses starting with http or data load in the
		// view, and any other scheme is handed to an app that can view it.
		@Override
		public boolean shouldOverrideUrlLoading(WebView v, String url) {
			boolean handled = false;
			if (url.indexOf(YOUTUBE_LINK) != -1) {
				handleYoutubeLink(url);
				handled = true;
			} else if (url.startsWith("http") || url.startsWith("data")) {
				handled = false;
			} else {
				if (url.startsWith(MAIL_SCHEME)) {
					// A mailto address loses everything from the first '?', so a query such as
					// ?subject=... is dropped before the intent is built.
					int ix = url.indexOf('?');
					if (ix > -1) {
						url = url.substring(0, ix);
					}
				}
				Uri uri = Uri.parse(url);
				Intent intent = new Intent(Intent.ACTION_VIEW, uri);
				intent.addCategory(Intent.CATEGORY_BROWSABLE);
				try {
					// startActivityIfNeeded returns false when this activity itself is the best
					// match; the url then stays unhandled and the web view loads it.
					if (startActivityIfNeeded(intent, -1)) {
						handled = true;
					}
				} catch (ActivityNotFoundException ex) {
					// ignore the error. If no application can handle the URL,
					// eg about:blank, assume the browser can handle it.
				}
			}
			return handled;
		}
		
		@Override
		public void onReceivedHttpAuthRequest(WebView view,
				HttpAuthHandler handler, String host, String realm) {
			String username = null;
			String password = null;
			boolean reuseHttpAuthUsernamePassword = handler
					.useHttpAuthUsernamePassword();
			// Stored credentials are reused only when the handler allows it and the store returns
			// exactly a user name and a password; otherwise AuthHandler asks the user.
			if (reuseHttpAuthUsernamePassword) {
				String[] credentials = view.getHttpAuthUsernamePassword(host, realm);
				if (credentials != null && credentials.length == 2) {
					username = credentials[0];
					password = credentials[1];
				}
			}
			if (username != null && password != null) {
				handler.proceed(username, password);
			} else {
				new AuthHandler(_main, handler, host, realm);
			}
		}
		
		// Only pages loaded while _colorFlag is set get the color script; a failure to load it is
		// printed and the page is left as it is.
		private void insertScript(String url) {
			if (_colorFlag) {
				try {
					String colorscript = JSUtil.getRawString(getResources(), R.raw.colors);
					colorscript = prepareScript(colorscript);
					_webView.loadUrl(colorscript);
				} catch (Exception e1) {
					e1.printStackTrace();
				}
			}
		}
		

		// Wraps the script, with the raw json2 library placed before it, in a javascript: URL that
		// calls an anonymous function, so loadUrl runs it inside the current page; if the library
		// cannot be read, only the script itself is wrapped.
		private String prepareScript(String script) {
			String jsonlib = "";
			try {
				jsonlib = JSUtil.getRawString(getResources(), R.raw.json2);
			} catch (Exception e) {
				Log.e(TAG, "Problem loading raw json library",e);
			}
			return String.format("javascript:(function() { %s %s })();", jsonlib, script);
		}		
		
	};
	


	/**
	 * Shared chrome client: decides whether pages may open windows, shows script dialogs and feeds
	 * progress and titles to the controls.
	 */
	private WebChromeClient mChromeClient = new WebChromeClient() {

		// A dialog request becomes a sub window shown over the current window, and its web view
		// goes back through the transport before resultMsg is sent; a normal request becomes a new
		// top-level window through the message handler.
		private void createWindow(final boolean dialog, final Message resultMsg) {
			if (dialog) {
				_windows.createSubWindow();
				final WebWindow t = _windows.getCurrentWindow();
				attachSubWindow(t);
				final WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
				transport.setWebView(t.getSubWebView());
				resultMsg.sendToTarget();
			} else {
				Steel.this.openWindowFromClient(resultMsg);
			}
		}
		
		// Refuses when a dialog is asked for while a sub window is already open, or when the
		// window count has reached ImageAdapter.MAX_WINDOWS. A request from a user gesture is
		// granted at once; any other request waits for the Allow or Block button.
		@Override
		public boolean onCreateWindow(WebView view, final boolean dialog,
				boolean userGesture, final Message resultMsg) {
			boolean res = false;
			if (dialog && _windows.getCurrentSubWindow() != null) {
				new AlertDialog.Builder(Steel.this)
						.setTitle("Too many windows!")
						.setIcon(android.R.drawable.ic_dialog_alert)
						.setMessage("Too many windows open.")
						.setPositiveButton("OK", null)
						.show();
				res = false;
			} else if (_windows.getWindowCount() >= ImageAdapter.MAX_WINDOWS) {
				new AlertDialog.Builder(Steel.this)
						.setTitle("Too many windows!")
						.setIcon(android.R.drawable.ic_dialog_alert)
						.setMessage("Too many windows open.")
						.setPositiveButton("OK", null)
						.show();
				res = false;
			} else if (userGesture) {
				createWindow(dialog, resultMsg);
				res = true;
			} else {
				final DialogInterface.OnClickListener allowListener = new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface d, int which) {
						createWindow(dialog, resultMsg);
					}
				};
				// Block sends resultMsg without setting a web view in its transport, so no window
				// is created.
				DialogInterface.OnClickListener blockListener = new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface d, int which) {
						resultMsg.sendToTarget();
					}
				};
				AlertDialog d = new AlertDialog.Builder(Steel.this)
						.setTitle("Attention")
						.setIcon(android.R.drawable.ic_dialog_alert)
						.setMessage("The page is trying to open a window.")
						.setNegativeButton("Allow", allowListener)
						.setPositiveButton("Block", blockListener)
						.setCancelable(false)
						.create();
				// The dialog cannot be cancelled, so one of its two buttons always answers
				// resultMsg.
				d.show();
				res = true;
			}
			return res;
		}
		
		@Override
		public void onCloseWindow(WebView window) {
			// Only a window with a parent is closed; the close and the focus change go through the
			// handler with the current and parent indexes.
			int currentIndex = _windows.getCurrentIndex();
			WebWindow parent = _windows.getCurrentWindow().getParent();
			if (parent != null) {
				int windex = _windows.getWindowIndex(parent);
				closeWindowFromClient(currentIndex, windex);
			}
		}

		@Override
		public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
			// Each script dialog is shown by a JSDialog that answers result; returning true keeps
			// the web view from showing its own dialog.
			new JSDialog(_main, "Javascript Alert", message, result);
			return true;
		}
		
		@Override
		public boolean onJsConfirm(WebView view, String url, String message, JsResult result) {
			new JSDialog(_main, "Javascript Confirm", message, result);
			return true;
		}
		
		@Override
		public boolean onJsPrompt(WebView view, String url, String message,
				String defaultValue, JsPromptResult result) {
			new JSDialog(_main, "Javascript Alert", message, defaultValue, result);
			return true;

		}

		@Override
		public boolean onJsBeforeUnload(WebView view, String url, String message, JsResult result) {
			new JSDialog(_main, "Javascript Confirm", message, result);
			return true;
		}

		@Override
		public void onProgressChanged(WebView web, int pro) {
			_controls.setProgress(pro);
		}

		@Override
		public void onReceivedTitle(WebView view, String title) {
			_controls.setTitle(title);
		}


	};


	public boolean hasContent() {
		// Looks only at the current main web view and ignores any sub window.
		String url = _webView.getUrl();
		return url != null;
	}
	

	/**
	 * Base gesture listener whose empty onLongPress leaves long presses to the web view.
	 */
	class LongClickListener extends GestureDetector.SimpleOnGestureListener {

		@Override
		public void onLongPress(MotionEvent e) {
			// we don't want to consume long click events
		}

	}

	/**
	 * Horizontal fling speed, in pixels per second as the gesture detector reports it, beyond
	 * which a fling switches windows instead of scrolling.
	 */
	private static final int FLING_WINDOW_THRESHOLD = 1500;
	

	
	
	private View.OnTouchListener mTouchHandler = new View.OnTouchListener() {
		double eps = 0.26;
		double pi4 = 0.78;
		
		
		// a fast horizontal fling switches to the neighbouring window
		GestureDetector gdet = new GestureDetector(new LongClickListener() {
			// A leftward swipe faster than the threshold (vx below -1500) shows the next window in
			// the list, and a rightward one faster than 1500 shows the previous one. At either end
			// of the list, or below the threshold, the fling scrolls the page and the event is not
			// consumed.
			@Override
			public boolean onFling(MotionEvent evt1, MotionEvent evt2,
								   float vx, float vy) {
				if (vx < -FLING_WINDOW_THRESHOLD) {
					int ix = _windows.getCurrentIndex();
					if (ix < _windows.getWindowCount() - 1) {
						WebWindow nwin = _windows.getWindow(ix + 1);
						_windows.setCurrentWindow(nwin);
						attachWindow(nwin, true, false);
						return true;
					}
				} else if (vx > FLING_WINDOW_THRESHOLD) {
					int ix = _windows.getCurrentIndex();
					if (ix > 0) {
						WebWindow nwin = _windows.getWindow(ix - 1);
						_windows.setCurrentWindow(nwin);
						attachWindow(nwin, true, true);
						return true;
					}
				}
				getCurrentWebView().flingScroll((int) vx, (int) vy);
				return false;
			}
		});
		
		
		{ gdet.setIsLongpressEnabled(true); }
		
		
		// Installed on each attached web view by attachWindow and attachSubWindow.
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			return gdet.onTouchEvent(event);
		}

	};



	/**
	 * Added to the current web view while a dialog is shown: the first touch down on the page
	 * closes the top dialog, and every event is consumed so the page itself doesn't react.
	 */
	private View.OnTouchListener _cancelTouchHandler = new View.OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent evt) {
			if (evt.getAction() == MotionEvent.ACTION_DOWN) {
				hideDialog();
			}
			return true;
		}
	};

	/**
	 * Applied to the window by setFullScreen and passed on to the downloads activity.
	 */
	boolean _fullScreen = false;

	/**
	 * When set, onDestroy clears the current window's cache before shutting down.
	 */
	boolean _clearCache = false;

	static final String URL_FILE = "last";

	/**
	 * The START_ values are compared by getStartURL to choose what a new window loads first.
	 */
	static final String START_LAST = "Last page";

	static final String START_HOME = "Home page";

	static final String START_EMPTY = "Empty page";

	private RelativeLayout _dialog;

	private Menu _menu;

	/**
	 * True from a Menu key down until its release; any key pressed meanwhile sets _shortCut, and
	 * dispatchKeyEvent then skips showing the menu on release.
	 */
	private boolean _menuDown;

	private boolean _shortCut;
	
	static final int RES_EDITBM = 101;


	/**
	 * True while _dialog is attached to the main view, that is while _dialog has at least one
	 * child.
	 */
	boolean hasDialog = false;

	/**
	 * Every client view shown by showDialog, in showing order; hideDialog removes it again.
	 */
	ArrayList<View> _dialogs = new ArrayList<View>();
	
	
	/**
	 * when text inputs from the ui are focused they should be selected for
	 * easy replacement
	 */
	View.OnFocusChangeListener dialogFocusHandler = new View.OnFocusChangeListener() {

		@Override
		public void onFocusChange(View v, boolean hasFocus) {
			if (hasFocus) {
				if (v instanceof EditText) {
					EditText et = (EditText) v;
					et.selectAll();
				}
			}
		}
	};


	/**
	 * The same button stops a page that is loading or reloads a finished one.
	 */
	private View.OnClickListener reloadAction = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			stopOrReload();
		}

	};

	/**
	 * Does nothing while no home page bookmark is set.
	 */
	private View.OnClickListener homeAction = new View.OnClickListener() {

		public void onClick(View v) {
			if (_bookmarks.getHomepage() != null) {
				loadURL(_bookmarks.getHomepage().getURL());
			}
		}

	};

	/**
	 * The focused link's address arrives later as a MSG_LINK message, which opens it in a new
	 * window.
	 */
	private View.OnClickListener openAction = new View.OnClickListener() {

		public void onClick(View v) {
			getCurrentWebView().requestFocusNodeHref(Message.obtain(msgHandler,
					MSG_LINK));
		}

	};

	/**
	 * Asks for the image under focus; msgHandler receives its address as MSG_SAVE and starts a
	 * download.
	 */
	private View.OnClickListener saveAction = new View.OnClickListener() {

		public void onClick(View v) {
			getCurrentWebView().requestImageRef(Message.obtain(msgHandler,
					MSG_SAVE));
		}

	};

	private View.OnClickListener youtubeAction = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			String nurl = convertForYoutubeDownload(getPageURL());
			if (nurl != null) {
				openWindowFromLongPress(nurl);
			}
		}
	};

	/**
	 * The zoom actions record the resulting scale in _scale, so getCurrentScale reports what the
	 * page now shows.
	 */
	private View.OnClickListener zoomInAction = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			getCurrentWebView().zoomIn();
			_scale = getCurrentWebView().getScale();
		}

	};

	private View.OnClickListener zoomOutAction = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			getCurrentWebView().zoomOut();
			_scale = getCurrentWebView().getScale();
		}

	};

	private View.OnClickListener copyAction = new View.OnClickListener() {

		public void onClick(View v) {
			getCurrentWebView().requestFocusNodeHref(Message.obtain(msgHandler,
					MSG_COPY));
		}

	};

	private View.OnClickListener shareAction = new View.OnClickListener() {

		public void onClick(View v) {
			getCurrentWebView().requestFocusNodeHref(Message.obtain(msgHandler,
					MSG_SHARE));
		}

	};


	/**
	 * Lets the user drag to select text as if Shift were held.
	 */
	private View.OnClickListener selectAction = new View.OnClickListener() {

		public void onClick(View v) {
			getCurrentWebView().emulateShiftHeld();
		}

	};

	private View.OnClickListener findAction = new View.OnClickListener() {

		public void onClick(View v) {
			doFind();
		}

	};

	private View.OnClickListener downloadsAction = new View.OnClickListener() {

		public void onClick(View v) {
			showDownloads();
		}

	};

	private View.OnClickListener showLinkMenuAction = new View.OnClickListener() {

		public void onClick(View v) {
			showLinkMenu();
		}

	};


	/**
	 * Passed on to the controls by setSlideMode, both at start through initSettings and whenever
	 * the setting changes.
	 */
	String _slideMode = "5 sec.";

	String _bubbleMode = "Show Controls";

	boolean _leftHanded = false;

	/**
	 * Built in makeMenu; it also acts as a touch handler on every attached web view.
	 */
	private PieMenu _pie;

	/**
	 * Read by insertScript on every finished page.
	 */
	boolean _colorFlag = false;

	boolean _autoRotate = true;

	boolean _autoRotateKeyboard = true;

	private boolean _hasSoftKeyboard = false;

	private boolean _hasHardKeyboard = false;
	
	boolean  _useVK = true;
	
	boolean _vibrate = true;

	/**
	 * Set by updateConfigStatus from the current configuration.
	 */
	private int _screenOrientation = Configuration.ORIENTATION_UNDEFINED;

	/**
	 * Defaults to START_EMPTY, so getStartURL gives null until another mode is set.
	 */
	String _startPageMode = START_EMPTY;
	
	/**
	 * Last scale read from the web view; loadURL, the zoom actions and adjustScale refresh it.
	 */
	float _scale = 1f;

	String flashscript;
	
	public boolean getLeftHanded() {
		return _leftHanded;
	}
	
	/**
	 * The null checks let this run before createUI has built the controls and the pie menu.
	 */
	public void setLeftHanded(boolean f) {
		_leftHanded = f;
		if (_controls != null) {
			_controls.setLeftHanded(_leftHanded);
		}
		if (_pie != null) {
			_pie.setLeftHanded(_leftHanded);
		}
	}
	
	public boolean getFullScreen() {
		return _fullScreen;
	}
	
	/**
	 * Adds or clears the window's full screen flag at once, so the status bar hides or shows
	 * without a restart.
	 */
	public void setFullScreen(boolean v) {
		_fullScreen = v;
		if (_fullScreen) {
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		} else {
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);			
		}
	}
	
	public boolean getColorFlag() {
		return _colorFlag;
	}
	
	public void setColorFlag(boolean cf) {
		_colorFlag = cf;
	}
	
	/**
	 * Affects only the current main web view; a window created later keeps its own default.
	 */
	public void setInitialScale(int scale) {
		if (_webView != null) {
			_webView.setInitialScale(scale);
		}
	}
	
	public String getSlideMode() {
		return _slideMode;
	}
	
	public void setSlideMode(String sm) {
		_slideMode = sm;
		if (_controls != null) {
			_controls.setSlideMode(_slideMode);
		}
	}

	public String getBubbleMode() {
		return _bubbleMode;
	}
	
	public void setBubbleMode(String sm) {
		_bubbleMode = sm;
		if (_controls != null) {
			_controls.setBubbleMode(_bubbleMode);
		}
	}
	
	public boolean getClearCache() {
		return _clearCache;
	}
	
	public void setClearCache(boolean u) {
		_clearCache = u;
	}
	
	public String getStartPageMode() {
		return _startPageMode;
	}
	
	public void setStartPageMode(String pageMode) {
		_startPageMode = pageMode;
	}
	
	public void showSettings() {
		// Hides the address controls first so they don't sit over the settings.
		hideAddress();
		_prefs.show();
		settingsShowing = true;
	}

	public void hideSettings() {
		settingsShowing = false;
		_prefs.hide();
	}
	public void clearCache() {
		// Clears the cache including its disk files and every stored page icon, then confirms with
		// a toast.
		_webView.clearCache(true);
		WebIconDatabase.getInstance().removeAllIcons();
		showToast("Cache cleared.");
	}

	public void clearCache(WebView w) {
		// Same clearing without a toast, as used by onDestroy.
		w.clearCache(true);
		WebIconDatabase.getInstance().removeAllIcons();
	}

	public void clearFormData() {
		_webView.clearFormData();
		showToast("Form data cleared.");
	}

	public void clearHistory() {
		// Clears both the web view's back/forward list and the app's own history store.
		_webView.clearHistory();
		_history.clearHistory();
		showToast("History cleared.");
	}

	public void clearPasswords() {
		WebViewDatabase.getInstance(this).clearUsernamePassword();
		WebViewDatabase.getInstance(this).clearHttpAuthUsernamePassword();
		showToast("Passwords cleared.");
	}

	public void showToast(String msg) {
		Toast t = Toast.makeText(this, msg, Toast.LENGTH_SHORT);
		t.show();
	}

	public synchronized void showURL() {
		// The controls are hidden while the address is edited, and their ticker restarts in
		// hideURL; the input is shown before its address is filled in.
		_controls.hideControls();
        showDialog(_urlInput.getContentView());
		_urlInput.onShow();
        _urlInput.setURL(_webView.getUrl());
	}

	public synchronized void hideURL() {
		// Hides the soft keyboard before the input view is removed, then restarts the controls'
		// ticker.
		hideSoftKB(_mainView);
        hideDialog(_urlInput.getContentView());
		_urlInput.onHide();
		_controls.startControlsTicker();
	}
	
	@Override
	public View findViewById(int id) {
		// Looks up ids in the main view even while the bookmarks view is set as content.
		return _mainView.findViewById(id);
	}

	public String getPageTitle() {
		return _webView.getTitle();
	}

	public String getPageURL() {
		return _webView.getUrl();
	}


	public void bookmarkPage(Bookmark bm) {
		_bookmarks.addBookmark(bm);
	}

	public void showBookmarks() {
		// Replaces the whole content with the bookmarks view; hideBookmarks or bookmarkSelected
		// puts _mainView back.
		setContentView(_bookmarks.getView());
		bookmarksShowing = true;
	}

	public void hideBookmarks() {
		setContentView(_mainView);
		bookmarksShowing = false;
	}

	public Controls getControls() {
		return _controls;
	}

	public void scrollBy(int dx, int dy) {
		_webView.scrollBy(dx, dy);
	}

	public void showAddress() {
		_controls.showControls();
	}

	public void hideAddress() {
		_controls.hideControls();
	}

	/**
	 * called when a bookmark is selected from the list
	 */
	public void bookmarkSelected(String url) {
		// The main view comes back before the load, so the page shows in the current window.
		setContentView(_mainView);
		bookmarksShowing = false;
		loadURL(url);
	}

	public float getCurrentScale() {
		return _scale;
	}
	
	public void setScale(float s) {
		adjustScale(s);
	}

	/**
	 * Steps the zoom toward s. out records whether zooming out is needed, and the loop stops as
	 * soon as the scale equals s, crosses it, or a zoom call reports no change. Going from 1.0
	 * toward 1.5, if zoomIn moves the scale to 1.25 and then 1.56, the loop ends at 1.56 and
	 * _scale takes that value.
	 */
	private void adjustScale(float s) {
		if (_webView != null) {
			// zoom steps rarely hit s: stop at the first step that reaches or passes it
			boolean out = _webView.getScale() > s;
			while (_webView.getScale() != s && (_webView.getScale() > s) == out) {
				if (_webView.getScale() > s) {
					if (!_webView.zoomOut()) break;
				} else {
					if (!_webView.zoomIn()) break;
				}
			}
			_scale = _webView.getScale();
		}
	}


	/**
	 * load the url
	 */
	public void loadURL(String url) {
		// init scale
		_scale = _webView.getScale();
		// The address goes through smartUrlFilter, so typed words become a search and bare host
		// names get a scheme.
		String u = smartUrlFilter(url);
		_webView.loadUrl(u);
	}

	/**
	 * cancel and go backwards in the history
	 */
	public void goBack() {
		if (_webView.canGoBack()) {
			// A running load is stopped and the flag cleared before navigating, so the stop/reload
			// button doesn't act on the abandoned load.
			if (isLoading) {
				_webView.stopLoading();
				isLoading = false;
			}
			_webView.goBack();
		}
	}

	/**
	 * cancel and go forward in history
	 */
	public void goForward() {
		if (_webView.canGoForward()) {
			if (isLoading) {
				_webView.stopLoading();
				isLoading = false;
			}
			_webView.goForward();
		}
	}

	/**
	 * handles click on Stop button
	 */
	public void stopOrReload() {
		if (isLoading) {
			_webView.stopLoading();
			isLoading = false;
			// Also resets the controls' loading display, which onPageFinished would otherwise do.
			_controls.stopLoading();
		} else {
			_webView.reload();
		}
	}

	/**
	 * can we go backwards
	 */
	public boolean canGoBack() {
		return _webView.canGoBack();
	}

	/**
	 * can we go forwards
	 */
	public boolean canGoForward() {
		return _webView.canGoForward();
	}
	
	@Override
	public void onPause() {
		// Undoes onResume: releases the wake lock, stops the controls ticker, pauses web view
		// timers, which WebView.pauseTimers does for every web view in the process, stops
		// listening for network changes and stops cookie syncing.
		releaseScreenWakeLock();
		_controls.stopControlsTicker();
		_webView.pauseTimers();
		if (_networkStateIntentReceiver != null) {
			unregisterReceiver(_networkStateIntentReceiver);
		}
		WebView.disablePlatformNotifications();
		CookieSyncManager.getInstance().stopSync();
		super.onPause();
	}

	
	@Override
	public void onResume() {
		// Acquires a new bright-screen wake lock on every resume; onPause releases it.
		acquireScreenWakeLock();
		CookieSyncManager.getInstance().startSync();
		_webView.resumeTimers();
		super.onResume();
		if (_networkStateIntentReceiver != null) {
			registerReceiver(_networkStateIntentReceiver,
             _networkStateChangedFilter);
		}
		WebView.enablePlatformNotifications();
	}
	
	
	private void acquireScreenWakeLock() {
		PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);        
        _screenLock = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK, TAG);
        _screenLock.acquire();		
	}	

	private void releaseScreenWakeLock() {
		_screenLock.release();
	}

	
	/**
	 * Back on long repeat asks to exit. On release it closes the topmost overlay in this order: an
	 * app dialog, the find bar, settings, bookmarks, the window selector, a small dialog; only
	 * then does it step back in history. Other Back stages are reported INTERESTED so the handler
	 * keeps tracking the press.
	 */
	@Override
	public KeyHandler.State onKeyHandle(int code, KeyEvent evt,
			KeyHandler.Stage stage, int duration) {
		KeyHandler.State state = KeyHandler.State.NOT_INTERESTED;
		if (code == KeyEvent.KEYCODE_BACK) {
			if (stage == KeyHandler.Stage.LONG_REPEAT) {
				confirmExit();
				state = KeyHandler.State.NOT_INTERESTED;
			} else if (stage == KeyHandler.Stage.UP) {
				if (SteelDialog.isDialogShowing()) {
					SteelDialog.getCurrentDialog().dismiss();
					getCurrentWebView().requestFocus();
					state = KeyHandler.State.DONE;
				} else if (_findShowing) {
					if (_find != null) {
						_find.dismiss();
					}
					state = KeyHandler.State.DONE;
				} else if (settingsShowing) {
					hideSettings();
					getCurrentWebView().requestFocus();
					state = KeyHandler.State.DONE;
				} else if (bookmarksShowing) {
					hideBookmarks();
					getCurrentWebView().requestFocus();
					state = KeyHandler.State.DONE;
				} else if (mWindowSelector != null) {
					removeWindowSelector();
					getCurrentWebView().requestFocus();
					state = KeyHandler.State.DONE;
				} else if (hasDialog) {
					Log.i(TAG, "hide a dialog");
					hideDialog();
					state = KeyHandler.State.DONE;
				} else 	if (_webView.canGoBack()) {
					_webView.goBack();
					state = KeyHandler.State.DONE;					
				} else {
					// With no history left Back is still consumed, so a short press never finishes
					// the activity; exiting goes through the long press.
					state = KeyHandler.State.DONE;
				}
			} else {
				state = KeyHandler.State.INTERESTED;
			}
		} else if (code == KeyEvent.KEYCODE_DPAD_CENTER) {
			// The center key loads the address under the focus, if any, in the current window.
			HitTestResult hit = getCurrentWebView().getHitTestResult();
			if (hit.getExtra() != null) {
				loadURL(hit.getExtra());
			}
			state = KeyHandler.State.INTERESTED;
		} else {
			state = KeyHandler.State.NOT_INTERESTED;
		}
		return state;
	}

	@Override
	public boolean onKeyDown(int code, KeyEvent evt) {
		// Keys the handler doesn't take, other than system keys, open the address input and are
		// typed into it, so typing anywhere starts entering an address.
		boolean done = _keyHandler.doKeyDown(code, evt);
		if (!done) {
			if (!KeyUtils.isSystemKey(code)) {
				showAddress();
				if (!_urlInput.isShowing()) {
					showURL();
				}
				_urlInput.onKeyDown(code, evt);
				done = true;
			}
		}
		return done || super.onKeyDown(code, evt);
	}

	@Override
	public boolean onKeyUp(int code, KeyEvent evt) {
		boolean done = _keyHandler.doKeyUp(code, evt);
		return done || super.onKeyUp(code, evt);
	}
	
	
	/**
	 * Treats Menu as a modifier. Its down is consumed and remembered, and keys pressed while it is
	 * held go as shortcuts to the focused view. Its release opens the menu, or closes settings if
	 * they are showing, only when no shortcut was used in between.
	 */
	@Override
	public boolean dispatchKeyEvent(KeyEvent evt) {
		boolean res = false;
		final int mk = KeyEvent.KEYCODE_MENU;

		if (evt.getAction() == KeyEvent.ACTION_DOWN) {
			if (evt.getKeyCode() == mk) {
				_menuDown = true;
				_shortCut = false;
				res = true;
			} else if (_menuDown) {
				// keys pressed while menu is held are sent as shortcuts
				_shortCut = true;
				View v = getCurrentFocus();
				if (v != null) {
					v.dispatchKeyShortcutEvent(evt);
				}
				res = true;
			} else {
				res = super.dispatchKeyEvent(evt);
			}
		} else {
			if (evt.getAction() == KeyEvent.ACTION_UP) {
				if (evt.getKeyCode() == mk) {
					if (_menuDown && !_shortCut) {
						_menuDown = false;
						if (settingsShowing) {
							hideSettings();
						} else {
							showMenu();
						}
						return true;
					} else {
						_shortCut = false;
						_menuDown = false;
					}
				}
			}
			res = super.dispatchKeyEvent(evt);
		}

		return res;
	}
			
			

	private void showKeyEvent(KeyEvent evt) {
		Log.i(TAG, "dispatch " + evt.getAction() + " code: "
				+ evt.getKeyCode());
	}


	/**
	 * Shows a dialog with two choices for a link matching YOUTUBE_LINK: view loads it in this
	 * browser, and play hands it to any app that accepts a browsable VIEW intent.
	 */
	private void handleYoutubeLink(final String url) {
		final View dialog = getLayoutInflater().inflate(
                R.layout.vieworplay, null);
		Button vb = (Button) dialog.findViewById(R.id.vop_view);
        Button pb = (Button) dialog.findViewById(R.id.vop_play);
        vb.setOnClickListener(new View.OnClickListener() {
        	@Override
        	public void onClick(View v) {
        		loadURL(url);
        		_main.hideDialog(dialog);
        	}
		});
        pb.setOnClickListener(new View.OnClickListener() {
        	@Override
        	public void onClick(View v) {
        		Uri uri = Uri.parse(url);
        		Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        		intent.addCategory(Intent.CATEGORY_BROWSABLE);
        		try {
        			if (startActivityIfNeeded(intent, -1)) {
        				_main.hideDialog(dialog);
        			}
        		} catch (ActivityNotFoundException ex) {
        			// ignore the error, the dialog stays open
        		}
        	}
        });
        _main.showDialog(dialog);
	}


	public void setAuthentication(String host, String realm, String uname, String pword) {
		// Stores credentials in the web view database, where onReceivedHttpAuthRequest looks them
		// up for later requests.
		_webView.setHttpAuthUsernamePassword(host, realm, uname, pword);
	}

	void showWindowFromBackground(WebWindow win) {
		// Posts the switch so it runs on the UI thread through msgHandler.
		msgHandler.sendMessage(msgHandler.obtainMessage(SHOW_WIN_BACK, win));
	}
	
	void doShowWindowFromBackground(WebWindow win) {
		_windows.setCurrentWindow(win);
		attachWindow(win);
	}


	/**
	 * Receives removals and selections from the window selector.
	 */
	private class WindowListener implements WindowSelector.Listener {

		/**
		 * The last remaining window is never removed. When the removed window is current, its left
		 * neighbour takes over, or its right neighbour when it is the first: removing position 0
		 * of three makes index 1 current.
		 */
		@Override
		public void remove(int position) {
			WebWindow current = _windows.getCurrentWindow();
			final WebWindow remove = _windows.getWindow(position);
			if (_windows.getWindowCount() != 1) {
				if (current == remove) {
					int index = position - 1;
					if (index < 0) {
						index = position + 1;
					}
					current = _windows.getWindow(index);
				}
				dismissWindow(remove, false, false);
				_windows.removeWindow(remove);
				if (mWindowSelector != null) {
					mWindowSelector.remove(position);
					mWindowSelector.setCurrentIndex(_windows.getWindowIndex(current));
				}
				_windows.setCurrentWindow(current);
				attachWindow(current, false, false);
			}
		}

		@Override
		public void onClick(int index) {
			// create or close
			if (index == WindowSelector.CANCEL) {
				// CANCEL returns to the current window, or to the last window when there is no
				// current index.
				index = _windows.getCurrentIndex();
				if (index == -1) {
					index = _windows.getWindowCount() - 1;
				}
			}
			// Selector data filled by selectWindows is dropped before switching.
			_windows.wipeSelectorData();
			
			if (index == WindowSelector.NEW_TAB) {
				createWindowFromSelector(true);
			} else {
				showWindowFromSelector(_windows.getWindow(index), true);
			}
		}

	}

	/**
	 * Builds a selector with one entry per window and lays it over the whole main view; a call
	 * while one is already showing does nothing.
	 */
	public void selectWindows() {
		if (mWindowSelector == null) {
			int size = _windows.getWindowCount();
			mWindowListener = new WindowListener();
			mWindowSelector = new WindowSelector(this, true, mWindowListener);
			for (int i = 0; i < size; i++) {
				WebWindow t = _windows.getWindow(i);
				_windows.populateSelectorData(t);
				mWindowSelector.add(t);
			}
			int currentIndex = _windows.getCurrentIndex();
			mWindowSelector.setCurrentIndex(currentIndex);
			_mainView.addView(mWindowSelector.getView(),
					FULL_SCREEN_PARAMS);
			return;
		}
	}
	
	/**
	 * create a new, related window from the client request, unless the
	 * window limit has been reached.
	 */
	private void openWindowFromClient(Message msg) {
		// Posts only below the window limit; at the limit nothing is sent.
		boolean newWin = _windows.getWindowCount() != ImageAdapter.MAX_WINDOWS;
		if (newWin) {
			msgHandler.sendMessage(msgHandler.obtainMessage(NEW_WIN_CLIENT, msg));
		}
	}

	/**
	 * The new window becomes a child of the previously current one, and attachWindow has set
	 * _webView to its view before that view is handed to the page through the transport.
	 */
	private void doOpenWindowFromClient(Message msg) {
		WebWindow parent = _windows.getCurrentWindow();
		WebWindow win = _windows.createNewWindow();
		_windows.setCurrentWindow(win);
		attachWindow(win);
		parent.addChild(_windows.getCurrentWindow());
		final WebView.WebViewTransport transport = (WebView.WebViewTransport) msg.obj;
		transport.setWebView(_webView);
		msg.sendToTarget();		
	}



	private void closeWindowFromClient(int win, int parent) {
		msgHandler.sendMessage(msgHandler.obtainMessage(CLOSE_WIN_CLIENT, win, parent));
	}


	/**
	 * Closes the window at index close and shows the one at parent. If no window exists there, it
	 * falls back to the first remaining window, or, when none remain, to a fresh window with the
	 * start page.
	 */
	private void doCloseWindowFromClient(int close, int parent) {
		WebWindow win = _windows.getWindow(parent);
		WebWindow cw = _windows.getWindow(close);
		dismissWindow(cw, true, true);
		_windows.removeWindow(cw);
		if (win != null) {
			_windows.setCurrentWindow(win);
			attachWindow(win);
		} else {
			WebWindow nwin;
			if (_windows.getWindowCount() > 0) {
				nwin = _windows.getWindow(0);
				_windows.setCurrentWindow(nwin);
				attachWindow(nwin);
			} else {
				nwin = _windows.createNewWindow();
				_windows.setCurrentWindow(nwin);
				attachWindow(nwin);
				String url = getStartURL();
				if (url != null) {
					_windows.getCurrentWebView().loadUrl(url);
				}
			}
		}
	}

	/**
	 * open a link from the intent.
	 */
	public void openWindowFromIntent(String url) {
		// Below the window limit the address opens in a new window; at the limit it replaces the
		// page in the current window after its sub window is closed. loadURL runs after
		// attachWindow because it targets _webView.
		boolean newWin = _windows.getWindowCount() != ImageAdapter.MAX_WINDOWS;
		if (newWin) {
			WebWindow w = _windows.createNewWindow();
			_windows.setCurrentWindow(w);
			attachWindow(w);
			loadURL(url);
		} else {
			WebWindow win = _windows.getCurrentWindow();
			dismissSubWindow(win);
			loadURL(url);
		}
	}
	
	/**
	 * open the link from a long press. 
	 */
	public void openWindowFromLongPress(String url) {
		// Unlike openWindowFromIntent, the new window's view loads url unfiltered, before it is
		// attached; only the fallback at the window limit passes through loadURL.
		boolean newWin = _windows.getWindowCount() != ImageAdapter.MAX_WINDOWS;
		if (newWin) {
			WebWindow w = _windows.createNewWindow();
			_windows.setCurrentWindow(w);
			w.getWebView().loadUrl(url);
			attachWindow(w);
		} else {
			WebWindow win = _windows.getCurrentWindow();
			dismissSubWindow(win);
			loadURL(url);
		}
	}
	
	/**
	 * Detaches w from _flipper: its sub window container goes first, then the main view, which may
	 * slide out 480 pixels to the left, or to the right when reverse is set. Its touch handlers
	 * are dropped and its timers paused; the window stays in the list unless the caller removes
	 * it.
	 */
	void dismissWindow(WebWindow w, boolean animate, boolean reverse) {
		if (w.getSubWebView() != null) {
			_flipper.removeView(w.getSubWebViewContainer());
			subWebView = null;
			_windows.dismissSubWindow(w);
		}
		MWebView ww = w.getWebView();
		if (animate) {
			Animation outanim = 
				new TranslateAnimation(0, (reverse ? 1 : -1) * 480,0,0);
			ww.setAnimation(outanim);
			outanim.setDuration(WINDOW_ANIMATION_TIME);
			outanim.startNow();
		}
		_flipper.removeView(ww);
		ww.setOnTouchListener(null);
		ww.pauseTimers();
		ww.removeTouchHandlers();
		if (removeQueue.size() > 0) {
			for (WebWindow rw : removeQueue) {
				_windows.removeWindow(rw);
			}
			removeQueue.clear();
		}
	}
	/**
	 * Duration in milliseconds of the slide when windows are switched.
	 */
	static final long WINDOW_ANIMATION_TIME = 500;
	
	
	/**
	 * Closes only the sub window of w and returns focus to its main view; does nothing when w has
	 * none.
	 */
	void dismissSubWindow(WebWindow w) {
		WebView mainView = w.getWebView();
		if (w.getSubWebView() != null) {
			MWebView subView = w.getSubWebView();
			subView.removeTouchHandlers();
			subView.setOnTouchListener(null);
			_flipper.removeView(w.getSubWebViewContainer());
			mainView.requestFocus();
			subWebView = null;
			_windows.dismissSubWindow(w);
		}
	}

	/**
	 * The default attach slides the new window in from the right.
	 */
	private void attachWindow(WebWindow w) {
		attachWindow(w, true, false);
	}

	/**
	 * Swaps the window shown in _flipper. The window whose view is at child 0 is dismissed, w's
	 * main view goes in at index 0 and becomes _webView, and any sub window of w is appended over
	 * it. Touch handlers and timers are restored here, since dismissWindow removed and paused
	 * them.
	 */
	private void attachWindow(WebWindow w, boolean animate, boolean reverse) {
		// The find bar is dismissed first, because it is added at child 0 of _flipper, where the
		// old window's view is looked for.
		if (_find != null) {
			_find.dismiss();
		}
		int n = _flipper.getChildCount();
		WebWindow oldwin = null;
		if (n > 0) {
			View v = _flipper.getChildAt(0);
			oldwin = _windows.getWindowFromView((MWebView) v);
		} 
		if (oldwin != null) {
			dismissWindow(oldwin, animate, reverse);
		}
		MWebView main = w.getWebView();
		_flipper.addView(main, 0, FULL_SCREEN_PARAMS);
		_webView = main;
		if (animate) {
			Animation inAnimation =  
				new TranslateAnimation((reverse ? -1 : 1) * 480, 0, 0, 0);
			_webView.setAnimation(inAnimation);
			inAnimation.setDuration(WINDOW_ANIMATION_TIME);
			inAnimation.startNow();
		}
		// The close control is enabled only while more than one window exists.
		_controls.setCloseable(_windows.getWindowCount() > 1);
		attachSubWindow(w);
		w.getTopWindow().requestFocus();
		_webView.addTouchHandler(mTouchHandler);
		_webView.addTouchHandler(_pie);
		_webView.resumeTimers();
		_controls.updateStatus();
	}

	public MWebView getCurrentWebView() {
		// The sub window comes first, since while one is open it receives the page actions.
		return subWebView != null ? subWebView : _webView;
	}

	/**
	 * Appends w's sub window container after the main view and makes its view the one
	 * getCurrentWebView returns.
	 */
	private void attachSubWindow(WebWindow w) {
		final MWebView subView = w.getSubWebView();
		if (subView != null) {
			View container = w.getSubWebViewContainer();
			int viewIndex = findViewIndex(w.getWebView());
			_flipper.addView(container, FULL_SCREEN_PARAMS);
			subWebView = subView;
			subWebView.requestFocus();
			subView.addTouchHandler(mTouchHandler);
			subView.addTouchHandler(_pie);
		}
	}
	
	/**
	 * Linear search of the main view's direct children; returns -1 when v is not one of them.
	 */
	private int findViewIndex(View v) {
		int i;
		for (i = 0; i < _mainView.getChildCount(); i++) {
			View sv = _mainView.getChildAt(i);
			if (sv.equals(v)) {
				return i;
			}
		}
		return -1;
	}
	
	
	/**
	 * The closed window's parent takes over if it has one; otherwise its left neighbour does, or
	 * its right neighbour when the closed window is first.
	 */
	public void closeWindowFromControls() {
		if (_windows.getWindowCount() > 0) {
			WebWindow remove = _windows.getCurrentWindow();
			WebWindow current;
			int pos = _windows.getCurrentIndex();
			if (remove.getParent() != null) {
				current = remove.getParent();
			} else {
				int nx = pos - 1;
				if (nx < 0) {
					nx = pos + 1;
				}
				current = _windows.getWindow(nx);
			}
			dismissWindow(remove, true, false);
			_windows.removeWindow(remove);
			_windows.setCurrentWindow(current);
			attachWindow(current, true, true);
		}
	}
	
	/**
	 * With hideSelector false the selector stays open and gets the new window added; at the window
	 * limit nothing happens.
	 */
	private void createWindowFromSelector(boolean hideSelector) {
		boolean newWin = _windows.getWindowCount() != ImageAdapter.MAX_WINDOWS;
		if (newWin) {
			WebWindow w = _windows.createNewWindow();
			_windows.setCurrentWindow(w);
			attachWindow(w);
			String url = getStartURL();
			if (url != null) {
				w.getWebView().loadUrl(url);
			}
			if (hideSelector) {
				removeWindowSelector();
			} else {
				mWindowSelector.add(w);
			}
		}
	}

	/**
	 * Switching windows slides only when the selector stays open.
	 */
	private void showWindowFromSelector(WebWindow win, boolean hideSelector) {
		if (win != _windows.getCurrentWindow()) {
			_windows.setCurrentWindow(win);
			attachWindow(win, !hideSelector, false);
		}
		if (hideSelector) {
			removeWindowSelector();
		}
	}

	/**
	 * Must only be called while a selector is showing, since it uses mWindowSelector directly.
	 */
	private void removeWindowSelector() {
		_mainView.removeView(mWindowSelector.getView());
		mWindowSelector.clear();
		mWindowSelector = null;
		mWindowListener = null;
	}
	
	/**
	 * prompt for exit when 'back' has been long pressed 
	 */
	synchronized public void confirmExit() {
		// A child window just closes back to its parent; only a top-level window asks whether to
		// finish the activity.
		WebWindow win = _windows.getCurrentWindow();
		WebWindow parent = win.getParent();
		if (parent != null) {
			dismissWindow(win, true, true);
			_windows.removeWindow(win);
			_windows.setCurrentWindow(parent);
			attachWindow(parent, true, true);
		} else {
			final Dialog dia = new SteelDialog(this);
			dia.setCancelable(false);
			View content = getLayoutInflater().inflate(R.layout.exit_dialog, null);
			Button cancel = (Button) content.findViewById(R.id.exit_cancel);
			Button exit = (Button) content.findViewById(R.id.exit_exit);
			dia.setContentView(content);
			cancel.setOnClickListener(new View.OnClickListener() {

				public void onClick(View v) {
					dia.dismiss();			
				}
				
			});
			exit.setOnClickListener(new View.OnClickListener() {

				public void onClick(View v) {
					dia.dismiss();
					_main.finish();
				}
				
			});
			dia.show();
		}
	}


	/**
	 * Show a small dialog in the main view, used for example for the
	 * address edit.
	 */
	public synchronized void showDialog(View client) {
		// Each new client goes in at index 0, so hideDialog() always removes the most recently
		// shown one; _dialog itself is added to the main view only for the first client.
		_dialog.addView(client, 0);
		setViewFocusHandlers(client);
		setDialogTouchHandler(client);
		if (!hasDialog) {
			hasDialog = true;
			_mainView.addView(_dialog);
		}
		_dialogs.add(client);
		// Focus moves to the dialog only if the page had it, so a dialog opened from another input
		// doesn't take its focus.
		if (_webView != null && _webView.hasFocus()) {
			client.requestFocus();
		}
		client.setFocusableInTouchMode(true);
		MWebView wv = getCurrentWebView();
		if (wv != null) {
			// One cancel handler is added per shown dialog and removed per hidden one.
			wv.addTouchHandler(_cancelTouchHandler);
		}
	}

	/**
	 * hide the currently showing dialog
	 */
	public synchronized void hideDialog() {
		// Child 0 is the newest shown dialog; with none open this only logs an error.
		View client = _dialog.getChildAt(0);
		if (client != null) {
			hideDialog(client);
		} else {
			Log.e(TAG, "hide dialog without dialog present");
		}
	}

	/**
	 * hide the given views dialog
	 */
	public synchronized void hideDialog(View client) {
		// The keyboard is hidden while the view is still attached.
		hideSoftKB(client);
		_dialog.removeView(client);
		if (_dialog.getChildCount() == 0) {
			hasDialog = false;
			_mainView.removeView(_dialog);
		}
		_dialogs.remove(client);
		MWebView mwv = getCurrentWebView();
		if (mwv != null) {
			mwv.removeTouchHandler(_cancelTouchHandler);
			mwv.requestFocus();
		} else {
			Log.e(TAG, "no current webview in hide dialog");
		}
	}

	
	/**
	 * A full-width layout pinned to the top of the main view, so dialogs appear at the top of the
	 * screen.
	 */
	private void makeDialog() {
		_dialog = new RelativeLayout(this);
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        _dialog.setLayoutParams(params);
	}

	/**
	 * touches on the dialog view are consumed and do nothing
	 */
	private void setDialogTouchHandler(View view) {
		view.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View arg0, MotionEvent arg1) {
				return true;
			}
			
		});
	}
	

	private void makeMenu() {
		_pie = new PieMenu(this);
		_pie.setMenuBuilder(this);
	}

	private String convertForYoutubeDownload(String url) {
		return url.replace("youtube.com", "pwnyoutube.com");
	}
	

	public void showDownloads() {
		// Starts the downloads activity by explicit class name, passing the full screen state.
		Intent i = new Intent();
		i.setClassName(DownloadActivity.class.getPackage().getName(), DownloadActivity.class.getName());
		i.putExtra(EXTRA_FULLSCREEN, _fullScreen);
		startActivity(i);
	}

	
	/**
	 * Builds the pie menu from what lies under the touch. For an unknown hit the zoom-only menu
	 * shows at once and the link address is requested; the MSG_MENU answer rebuilds the pie.
	 * Images get Save, links get Copy and Share behind a Link entry with open as the center
	 * action, and image links get all three.
	 */
	@Override
	public void onRequestPieMenu(PieMenu menu) {
		menu.clearItems();
		HitTestResult hit = getCurrentWebView().getHitTestResult();
		if (hit != null) {
			if (hit.getType() == HitTestResult.UNKNOWN_TYPE) {
				getCurrentWebView().requestFocusNodeHref(msgHandler.obtainMessage(MSG_MENU));
				menu.addItem(R.drawable.pie_zoomin, zoomInAction, true);
				menu.setCenterHandler(null);
				menu.addItem(R.drawable.pie_zoomout,
						zoomOutAction, true);
				menu.show();
			} else {
				String url = hit.getExtra();
				switch (hit.getType()) {
				case HitTestResult.IMAGE_TYPE:
					_linkMenu.setTitle("Image Options:");
					_linkAdapter.clear();
					_linkAdapter.add("Save", saveAction);
					menu.addItem(R.drawable.pie_zoomin,  
							zoomInAction, true);
					menu.addItem("Save", saveAction);
					menu.addItem(R.drawable.pie_zoomout,
							zoomOutAction, true);
					break;
				case HitTestResult.SRC_ANCHOR_TYPE:
					_linkMenu.setTitle("Link Options:");
					_linkAdapter.clear();
					_linkAdapter.add("Copy", copyAction);
					_linkAdapter.add("Share", shareAction);
					menu.addItem(R.drawable.pie_zoomin,  
							zoomInAction, true);
					menu.setCenterHandler(openAction);
					menu.addItem("Link..", showLinkMenuAction);
					menu.addItem(R.drawable.pie_zoomout,
							zoomOutAction, true);
					break;
				case HitTestResult.IMAGE_ANCHOR_TYPE:
					_linkMenu.setTitle("Image Link Options:");
					_linkAdapter.clear();
					_linkAdapter.add("Save", saveAction);
					_linkAdapter.add("Copy", copyAction);
					_linkAdapter.add("Share", shareAction);
					menu.addItem(R.drawable.pie_zoomin,  
							zoomInAction, true);
					menu.setCenterHandler(openAction);
					menu.addItem("Image..", showLinkMenuAction);
					menu.addItem(R.drawable.pie_zoomout,
							zoomOutAction, true);
					break;
				case HitTestResult.SRC_IMAGE_ANCHOR_TYPE: {
					_linkMenu.setTitle("Image Link Options:");
					_linkAdapter.clear();
					_linkAdapter.add("Save", saveAction);
					_linkAdapter.add("Copy", copyAction);
					_linkAdapter.add("Share", shareAction);
					menu.addItem(R.drawable.pie_zoomin,  
							zoomInAction, true);
					menu.setCenterHandler(openAction);
					menu.addItem("Link..", showLinkMenuAction);
					menu.addItem(R.drawable.pie_zoomout,
							zoomOutAction, true);
					break;
				}
				default:
					menu.addItem(R.drawable.pie_zoomin,  
							zoomInAction, true);
					menu.setCenterHandler(null);
					menu.addItem(R.drawable.pie_zoomout, 
							zoomOutAction, true);
					break;
				}	
				menu.show();
			}
		}
	}

	
	// find dialog handling code
	
	public void showFind(View findView) {
		// The find view goes before the web view at child 0 of _flipper; hideFind takes it out and
		// drops the Find object.
		setViewFocusHandlers(findView);
		hideAddress();
		_findShowing = true;
		_flipper.addView(findView, 0);
	}

	
	public void hideFind(View findView) {
		_findShowing = false;
		_flipper.removeView(findView);
		_find = null;
	}
	

	public void doFind() {
		// A new Find is made on each call; hideFind clears the reference.
		_find = new Find(_main);
		_find.show();
	}

	
	// sub menu handling code
	
	private void createLinkMenu() {
		// The link menu and its adapter are made once; the pie builders only clear and refill the
		// adapter.
		_linkMenu = new Menu(this);
		_linkAdapter = new MenuAdapter(this, _linkMenu);
		_linkMenu.setMenuAdapter(_linkAdapter);
	}

	private void buildLinkMenu(int type, String extra) {
		_linkAdapter.clear();
	}


	private void showLinkMenu() {
		_linkMenu.show();
	}


	private void hideLinkMenu() {
		_linkMenu.hide();
	}
	
	// main menu handling code
	
	private void initMenu() {
		// Every entry that acts on a page checks for an address first, so an empty window ignores
		// it.
		_menu = new Menu(this);
		MenuAdapter adapter = new MenuAdapter(this, _menu);
		_menu.setTitle("Page Options");
		adapter.add("Find..", findAction);
		adapter.add("Select", selectAction);
		adapter.add("Bookmark ..", new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (getCurrentWebView().getUrl() != null) {
					_bookmarks.addBookmark();
				}
			}
		});

		adapter.add("Share..", new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (getCurrentWebView().getUrl() != null) {
					Browser.sendString(_main, getCurrentWebView().getUrl());
				}
			}
		});
		
		adapter.add("Shortcut", new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (getCurrentWebView().getUrl() != null) {
					createShortcut();
				}
			}
		});

		adapter.add("Downloads ..", downloadsAction);

		adapter.add("Settings..", new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				showSettings();
			}
		});
		adapter.add("Help", new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Help opens in a new window when the limit allows, else in the current one.
				openWindowFromLongPress(Constants.HELP_URL);
			}
		});
		_menu.setMenuAdapter(adapter);
	}

	public void hideMenu() {
		_menu.hide();
	}

	public void showMenu() {
		_menu.show();
	}
	
	private void createShortcut() {
		// Sends the launcher broadcast for the current main web view's address, title and icon.
		Intent send = createShortcutIntent(_webView.getUrl(), 
				_webView.getTitle(), _webView.getFavicon());
	    send.setAction(INSTALL_SHORTCUT);
	    sendBroadcast(send);
	}

	private Intent createShortcutIntent(String url, String title, Bitmap favicon) {
		Intent i = new Intent();
		Intent shortcutIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
	    // The URL's hash is shifted into the high 32 bits and ORed with the view intent's hash to
	    // form the application id extra.
	    long urlHash = url.hashCode();
	    long uniqueId = (urlHash << 32) | shortcutIntent.hashCode();
	    shortcutIntent.putExtra(Browser.EXTRA_APPLICATION_ID,
	            Long.toString(uniqueId));
	    i.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent);
	    i.putExtra(Intent.EXTRA_SHORTCUT_NAME, title);
	    if (favicon == null) {    
	    	i.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE,
                    Intent.ShortcutIconResource.fromContext(this, 
                            R.drawable.shortcut_link));
	    } else {
	    	// draw the favicon in the lower left corner of the link icon
	    	Bitmap icon = BitmapFactory.decodeResource(getResources(),
                    R.drawable.shortcut_link);
            // The decoded resource is copied as a mutable ARGB_8888 bitmap because a Canvas can
            // only draw into a mutable bitmap.
            Bitmap copy = icon.copy(Bitmap.Config.ARGB_8888, true);
	    	Canvas canvas = new Canvas(copy);
	    	Paint p = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
	    	p.setStyle(Paint.Style.FILL_AND_STROKE);
	    	p.setColor(Color.WHITE);
	    	// A white 20 by 20 rounded square sits at the bottom left of the link icon, and after
	    	// inset(2, 2) the favicon is scaled into the 16 by 16 area inside it: on a 48-pixel
	    	// icon the square spans y 28 to 48 and the favicon x 2 to 18, y 30 to 46.
	    	float y = icon.getHeight() - 20f;
	    	RectF r = new RectF(0,y, 20f, y + 20f);
	        canvas.drawRoundRect(r, 2, 2, p);
	    	r.inset(2, 2);
	    	canvas.drawBitmap(favicon, null, r, p);
	        i.putExtra(Intent.EXTRA_SHORTCUT_ICON, copy);
	    }
	    // Asks the launcher not to add a second shortcut with the same name.
	    i.putExtra("duplicate", false);
	    return i;
	}


	/**
	 * Records the orientation and whether a soft or hard keyboard is available; called from
	 * createUI and on every configuration change.
	 */
	private void updateConfigStatus(Configuration config) {
		_screenOrientation = config.orientation;
		_hasSoftKeyboard = config.keyboardHidden == Configuration.KEYBOARDHIDDEN_NO;
		_hasHardKeyboard = config.hardKeyboardHidden == Configuration.HARDKEYBOARDHIDDEN_NO;
	}
	

	@Override
	public void onConfigurationChanged(Configuration config) {
		super.onConfigurationChanged(config);
		updateConfigStatus(config);
	}


	/**
	 * Inflates the main layout and builds the controls, menus, dialog host and pie before any
	 * window is attached; the pie is enabled on the main view.
	 */
	private void createUI() {
		_mainView = (ViewGroup) getLayoutInflater().inflate(R.layout.main, null);
		_mainView.setKeepScreenOn(true);
		_flipper = (LinearLayout) _mainView.findViewById(R.id.webhost);
        _urlInput = new URLInput(this);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		_controls = new Controls(this, _mainView);
		_controls.setLeftHanded(_leftHanded);
		initMenu();
		createLinkMenu();
		makeDialog();
		makeMenu();
		_pie.enableMenu(_mainView);
		// Pushes the current field values to the controls and pie now that they exist.
		initSettings();
		updateConfigStatus(getResources().getConfiguration());
	}


	private void initSettings() {
		setLeftHanded(_leftHanded);
		setSlideMode(_slideMode);
		setBubbleMode(_bubbleMode);
	}

	/**
	 * get the duration of the current motion event in ms
	 */
	private long getEventDuration(MotionEvent evt) {
		// Both times are on the same uptime clock, so the difference is how long the press has
		// lasted.
		return evt.getEventTime() - evt.getDownTime();
	}
	
	
	/**
	 * Builds a log text naming the action of evt.
	 */
	private String makeEvtString(MotionEvent evt) {
		StringBuilder sb = new StringBuilder();
		if (evt.getAction() == MotionEvent.ACTION_DOWN) {
			sb.append("down");
		}
		if (evt.getAction() == MotionEvent.ACTION_UP) {
			sb.append("up");
		}
		if (evt.getAction() == MotionEvent.ACTION_MOVE) {
			sb.append("move");
		}
		if (evt.getAction() == MotionEvent.ACTION_CANCEL) {
			sb.append("cancel");
		}
		sb.append(" ");
		sb.append("for " + evt.getDownTime() + " ms");
		return sb.toString();
	}

	
	@Override
	public void onRestoreInstanceState(Bundle state) {
		// windows are restored from the window list in onCreate
	}

	/**
	 * save current instance state
	 */
	@Override
	protected void onSaveInstanceState(Bundle state) {
		// The window list writes its own state, which onCreate reads back through restoreState.
		state.putString(URL_KEY, _webView.getUrl());
		_windows.saveState(state);
	}
	
	
	@Override
	public void onDestroy() {
		
		// Clearing runs before super.onDestroy; afterwards the current window is detached and the
		// window list destroyed.
		WebWindow w = _windows.getCurrentWindow();
		if (_clearCache && w != null && w.getWebView() != null) {
			clearCache(w.getWebView());
			try {
				Thread.sleep(2000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		super.onDestroy();
		dismissWindow(w, false, false);
		_windows.destroy();
	}
	
	/**
	 * Runs every CHECK_MEM_INTERVAL. When the system reports free memory below its low threshold,
	 * it drops the current view's in-memory cache between two collection requests and keeps the
	 * cache files on disk.
	 */
	private void checkMemory() {
		ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
		ActivityManager am = (ActivityManager) getSystemService(
				Context.ACTIVITY_SERVICE);
		am.getMemoryInfo(mi);
		if (mi.availMem < mi.threshold) {
			System.gc();
			if (_webView != null) {
				_webView.clearCache(false);
			}
			System.gc();
		}		
	}
	

	/**
	 * Copies the stored cache directory back into the web view's cache directory; does nothing
	 * when no stored copy exists.
	 */
	private void copyCacheIn() {
		Log.i(TAG, "copying cache back in");
		File scache = _files.getDir("cache");
		if (scache != null) {
			File wcache = CacheManager.getCacheFileBaseDir();
			try {
				FileManager.copyDirectory(scache, wcache);
				Log.i(TAG, "copied cache back in");
			} catch (IOException iox) {
				Log.e(TAG, " copy cache exception: " + iox);
			}
		}
	}

	
	/**
	 * Deletes the stored copy of the cache.
	 */
	private void clearCardCache(){
		Log.i(TAG, "copying cache back in");
		File scache = _files.getDir("cache");
		if (scache != null) {
			FileManager.deleteDirectory(scache);
		}
	}
	

	/**
	 * Copies the web view cache into the stored "cache" directory, creating it if needed, and
	 * deletes the original only after the copy succeeds.
	 */
	private void copyCacheOut() {
		Log.i(TAG,"copy cache out...");
		File scache = _files.getOrMakeDir("cache");
		if (scache != null) {
			File wcache = CacheManager.getCacheFileBaseDir();
			try {
				FileManager.copyDirectory(wcache, scache);
				Log.i(TAG,"copied cache out deleting..");
				boolean res = FileManager.deleteDirectory(wcache);
				Log.i(TAG,"deleted internal cache: " + res);
			} catch (IOException iox) {
				Log.e(TAG, " copy cache exception: " + iox);
				iox.printStackTrace();
				StackTraceElement[] traces = iox.getStackTrace();
				for (StackTraceElement trace : traces) {
					Log.e(TAG, "st " + trace);
				}
			}
		}
	}

	private void showFiles() {

	}

	/**
	 * Logs the view tree under v, indenting each level by two more spaces.
	 */
	@SuppressWarnings("unused")
	private void displayChildren(View v, int level) {
		StringBuilder sb = new StringBuilder();
		int i;
		for (i = 0; i < level; i++) {
			sb.append(' ');
		}
		sb.append(v);
		Log.i(TAG, sb.toString());
		if (v instanceof ViewGroup) {
			ViewGroup vg = (ViewGroup) v;
			for (i = 0; i < vg.getChildCount(); i++) {
				displayChildren(vg.getChildAt(i), level + 2);
			}
		}
	}
	
	/**
	 * Bridge object exposed to pages as jslog; its log method writes the text to the log with a
	 * "JS: " prefix.
	 */
	class JSLogger {
		
		public JSLogger() {
		}
		
		/**
		 * The annotation is what exposes this method to page scripts on 4.2 and later.
		 */
		@JavascriptInterface
		public void log(String s) {
			Log.i(TAG, "JS: " + s);
		}
		
	}
	
	
	/**
	 * Callback that ignores both events.
	 */
	class DialogCallBack implements IDialogCallback {

		@Override
		public void onShow() {
		}

		@Override
		public void onHide() {
		}
		
	}
	
	/**
	 * Lets a dialog's owner be told when the dialog is shown or hidden.
	 */
	interface IDialogCallback {
		
		public void onShow();
		
		public void onHide();
		
	}

}
