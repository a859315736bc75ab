/*
 * Builds the address-entry view from the url_input layout: an auto-completing text field fed by
 * the history adapter, and a search button. Pressing Enter loads the typed text as it is, the
 * search button loads it prefixed with "g ", and picking a suggestion loads that history entry's
 * URL; each asks the host to hide the view first. onShow and onHide move the focus and set the
 * showing flag, which isShowing combines with whether the view is attached.
 */
package com.wellato.steel;

import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.ImageView;
import android.widget.TextView;

public class URLInput  implements Steel.IDialogCallback {
  final static String TAG = "URLInput";

  Steel _main;
  View _mainView;

  // Subviews
  AutoCompleteTextView _url;
  ImageView _search;
  ViewGroup _parent;
  History _history;

  boolean showing = false;

  // callbacks
  private AdapterView.OnItemClickListener mHistoryClickHandler = new AdapterView.OnItemClickListener() {
      public void onItemClick(AdapterView<?>parent, View view, int position, long id) {
	_main.hideDialog(_mainView);
	// The position indexes the same history adapter the field uses, so it matches the suggestion
	// clicked.
	_main.loadURL(_history.getAdapter().getItem(position)._url);
      }
    };

  private View.OnKeyListener mKeyListener = new View.OnKeyListener() {
      public boolean onKey(View v, int key, KeyEvent evt) {
	// accept <enter>
	boolean res = false;
	// Enter's down loads the typed text as it is. Returning true consumes both down and up so the
	// field does not also take them.
	if(key == KeyEvent.KEYCODE_ENTER) {	    
	  if(evt.getAction() == KeyEvent.ACTION_DOWN) {
	    _main.hideDialog(_mainView);
	    _main.loadURL(_url.getText().toString());
	  }
	  res = true;
	}
	return res;
      }
    };

  private View.OnFocusChangeListener mFocusHandler = new View.OnFocusChangeListener() {
      public void onFocusChange(View v, boolean state) {
	if(!state) {
	  _main.hideDialog(_mainView);
	  _main.getControls().startControlsTicker();
	}
      }
    };

  private View.OnClickListener mSearchHandler = new View.OnClickListener() {
      public void onClick(View  dmy) {
	_main.hideDialog(_mainView);
	// The text is passed with a "g " prefix instead of as is, unlike Enter.
	_main.loadURL("g " + _url.getText());
      }
    };

  public URLInput(Steel ctx) {
    _main = ctx;
    _history = _main.getHistory();

    LayoutInflater inflator = _main.getLayoutInflater();
    _mainView = inflator.inflate(R.layout.url_input, null);

    _url = (AutoCompleteTextView)_mainView.findViewById(R.id.url);
    _url.setSingleLine();
    // With select-all on focus, the first character typed replaces the whole address.
    _url.setSelectAllOnFocus(true);
    _url.setEllipsize(TextUtils.TruncateAt.END);
    // Suggestions appear only once at least three characters are typed.
    _url.setThreshold(3);
    _url.setOnFocusChangeListener(mFocusHandler);
    _url.setOnItemClickListener(mHistoryClickHandler);
    _url.setAdapter(_history.getAdapter());
    _url.setOnKeyListener(mKeyListener);
    _url.setOnFocusChangeListener(_main._inputFocusHandler);
    _url.setOnTouchListener(_main._inputTouchHandler);

    // Install the listener for the search button
    _search = (ImageView)_mainView.findViewById(R.id.search);
    _search.setOnClickListener(mSearchHandler);
    _search.setOnTouchListener(new ImageTouchHandler(R.drawable.search_pressed));

    // Setup the IME
    _url.setImeActionLabel("Cancel", R.id.urlin_quit);
    // The IME action button is labelled Cancel with the id urlin_quit; choosing it hides the
    // input, and returning false still lets the field's default editor handling run.
    _url.setOnEditorActionListener(new TextView.OnEditorActionListener() {
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
	  if(actionId == R.id.urlin_quit) {
	    _main.hideURL();
	  }
	  return false;
	}
      });

    // Touches on the container that no child consumes hide the input, and returning true consumes
    // them.
    _mainView.setOnTouchListener(new View.OnTouchListener() {
	public boolean onTouch(View view, MotionEvent event) {
	  _main.hideURL();
	  return true;
	}
      });
  }

  public View getContentView() {
    return _mainView;
  }
  
  public View getInputField() {
    return _url;
  }

  public void onShow() {
    _url.requestFocus();
    showing = true;
  }

  public void onHide() {
    _url.clearFocus();
    // Closes any open suggestion list so it does not stay on screen after the input is hidden.
    _url.dismissDropDown();
    showing = false;
  }

  public boolean isShowing() {
    // The flag alone can stay true if the view is detached without onHide, so attachment is
    // checked too.
    return showing && _mainView.getParent() != null;
  }

  public void setURL(String url) {
    _url.setText(url);
    _url.selectAll();
  }

  public String getURL() {
    return _url.getText().toString();
  }

  public void onKeyDown(int key, KeyEvent evt) {
    // clear the input area first
    _url.setText("");
    // The field is emptied before the key is forwarded, so a key typed while the input opens
    // starts a fresh address.
    _url.onKeyDown(key, evt);
  }
}
