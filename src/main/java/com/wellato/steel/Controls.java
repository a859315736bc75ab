/*
 * Binds the address bar and navigation bar buttons of the Steel activity to its actions, and
 * mirrors page loading on a progress bar and on one of two Bubble handles. Showing and hiding the
 * bars goes through a Handler as SHOWCTRL/HIDECTRL messages. When the nav bar hides, the active
 * bubble appears in its place. An auto-hide "ticker" posts a delayed HIDECTRL after _slideTimeout.
 * Loading sets _isLoading, which suppresses the ticker until stopLoading or finishedLoading clears
 * it.
 */
package com.wellato.steel;

import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebBackForwardList;
import android.webkit.WebHistoryItem;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.wellato.widget.MenuAdapter;
import com.wellato.widget.TouchButton;

public class Controls {

	static final String TAG = "Controls";
	static final String URL_KEY = "urltext";
	static final String VISIBLE_KEY = "visible";
	/**
	 * In BUBBLE_OFF the controls stay shown during a load. In the other two modes they are hidden
	 * so the bubble shows progress. BUBBLE_STOP also lets a tap on the bubble stop the load.
	 */
	static final int FADE_IN_TIME = 200, BUBBLE_OFF = 0, BUBBLE_BUBBLE = 1, BUBBLE_STOP = 2;
	
	/**
	 * HIDECTRL is also the key removeMessages uses to cancel a pending auto-hide.
	 */
	static final int HIDECTRL = 123, SHOWCTRL = 124;
	Controls _address = this;
	Steel _main;
    History _history;
    TextView _title;
    View _adrHandle;
    Bubble _handle_right, _handle_left, _navHandle;
    boolean urlChanged = false;
    ViewGroup _navbar, _mainView;
    RelativeLayout _adrbar;
    TouchButton _stop, _back, _forward, _homeButton, _bmarks;
    TouchButton _close, _slide, _windows;
    ProgressBar _progress;
    /**
     * _slideTimeout is in milliseconds. A value of -1 (the "Manual" setting) disables auto-hide.
     */
    int _slideTimeout = 5000, _bubbleMode = BUBBLE_OFF;
    boolean _leftHanded = false, _blocked = false, _isLoading = false;
    
    /**
     * Each branch checks the current visibility first, so repeated messages change nothing. The
     * address bar's height is passed to _main.scrollBy as positive on show and negative on hide.
     * On hide it is read after GONE is set, which still gives the last laid-out height until the
     * next layout pass. The nav bar and _navHandle are always given opposite visibility.
     */
    private Handler _hideHandler = new Handler() {

		public void handleMessage(Message msg) {
			if (msg.what == SHOWCTRL) {
				if (_adrbar.getVisibility() == View.GONE) {
					_adrbar.setVisibility(View.VISIBLE);
					int h = _adrbar.getHeight();
					_main.scrollBy(0, h);
				}
				if (_navbar.getVisibility() == View.GONE) {
					_navbar.setVisibility(View.VISIBLE);
					_navHandle.setVisibility(View.GONE);
				}
			} else if (msg.what == HIDECTRL) {
				if (_adrbar.getVisibility() == View.VISIBLE) {
					_adrbar.setVisibility(View.GONE);
					int h = _adrbar.getHeight();
					_main.scrollBy(0, -h);
				}
				if (_navbar.getVisibility() == View.VISIBLE) {	
					_navbar.setVisibility(View.GONE);
					_navHandle.setVisibility(View.VISIBLE);
				}

			}			
		}
    	
    };
    
    /**
     * Does nothing when no homepage bookmark exists.
     */
    private android.view.View.OnClickListener _homeHandler = 
    	new android.view.View.OnClickListener() {

		public void onClick(View v) {
			Bookmark bm = Bookmarks.getInstance().getHomepage();
			if (bm != null) {
				_main.loadURL(bm.getURL());
			}
		}
    	
    };
    
    private android.view.View.OnClickListener mCloseSliderHandler =
    	new android.view.View.OnClickListener() {

			public void onClick(View arg0) {
				hideControls();
			}

    };

    /**
     * Close, back and forward restart the ticker, so the controls stay up for a full timeout after
     * the tap.
     */
    private android.view.View.OnClickListener mCloseHandler =
    	new android.view.View.OnClickListener() {

			public void onClick(View arg0) {
				_main.closeWindowFromControls();
				startControlsTicker();
			}

    };
    
    private android.view.View.OnClickListener mBackHandler =
    	new android.view.View.OnClickListener() {

			public void onClick(View arg0) {
				_main.goBack();
				startControlsTicker();
			}

    };
    
