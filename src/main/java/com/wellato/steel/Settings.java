/*
 * Builds, shows, saves and applies the browser's settings screen. The constructor builds a list of
 * entries (section titles, on/off flags, multi-choice lists and one-shot actions). Each entry has
 * a Handler that copies its value into a field here or into the Steel activity. load() then reads
 * name/value rows from the settings content provider and runs the handler of each entry whose
 * label matches. show() puts a list of the entries on screen, and hide() takes it down, pushes the
 * fields into each registered WebSettings and saves on a background thread. Labels act as the
 * storage keys, so renaming one orphans its saved value.
 */
package com.wellato.steel;

import android.content.ContentValues;
import android.database.Cursor;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebSettings;
import android.webkit.WebSettings.LayoutAlgorithm;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Observable;
import java.util.Vector;

/**
 * The last constructed instance is kept in a static field for getInstance(). Observable is
 * extended, but notifyObservers is overridden to use a separate list of observers that wrap
 * WebSettings.
 */
public class Settings extends Observable {

	final static String TAG = "settings";
	
	final static int TYPE_FLAG = 1;
	final static int TYPE_MULTI = 2;
	
	/** -- constants */
	
	final static String SET_IMAGES = "Load Images";
	final static String SET_AGENT = "User Agent";
	final static String SET_CACHE = "Clear Cache";
	final static String LOAD_IMAGES = "Load Images";
	
	final static String SLIDER_MANUAL = "Manual";
	final static String SLIDER_LONG = "5 sec.";
	final static String SLIDER_SHORT = "2 sec.";
	final static String SLIDER_BUBBLE = "Show Bubble";
	final static String SLIDER_BUBBLESTOP = "Show Bubble/Enable Stop";
	final static String SLIDER_BUBBLEOFF = "Show Controls";
	final static String FILE = "prefs.dat";
	/**
	 * Set by the constructor; it stays null until a Settings has been constructed.
	 */
	static Settings instance;
	/**
	 * The position of each name is stored in userAgent and passed unchanged to
	 * WebSettings.setUserAgent(int), so the order carries meaning.
	 */
	static String[] UAGENTS = {"Android", "Desktop", "iPhone"};
	/**
	 * The position of each name is stored in cacheMode and handed to WebSettings.setCacheMode, so
	 * the order must match those mode numbers.
	 */
	static String[] CACHE_MODE = {"Normal", "Cache Over Network", "No Cache", "Cache Only" };
	static String[] ALG_NAMES = {"Normal", "Single Column", "Narrow Column" };
	/**
	 * These are parallel to ALG_NAMES and hold enum constant names, so LayoutAlgorithm.valueOf can
	 * turn the stored string back into the enum.
	 */
	static String[] ALG_VALUES = {LayoutAlgorithm.NORMAL.name(), LayoutAlgorithm.SINGLE_COLUMN.name(),
									LayoutAlgorithm.NARROW_COLUMNS.name()};
	static String[] startPageModes = {"Empty page", "Home page", "Last page"};
	/**
	 * These must stay numeric strings, because the zoom handler parses the chosen one with
	 * Integer.parseInt.
	 */
	static String[] initialScaleValues = {"60", "80", "100", "120", "140"};
	static String[] SLIDER_MODE = {SLIDER_LONG, SLIDER_SHORT, SLIDER_MANUAL};
	static String[] BUBBLE_MODE = {SLIDER_BUBBLEOFF, SLIDER_BUBBLE, SLIDER_BUBBLESTOP };
	
	public static Settings getInstance() {
		return instance;
	}

	View _view;
	ArrayList<SettingValue> _settings;
	
	ListView _list;
	ArrayAdapter<SettingValue> _adapter;
	
