/*
 * Builds a single dialog view for adding or editing a bookmark, filled in from the given Bookmark,
 * and writes the edits back into that same object. The constructor inflates and wires the view
 * once. show() may be called again; each call wraps the view in a new SteelDialog and sets the
 * heading and button text. On confirm, the title, URL and tags are copied into the Bookmark and
 * passed to Steel.bookmarkPage. The tags are the checked entries in the tag strip plus any words
 * typed into the new-tags field.
 */
package com.wellato.steel;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.wellato.widget.Checkbox;
import com.wellato.widget.HorizontalListView;

import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

/**
 * Bookmark editor
 */
public class EditBookmark {

	static final String TAG="EditBM";
	static final String BM_KEY="bookmark";
	TextView _head;
	Button add;
	EditText _nTags;
	HorizontalListView _tagListView;

	Bookmarks _bmarks;
	Intent _intent;
	Steel _main;
	Bookmark _bm;
	View _view;
	Dialog _dia;
	ABMTagAdapter _adapter;

	public EditBookmark(Steel main, Bookmark bm) {
		_main = main;
		_bmarks = Bookmarks.getInstance();
		_bm = bm;
		init();
	}

	public void show(boolean editflag) {
		if(editflag) {
			_head.setText("Edit Bookmark");
			add.setText("Change");
		} else {
			_head.setText("Add Bookmark");
			add.setText("Add");
		}
		// A new dialog is made on every call. hide() dismisses only the latest one.
		_dia = new SteelDialog(_main);
		// the view may still sit in the dialog of an earlier show()
		if (_view.getParent() != null) {
			((ViewGroup)_view.getParent()).removeView(_view);
		}
		_dia.setContentView(_view);
		_dia.show();
	}

	public void hide() {
		_dia.dismiss();
	}

	private void init() {
		_view = _main.getLayoutInflater().inflate(R.layout.addbm_dialog, null);
		_head = (TextView)_view.findViewById(R.id.addbm_head);
		add = (Button)_view.findViewById(R.id.addbm_add);
		final EditText title = (EditText)_view.findViewById(R.id.addbm_title);
		final EditText url = (EditText)_view.findViewById(R.id.addbm_url);
		Button can = (Button)_view.findViewById(R.id.addbm_cancel);
		_tagListView = (HorizontalListView)_view.findViewById(R.id.addbm_taglist);
		_tagListView.setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE);
		_nTags = (EditText)_view.findViewById(R.id.addbm_ntags);

		title.setText(_bm.getTitle());
		url.setText(_bm.getURL());

		// The adapter holds the tag list returned by the Bookmarks singleton.
		_adapter = new ABMTagAdapter(_bmarks.getTags());
		_tagListView.setAdapter(_adapter);

		// Ticks each checkbox whose tag the bookmark already has, so editing starts from the
		// bookmark's current tags.
		for(int i = 0; i < _adapter.getCount(); i++) {
			if(_bm.hasTag((String)_adapter.getItem(i))) ((Checkbox)_tagListView.getChild(i)).setSelected(true);
		}
		
		add.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The dialog is closed first. Its fields are still read afterwards.
				hide();
				
				String t = title.getText().toString();
				String u = url.getText().toString();
				_bm._title = t;
				_bm._url = u;
				
				// Checked tags come first, then the typed ones. Duplicates are not removed here.
				List<Object> tags = _tagListView.getSelectedItems();
				ArrayList<String> ntags = new ArrayList<String>();
				for(Object o : tags) {
					ntags.add((String)o);
				}
				
				String tt = _nTags.getText().toString();
				// The default delimiters split on whitespace: "news  tech" gives "news" and
				// "tech", and an empty field adds nothing.
				StringTokenizer st = new StringTokenizer(tt);
				while(st.hasMoreTokens()) {
					String tag = st.nextToken();
					ntags.add(tag);
				}
				
				_bm.setTags(ntags);
				_main.bookmarkPage(_bm);
			}
		});

		can.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				hide();
			}
		});
	}

	class ABMTagAdapter extends BaseAdapter {

		ArrayList<String> _tags;

		public ABMTagAdapter(ArrayList<String> tags) {
			_tags = tags;
		}

		@Override
		public int getCount() {
			return _tags.size();
		}

		@Override
		public Object getItem(int position) {
			return _tags.get(position);
		}

		@Override
		public long getItemId(int position) {
			// The id is simply the position in _tags.
			return position;
		}

		@Override
		public View getView(int position, View view, ViewGroup parent) {
			// A recycled view is reused as it is. Only new Checkbox views get the text size and
			// background.
			TextView tv = (TextView)view;
			if(tv == null) {
				tv = new Checkbox(_main);
				tv.setTextSize(18);
				tv.setBackgroundResource(R.drawable.checkbox_bg);
			}
			tv.setText(_tags.get(position));
			return tv;
		}

	}

}