    /**
     * The menu opens only when the current index is above 1. At index 1 nothing is shown, yet the
     * long click is still consumed. False is returned only when there is no current web view.
     */
    private android.view.View.OnLongClickListener _longBackHandler =
    	new android.view.View.OnLongClickListener() {

			public boolean onLongClick(View v) {
				boolean handled = false;
				MWebView wv = _main.getCurrentWebView();
		    	if (wv != null) {
		    		WebBackForwardList bfl = wv.copyBackForwardList();
		    		if (bfl.getCurrentIndex() > 1) {
		    			Menu menu = new Menu(_main);
			    		MenuAdapter ada = new MenuAdapter(_main, menu);
			    		menu.setMenuAdapter(ada);
			    		buildBackMenu(ada, bfl);
			    		menu.setTitle("Back to:");    	    	
			    		menu.show();
		    		}
		    		handled = true;
		    	}
				return handled;
			}
    	
    };

    private android.view.View.OnClickListener mForwardHandler =
    	new android.view.View.OnClickListener() {

			public void onClick(View arg0) {
				_main.goForward();
				startControlsTicker();
			}

    };
    
    private android.view.View.OnLongClickListener _longForwardHandler =
    	new android.view.View.OnLongClickListener() {

			public boolean onLongClick(View v) {
				boolean handled = false;
				MWebView wv = _main.getCurrentWebView();
		    	if (wv != null) {
		    		WebBackForwardList bfl = wv.copyBackForwardList();
		    		// a menu only when there are entries after the current one
		    		if (bfl.getCurrentIndex() < bfl.getSize() - 1) {
			    		Menu menu = new Menu(_main);
			    		MenuAdapter ada = new MenuAdapter(_main, menu);
			    		menu.setMenuAdapter(ada);
			    		buildForwardMenu(ada, bfl);
			    		menu.setTitle("Forward to:");
			    		menu.show();
		    		}
		    		handled = true;
		    	}
				return handled;
			}
    	
    };

    private android.view.View.OnClickListener mStopOrReloadHandler =
    	new android.view.View.OnClickListener() {

			public void onClick(View arg0) {
				_main.stopOrReload();
			}

    };

    private android.view.View.OnClickListener mWindowsHandler =
    	new android.view.View.OnClickListener() {

			public void onClick(View arg0) {
				_main.selectWindows();
			}

    };
    
    private android.view.View.OnClickListener mBookmarksHandler = 
    	new android.view.View.OnClickListener() {

			public void onClick(View view) {
	        	_main.showBookmarks();
	      }
     };
     
    /**
     * Only ACTION_DOWN is consumed. It opens the URL display and cancels any pending auto-hide so
     * the bar stays while the user edits.
     */
    private android.view.View.OnTouchListener mTitleTouchHandler = 
    	new android.view.View.OnTouchListener() {

			public boolean onTouch(View view, MotionEvent evt) {
				boolean handled = false;
				if (evt.getAction() == MotionEvent.ACTION_DOWN) {
	        		_main.showURL();
	        		stopControlsTicker();
	        		handled = true;
				}
	        	return handled;
			}
     };

     /**
      * Shared by both bubbles. Stopping needs both an active load and BUBBLE_STOP; any other case
      * brings the controls back and starts the countdown.
      */
     private android.view.View.OnClickListener mHandleBottomHandler = 
    	 new android.view.View.OnClickListener() {
    	 

			public void onClick(View v) {
				if (isLoading() && _bubbleMode == BUBBLE_STOP) {
					_main.stopOrReload();
				} else {
					showControls();
					startControlsTicker();
				}
			}
     };