	/**
	 * Fields from here down are copied into every registered WebSettings by Observer.update.
	 * multiWindows and useWideView have no entry in the list, so they keep these defaults.
	 */
	int initialScale = 100;
	boolean multiWindows = true;
	boolean useWideView = true;
	boolean loadImages = true;
	boolean allowJavascript = true;
	boolean jsWindows = true;
	int userAgent = 0;
	int cacheMode = 0;
	LayoutAlgorithm layoutAlgorithm = LayoutAlgorithm.NARROW_COLUMNS;
	boolean saveFormData = false;
	boolean savePasswords = false;
	boolean allowCookies = true;

	String homePage = "http://www.google.com";

	Vector<Observer> _observers = new Vector<Observer>();
	Steel _main;
	
	/**
	 * buildSettings must run before load(), because load() finds entries by label in _settings.
	 * Running their handlers is what applies saved values to the fields and the activity. The home
	 * page then comes from the homepage bookmark if there is one, else it stays at the default.
	 */
	public Settings(Steel ctx){
		_main = ctx;
		instance = this;
		buildSettings();
		load();
		Bookmark bm = Bookmarks.getInstance().getHomepage();
		setHomePage(bm != null ? bm.getURL() : homePage);
	}

	public String getHomePage() {
		return homePage;
	}
	/**
	 * A null url is ignored, so the previous home page stays.
	 */
	public void setHomePage(String url) {
		if (url != null)
			homePage = url;
	}
	
	public int getInitialScale(){
		return initialScale;
	}
	
	/**
	 * Rebuilds the entries first so each control shows the current field and activity values, not
	 * those from when the screen was last shown.
	 */
	public void show(){
		buildSettings();

		_view = _main.getLayoutInflater().inflate(R.layout.settings, null);
		_list = (ListView) _view.findViewById(R.id.settings);
		_list.setAdapter(_adapter);
		
		((ViewGroup)_main.getMainView()).addView(_view);
		_main.hideSoftKB(_main.getMainView());
	}
	
	/**
	 * Hide the settings screen
	 */
	public void hide(){
		((ViewGroup)_main.getMainView()).removeView(_view);
		// Observers are updated before the save starts, so WebViews get the new values even if
		// saving is slow. save() runs off the UI thread so the content provider writes do not
		// block it.
		notifyObservers();
		Thread t = new Thread(new Runnable() {			
			@Override
			public void run() {
				save();				
			}
		});
		t.start();
	}
	
	/**
	 * Each entry's initial state is read from the current field or activity getter, and its
	 * handler writes the user's change straight back. A fresh list and adapter replace the old
	 * ones on every call.
	 */
	private void buildSettings(){
		_settings = new ArrayList<SettingValue>();
		
		/* Steel specific prefs */
		SettingValue title = new SettingValue("Device Settings");
		_settings.add(title);
		
		final Flag li = new Flag("Fullscreen Mode", _main.getFullScreen());
		li.setHandler(new Handler() {
			@Override
			void handle() {
				_main.setFullScreen(li.state);				
			}
		});
		_settings.add(li);
		
		final @SuppressWarnings("unchecked")
		MultiChoice<String> slideMode = new MultiChoice<String>("Slider Mode", SLIDER_MODE, SLIDER_MODE);
		// setSelectedValue leaves the default first choice when the activity's mode matches no
		// value.
		slideMode.setSelectedValue(_main.getSlideMode());
		slideMode.setHandler(new Handler() {
			@Override
			void handle() {
				_main.setSlideMode(slideMode.selected);
			}
		});
		_settings.add(slideMode);

		final @SuppressWarnings("unchecked")
		MultiChoice<String> bubbleMode = new MultiChoice<String>("Loading", BUBBLE_MODE, BUBBLE_MODE);
		bubbleMode.setSelectedValue(_main.getBubbleMode());
		bubbleMode.setHandler(new Handler() {
			@Override
			void handle() {
				_main.setBubbleMode(bubbleMode.selected);
			}
		});
		_settings.add(bubbleMode);
		
		final Flag li1 = new Flag("Left Handed", _main.getLeftHanded());
		li1.setHandler(new Handler() {
			@Override
			void handle() {
				_main.setLeftHanded(li1.state);				
			}
		});
		_settings.add(li1);

		/* Browser specific prefs */
		SettingValue title1 = new SettingValue("Browser Settings");
		_settings.add(title1);

		String[] choices = startPageModes;
		final @SuppressWarnings("unchecked") 
		MultiChoice<String> pageMode = new MultiChoice<String>("Start with ", choices, choices);
		// The string is assigned directly, so it has to equal one of the choices for
		// getSelectedIndex to find it.
		pageMode.selected = _main.getStartPageMode();
		pageMode.setHandler(new Handler() {
			@Override
			void handle() {
				_main.setStartPageMode(pageMode.selected);				
			}
		});
		_settings.add(pageMode);
		
		choices = initialScaleValues;
		final  @SuppressWarnings("unchecked") 
		MultiChoice<String> iScale = new MultiChoice<String>
								("Initial zoom (%) ", choices, choices);
		// For example, an initialScale of 100 becomes "100", which is at index 2 of
		// initialScaleValues.
		iScale.selected = Integer.toString(initialScale);
		iScale.setHandler(new Handler() {
			@Override
			void handle() {
				initialScale = Integer.parseInt(iScale.selected);
				_main.setInitialScale(initialScale);				
			}
		});
		_settings.add(iScale);

		final Flag li2 = new Flag("Load Images", loadImages);
		li2.setHandler(new Handler() {
			@Override
			void handle() { loadImages = li2.state; }
		});
		_settings.add(li2);

		final Flag fl = new Flag("Enable Javascript", allowJavascript);
		fl.setHandler(new Handler() {
			@Override
			void handle() { allowJavascript = fl.state; }			
		});
		_settings.add(fl);
		
		final Flag fl1 = new Flag("Allow Windows", jsWindows);
		fl1.setHandler(new Handler() {
			@Override
			void handle() { jsWindows = fl1.state; }			
		});
		_settings.add(fl1);
		
		choices = UAGENTS;
		final @SuppressWarnings("unchecked") 
		MultiChoice<String> uagent = new MultiChoice<String>
							("User Agent", choices, choices);
		// userAgent holds an index, so it is turned back into its display name here.
		uagent.selected = UAGENTS[userAgent];
		uagent.setHandler(new Handler() {
			@Override
			void handle() { 
				userAgent = uagent.getSelectedIndex(); 
			}			
		});
		_settings.add(uagent);
		
		choices = CACHE_MODE;
		final @SuppressWarnings("unchecked") 
		MultiChoice<String> cache = new MultiChoice<String>
							("Cache Mode", choices, choices);
		// A cacheMode of -1 is shown as the first entry, "Normal".
		int mode = cacheMode==-1 ? 0 : cacheMode;
		cache.selected = CACHE_MODE[mode];
		cache.setHandler(new Handler() {
			@Override
			void handle() { 
				cacheMode = cache.getSelectedIndex();
			}			
		});
		_settings.add(cache);
		
		final @SuppressWarnings("unchecked") 
		MultiChoice<String> alg = new MultiChoice<String>
							("Layout Algorithm", ALG_NAMES, ALG_VALUES);
		String current = layoutAlgorithm.name();
		// With the default NARROW_COLUMNS, the name matches the third value, so "Narrow Column" is
		// selected.
		alg.setSelectedValue(current);
		alg.setHandler(new Handler() {
			@Override
			void handle() { 
				// The selected display name is mapped to its parallel enum name, then parsed into
				// the enum.
				layoutAlgorithm = LayoutAlgorithm.valueOf(alg.getSelectedValue());
			}			
		});
		_settings.add(alg);
		
		/* Privacy */
		SettingValue title2 = new SettingValue("Privacy");
		_settings.add(title2);
		
		Flag fl2 = new Flag("Save Form Data", saveFormData);
		fl2.setHandler(new Handler() {
			@Override
			void handle() { saveFormData = fl2.state; }			
		});
		_settings.add(fl2);

		Flag fl3 = new Flag("Save Passwords", savePasswords);
		fl3.setHandler(new Handler() {
			@Override
			void handle() { savePasswords = fl3.state; }			
		});
		_settings.add(fl3);
		
		// The initial state comes from CookieManager rather than the allowCookies field, and the
		// handler writes straight back to CookieManager.
		final Flag fl4 = new Flag("Allow Cookies", CookieManager.getInstance().acceptCookie());
		fl4.setHandler(new Handler() {
			@Override
			void handle() { 
				CookieManager.getInstance().setAcceptCookie(fl4.state); 
			}			
		});
		_settings.add(fl4);
		
		/* Data management */
		SettingValue title3 = new SettingValue("Data Management");
		_settings.add(title3);
		
		// Actions carry no state, and save() skips them, so only their handlers matter.
		Action cc = new Action("Clear Cache");
		cc.setHandler(new Handler() {
			@Override
			void handle() { _main.clearCache(); }			
		});
		_settings.add(cc);
		
		final Flag fl5 = new Flag("Clear Cache On Exit", _main.getClearCache());
		fl5.setHandler(new Handler() {
			@Override
			void handle() { 
				_main.setClearCache(fl5.state); 
			}			
		});
		_settings.add(fl5);
		
		Action cc5 = new Action("Clear Form Data");
		cc5.setHandler(new Handler() {
			@Override
			void handle() { _main.clearFormData(); }			
		});
		_settings.add(cc5);
		
		Action cc6 = new Action("Clear Passwords");
		cc6.setHandler(new Handler() {
			@Override
			void handle() { _main.clearPasswords(); }			
		});
		_settings.add(cc6);
		
		Action cc7 = new Action("Clear History");
		cc7.setHandler(new Handler() {
			@Override
			void handle() { _main.clearHistory(); }			
		});
		_settings.add(cc7);
		
		Action cc4 = new Action("Clear Cookies");
		cc4.setHandler(new Handler() {
			@Override
			void handle() { 
				// All cookies are removed and then synced so the removal is persisted by
				// CookieSyncManager.
				CookieManager.getInstance().removeAllCookie();
				CookieManager.getInstance().removeExpiredCookie();
				CookieSyncManager.getInstance().sync();
				_main.showToast("Cookies cleared");
				}			
		});
		_settings.add(cc4);
		
		// The layout resource passed is never used, because getView is overridden and inflates its
		// own layout per entry type.
		_adapter = new ArrayAdapter<SettingValue>(_main, -1) {
			@Override
			public SettingValue getItem(int ix) {
				return _settings.get(ix);
			}
			public View getView(int pos, View view, ViewGroup parent) {
				
				SettingValue val = _settings.get(pos); 
				// The row type is chosen by the entry's class, and any plain SettingValue is drawn
				// as a section title. A new view is inflated on every call; the recycled view is
				// not reused.
				return val instanceof Flag ? buildFlag((Flag)val, view) : 
							val instanceof Action ? buildAction((Action)val, view) :
							val instanceof MultiChoice ? buildMulti((MultiChoice)val, view) :
								buildTitle(val, view);
			}
		};
		// Adding the entries gives the adapter the right count; getItem and getView still read
		// _settings.
		for (SettingValue setting : _settings)
			_adapter.add(setting);
	}
	