	/**
	 * The activity's layout must already be set, since every view is looked up by id. The progress
	 * bar starts hidden at 0. createHandles runs last and needs _mainView.
	 */
	public Controls (Steel context, ViewGroup mainView) {
		_mainView = mainView;
		_main = context;
        _history = _main.getHistory();      
        _adrbar = (RelativeLayout) _main.findViewById(R.id.adrbar);        
        _title = (TextView) _main.findViewById(R.id.title);
        _navbar = (ViewGroup) _main.findViewById(R.id.navbar);
        _stop = (TouchButton) _main.findViewById(R.id.reload);
        _back = (TouchButton) _main.findViewById(R.id.back);
        _forward = (TouchButton) _main.findViewById(R.id.forward);
        _homeButton = (TouchButton) _main.findViewById(R.id.adr_home);
        _bmarks = (TouchButton) _main.findViewById(R.id.bookmarks);
        _close = (TouchButton) _main.findViewById(R.id.close);
        _slide = (TouchButton) _main.findViewById(R.id.main_slide);
        _windows = (TouchButton) _main.findViewById(R.id.windows);
        _progress = (ProgressBar) _main.findViewById(R.id.progress);
        _progress.setProgress(0);
        _progress.setVisibility(View.GONE);

        _title.setOnTouchListener(mTitleTouchHandler);
        _title.setSingleLine();
        _title.setEllipsize(TextUtils.TruncateAt.MIDDLE);
        _title.setFocusable(false);
        _stop.setOnClickListener(mStopOrReloadHandler);
        _stop.setPressedImage(_main.getResources().getDrawable(R.drawable.stop_pressed));
        _back.setOnClickListener(mBackHandler);
        _back.setOnLongClickListener(_longBackHandler);
        _back.setPressedImage(_main.getResources().getDrawable(R.drawable.left_pressed));
        _forward.setOnClickListener(mForwardHandler);
        _forward.setOnLongClickListener(_longForwardHandler);
        _forward.setPressedImage(_main.getResources().getDrawable(R.drawable.right_pressed));
        _homeButton.setOnClickListener(_homeHandler);
        _homeButton.setPressedImage(_main.getResources().getDrawable(R.drawable.home_pressed));
        _bmarks.setOnClickListener(mBookmarksHandler);
        _bmarks.setPressedImage(_main.getResources().getDrawable(R.drawable.bookmarks_pressed));
        _close.setOnClickListener(mCloseHandler);
        _close.setPressedImage(_main.getResources().getDrawable(R.drawable.close_pressed));
        _windows.setOnClickListener(mWindowsHandler);
        _windows.setPressedImage(_main.getResources().getDrawable(R.drawable.windows_pressed));
        _slide.setOnClickListener(mCloseSliderHandler);
        _slide.setPressedImage(_main.getResources().getDrawable(R.drawable.slide_pressed));   
        createHandles();
	}