	/**
	 * Returns the first entry with this exact label, or null when none matches.
	 */
	private SettingValue getSetting(String label){
		for (SettingValue pref : _settings)
			if (pref.label.equals(label))
				return pref;
		return null;
	}
	
	private View buildTitle(SettingValue value, View view){
		View view1 = _main.getLayoutInflater().inflate(R.layout.set_title, null);
		TextView lbl = (TextView)view1.findViewById(R.id.set_titlelabel);
		lbl.setText(value.label);
		return view1;
	}
	/**
	 * On a click, the entry's state is updated from the checkbox before the handler runs, so the
	 * handler sees the new value.
	 */
	private View buildFlag(final Flag value, View view){
		View view1 = _main.getLayoutInflater().inflate(R.layout.set_flag, null);
		TextView lbl = (TextView)view1.findViewById(R.id.set_flaglabel);
		CheckBox box = (CheckBox)view1.findViewById(R.id.set_check);
		lbl.setText(value.label);
		box.setChecked(value.state);
		box.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				value.state = ((CheckBox)v).isChecked();
				value.handler.handle();
			}
		});
		view1.setBackgroundResource(android.R.drawable.list_selector_background);
		return view1;
	}

	private View buildAction(final Action value, View view){
		View view1 = _main.getLayoutInflater().inflate(R.layout.set_action, null);
		Button but = (Button)view1.findViewById(R.id.set_action);
		but.setText(value.label);
		but.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				value.handler.handle();
			}
		});
		view1.setBackgroundResource(android.R.drawable.list_selector_background);
		return view1;
	}

	/**
	 * The spinner lists the display strings and starts at the entry's current choice; a selection
	 * writes the chosen label back and runs the handler.
	 */
	private <T> View buildMulti(final MultiChoice<T> value, View view){
		View view1 = _main.getLayoutInflater().inflate(R.layout.set_choice, null);
		Spinner spinner = (Spinner)view1.findViewById(R.id.set_choice);
		TextView label = (TextView)view1.findViewById(R.id.set_choicelbl);
		
		label.setText(value.label);
		ArrayAdapter<String> ada = new ArrayAdapter<String>
					(_main, android.R.layout.simple_spinner_item, value.choices);
		ada.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinner.setAdapter(ada);
		spinner.setSelection(value.getSelectedIndex());
		spinner.setOnItemSelectedListener(new OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> arg0, View arg1, int ix,
					long arg3) {
				value.selected = value.choices[ix];
				value.handler.handle();
			}
			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
				// When nothing is selected, the entry falls back to its first choice.
				value.selected = value.choices[0];
				value.handler.handle();
			}			
		});
		view1.setBackgroundResource(android.R.drawable.list_selector_background);
		return view1;
	}
	
	/**
	 * Each row pairs an entry label with a stored string. Rows whose label matches no entry are
	 * skipped. A flag becomes true only when its string parses as "true" (any case), and a
	 * multi-choice stores the string as its selected label. The entry's handler then runs, so each
	 * loaded value reaches the fields or the activity.
	 */
	public void load(){
		Cursor c = _main.getContentResolver().query(DataProvider.SettingsData.CONTENT_URI, new String[] {
				"name",
				"value"}, null, null, null);
		
		if (c.moveToFirst()){
			int nc = c.getColumnIndex("name");
			int vc = c.getColumnIndex("value");
			do {
				String label = c.getString(nc);
				String val = c.getString(vc);
				SettingValue set = getSetting(label);				
				if (set != null){					
					if (set instanceof Flag){
						Flag f = (Flag)set;
						f.state = Boolean.parseBoolean(val);
					} else if (set instanceof MultiChoice) {
						MultiChoice<?> mc = (MultiChoice<?>)set;
						mc.selected = val;
					}
					set.handler.handle();
				}
			} while (c.moveToNext());
		}
		c.close();
	}
	
	/**
	 * If any row exists, all rows are deleted first. Then one row is inserted per flag and
	 * multi-choice entry, so titles and actions are never stored.
	 */
	public void save(){
			Cursor c = _main.getContentResolver().query(
					DataProvider.SettingsData.CONTENT_URI, new String[] {"_id"},
					null, null, null);
			
			if (c.moveToFirst()){
				c.close();
				_main.getContentResolver().delete(DataProvider.SettingsData.CONTENT_URI, null, null);
			} else {
				c.close();
			}
			
			for (SettingValue pref: _settings){
				ContentValues vals = new ContentValues();
				vals.put("name", pref.label);
				if (pref instanceof Flag){
					Flag f = (Flag)pref;
					vals.put("value", Boolean.toString(f.state));
					_main.getContentResolver().insert(DataProvider.SettingsData.CONTENT_URI, vals);
				} else if (pref instanceof MultiChoice) {
					MultiChoice<?> mc = (MultiChoice<?>)pref;
					vals.put("value", mc.selected);
					_main.getContentResolver().insert(DataProvider.SettingsData.CONTENT_URI, vals);
				}
			}
	}
	

	/**
	 * The label is both the text shown and the key used by load() and save(). Titles never get a
	 * handler.
	 */
	class SettingValue {
		Handler handler;
		String label;
		public SettingValue(String label){
			this.label = label;
		}
		public void setHandler(Handler h){
			handler = h;
		}
	}
	class FloatValue extends SettingValue {
		public float value;
		public FloatValue(String l, float v){
			super(l);
			value = v;
		}
	}
	class StringValue extends SettingValue {
		public String value;
		public StringValue(String l, String v){
			super(l);
			value = v;
		}
	}
	class Flag extends SettingValue {
		public boolean state;
		public Flag(String lbl, boolean state){
			super(lbl);
			this.state = state;
		}
	}
	class Action extends SettingValue {
		public Action(String l){
			super(l);
		}
	}
	/**
	 * choices holds the display strings, and values holds a parallel array of underlying values.
	 * selected stores the display string, not the value. The constructor reads choices[0], so
	 * choices must not be empty.
	 */
	class MultiChoice<T> extends SettingValue {
		public String[] choices;
		public T[] values; 
		public String selected;
		public MultiChoice(String label, String[] cs, T[] vals){
			super(label);
			choices = cs;
			values = vals;
			selected = choices[0];
		}
		/**
		 * Finds the position of selected in choices, for example "2 sec." in SLIDER_MODE gives 1.
		 * When nothing matches, it returns choices.length.
		 */
		public int getSelectedIndex(){
			int ix = 0;
			for (String s : choices){
				if (s.equals(selected))
					break;
				ix++;
			}
			return ix;
		}
		/**
		 * Returns the value at the same position as the selected display string, or null if that
		 * string is not among the choices.
		 */
		public T getSelectedValue(){
			int ix = 0;
			for (String s : choices){
				if (s.equals(selected))
					return values[ix];
				ix++;
			}
			return null;
		}
		/**
		 * This calls v.equals, so v must not be null. When no value matches, selected stays
		 * unchanged.
		 */
		public void setSelectedValue(T v){
			int ix = 0;
			for (T o : values){
				if (v.equals(o)){
					selected = choices[ix];
					break;
				}
				ix++;
			}
		}
	}
	
	abstract class Handler {
		abstract void handle();
	}
	
	/**
	 * The returned Observer is the handle to pass to deleteObserver. Settings reach the
	 * WebSettings only on the next notifyObservers.
	 */
	public Observer addObserver(WebSettings s){
		Observer o = new Observer(s); 
		_observers.add(o);
		return o;
	}
	
	public void deleteObserver(Observer o){
		_observers.remove(o);
	}

	@Override
	public void notifyObservers() {
		for (Observer observer : _observers)
			observer.update(this, null);
	}
	
	/**
	 * Each wrapper holds one WebSettings and reads the outer Settings fields at update time, so it
	 * always applies the latest values.
	 */
	class Observer implements java.util.Observer {
		
		WebSettings _settings;
		
		public Observer(WebSettings sets){
			_settings = sets;
		}
		
		@Override
		public void update(Observable observable, Object data) {
			_settings.setSupportMultipleWindows(multiWindows);
			_settings.setUseWideViewPort(useWideView);
			_settings.setLoadsImagesAutomatically(loadImages);
			_settings.setJavaScriptEnabled(allowJavascript);
			_settings.setJavaScriptCanOpenWindowsAutomatically(jsWindows);
			// The stored index into UAGENTS is passed through as is.
			_settings.setUserAgent(userAgent);
			// The stored index into CACHE_MODE is passed through as the cache mode number.
			_settings.setCacheMode(cacheMode);
			_settings.setLayoutAlgorithm(layoutAlgorithm);
			_settings.setSaveFormData(saveFormData);
			_settings.setSavePassword(savePasswords);
		}
		
	}
}