    public void setCloseable(boolean visible) {
		if (visible) { 
			_close.setVisibility(View.VISIBLE);
		} else {
			_close.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Strings must match exactly. An unrecognized one keeps the previous timeout. The slide button
	 * is shown only when no timer will hide the controls, e.g. "Manual" gives -1 and a visible
	 * button, while "2 sec." gives 2000 and hides it.
	 */
	public void setSlideMode(String sm) {
		if (sm.equals("5 sec.")) {
			_slideTimeout = 5000;
		} else if (sm.equals("2 sec.")) {
			_slideTimeout = 2000;
		} else if (sm.equals("Manual")) {
			_slideTimeout = -1;
		}
		if (_slideTimeout > 0) {
			_slide.setVisibility(View.GONE);
		} else {
			_slide.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * Any unrecognized string turns the bubble off.
	 */
	public void setBubbleMode(String bm) {
		if (bm.equals("Show Bubble")) {
			_bubbleMode = BUBBLE_BUBBLE;
		} else if (bm.equals("Show Bubble/Enable Stop")) {
			_bubbleMode = BUBBLE_STOP;
		} else {
			_bubbleMode = BUBBLE_OFF;
		}
	}
	
	/**
	 * Moves the role of _navHandle to the other bubble and carries its current visibility over, so
	 * a bubble on screen stays on screen on the new side. Nothing changes when the side is already
	 * set.
	 */
	public void setLeftHanded(boolean leftHanded) {
		if (leftHanded != _leftHanded) {
			int vis = _navHandle.getVisibility();
			_leftHanded = leftHanded;
			_navHandle.setVisibility(View.GONE);
			_navHandle = (_leftHanded ? _handle_left : _handle_right);
			_navHandle.setVisibility(vis);
		}
	}

	
    public void setTitle(String title) {
		_title.setText(title);
	}
    
	/**
	 * The ticker is stopped before setLoading(true), and it cannot restart until the load ends.
	 * Progress 1 gives the bar and bubble a visible sliver at once.
	 */
	public void startedLoading(String url) {
		_stop.setImageResource(R.drawable.stop);
		_title.setText(url);
		stopControlsTicker();
		_progress.setVisibility(View.VISIBLE);
		if (_bubbleMode == BUBBLE_OFF) {
			showControls();
			_progress.setProgress(1);
		} else {
			hideControls();
		}
		setLoading(true);
        setProgress(1);
	}
	
	public void stopLoading() {
		_progress.setVisibility(View.GONE);
        _stop.setImageResource(R.drawable.refresh);
  		setProgress(0);
 		setLoading(false);
		// setLoading(false) must come before this call, since the ticker does nothing while
		// loading.
		startControlsTicker();	
		updateStatus();
	}
	
	/**
	 * 100 is mapped to 0, so a finished load shows an empty bar and bubble. For example, 99 stays
	 * 99 and 100 becomes 0.
	 */
	public void setProgress(int progress) {
		if (progress == 100) progress = 0;
		_progress.setProgress(progress);
		_navHandle.setProgress(progress);
	}
	
	public void finishedLoading(String title, String url) {
        // History gets an entry only when both title and url are non-null.
        if (title != null && url != null) {
        	_history.addHistoryItem(title, url);
        }
        _stop.setImageResource(R.drawable.refresh);
        _progress.setProgress(0);
		_progress.setVisibility(View.GONE);
		setLoading(false);
        startControlsTicker();
        updateStatus();
	}
	
	/**
	 * Back and forward icons switch to their disabled images when the activity reports no page in
	 * that direction.
	 */
	public void updateStatus() {
        _title.setText(_main.getPageTitle());
        if (_main.canGoBack()) {
        	_back.setImageResource(R.drawable.left);
        } else {
        	_back.setImageResource(R.drawable.left_disabled);
        }
        if (_main.canGoForward()) {
        	_forward.setImageResource(R.drawable.right);
        } else {
        	_forward.setImageResource(R.drawable.right_disabled);
        }
	}
	
    public boolean isAddressShowing() {
    	return (_adrbar.getVisibility() == View.VISIBLE);
    }
    
    /**
     * Posting a message instead of touching the views makes the change run on the handler's
     * thread, whichever thread calls this.
     */
    public void showControls() {
		_hideHandler.sendEmptyMessage(SHOWCTRL);

	}

    public void hideControls() {
		_hideHandler.sendEmptyMessage(HIDECTRL);
	}

    // Hide the controls after the slide timeout, unless a page is
    // loading or the timeout is set to manual.
	public synchronized void startControlsTicker() {
		if (! isLoading() && _slideTimeout > 0) {
			// Dropping any pending hide first leaves at most one queued, so each call restarts the
			// countdown from zero.
			_hideHandler.removeMessages(HIDECTRL);
			_hideHandler.sendMessageDelayed(
					_hideHandler.obtainMessage(HIDECTRL), 
					_slideTimeout);
		}
	}
	
	public synchronized void stopControlsTicker() {
		_hideHandler.removeMessages(HIDECTRL);
	}
	
	/**
	 * Reads and writes of the loading flag share this instance's lock with the ticker methods.
	 */
	synchronized private boolean isLoading() {
		return _isLoading;
	}
	
	synchronized private void setLoading(boolean loading) {
		_isLoading = loading;
	}
	/**
	 * Walks from the entry before the current one down to 0, nearest first. For example, current
	 * index 3 lists entries 2, 1, 0. Each listener captures its own final history item.
	 */
	private void buildBackMenu(MenuAdapter adapter, WebBackForwardList bflist) {
		int ix = bflist.getCurrentIndex() - 1;
		while (ix > -1) {
			final WebHistoryItem his = bflist.getItemAtIndex(ix--);
			adapter.add(his.getTitle(), new android.view.View.OnClickListener() {

				public void onClick(View v) {
					_main.loadURL(his.getUrl());
				}
				
			});
		}
	}
	
	/**
	 * Lists entries after the current one in ascending order, nearest first.
	 */
	private void buildForwardMenu(MenuAdapter adapter, WebBackForwardList bflist) {
		int current = bflist.getCurrentIndex();
		for (int ix = current + 1; ix < bflist.getSize(); ix++) { 
			final WebHistoryItem his = bflist.getItemAtIndex(ix);
			adapter.add(his.getTitle(), new android.view.View.OnClickListener() {

				public void onClick(View v) {
					_main.loadURL(his.getUrl());
				}
				
			});
		}
	}
	
    // Only makes sense to be called ONCE in constructor
    private void createHandles() {
    	// Both bubbles start hidden, and the right one is the default _navHandle.
    	_handle_right = (Bubble) _mainView.findViewById(R.id.handle_br);
        _handle_right.setDrawables(
        		_main.getResources().getDrawable(R.drawable.handle_br),
        		_main.getResources().getDrawable(R.drawable.bubble_progress));
        _handle_right.setOnClickListener(mHandleBottomHandler);
    	_handle_left = (Bubble) _mainView.findViewById(R.id.handle_bl);
        _handle_left.setDrawables(
        		_main.getResources().getDrawable(R.drawable.handle_bl),
        		_main.getResources().getDrawable(R.drawable.bubble_progress));
        // This runs after setDrawables, so its left-sided drawables replace the pair just passed
        // in.
        _handle_left.setLeftHanded();
    	_handle_left.setOnClickListener(mHandleBottomHandler);
    	_navHandle = _handle_right;
    	_handle_left.setVisibility(View.GONE);
    	_handle_right.setVisibility(View.GONE);    	
    }

}
