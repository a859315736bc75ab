/*
 * Shows every item of a ListAdapter side by side in a horizontally scrolling row, storing each
 * item's selected flag on its view. setAdapter and onDataChanged rebuild all children; a child's
 * click reaches onClick, which updates selection by choice mode and reports the position to the
 * item click listener. Child index equals adapter position, which getSelection and
 * getSelectedItems rely on.
 */
package com.wellato.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;

import com.wellato.steel.DummyWebView;

import java.util.ArrayList;
import java.util.List;

public class HorizontalListView extends LinearLayout implements View.OnClickListener {

	static final String TAG = "hlv";
	static final int PAD = 5;
	LinearLayout.LayoutParams FULL = 
		new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
	LinearLayout.LayoutParams CONTENT = 
		new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
	
	int _choiceMode = AbsListView.CHOICE_MODE_SINGLE;
	
	Context _ctx;
	ListAdapter _adapter;
	/**
	 * Sole child of _scroller; holds one view per adapter item, in adapter order.
	 */
	LinearLayout _content;
	HorizontalScrollView _scroller;
	
	public HorizontalListView(Context context) {
		super(context);
		_ctx = context;

		super.setOrientation(HORIZONTAL);
		
		_scroller = new HorizontalScrollView(_ctx);
		_scroller.setLayoutParams(FULL);
		this.addView(_scroller);
		
		_content = new LinearLayout(_ctx);
		// Only this constructor gives the row 4 px of bottom padding.
		_content.setPadding(0, 0, 0, 4);
		_content.setLayoutParams(CONTENT);
		_scroller.addView(_content);
	}
	
	public HorizontalListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		_ctx = context;

		super.setOrientation(HORIZONTAL);
		
		_scroller = new HorizontalScrollView(_ctx);
		_scroller.setLayoutParams(FULL);
		this.addView(_scroller);
		
		_content = new LinearLayout(_ctx);
		_content.setLayoutParams(CONTENT);
		_scroller.addView(_content);
	}

	public List<Boolean> getSelection() {
		List<Boolean> res = new ArrayList<Boolean>(_content.getChildCount());
		for (int i = 0; i < _content.getChildCount(); i++)
			res.add((_content.getChildAt(i)).isSelected());
		return res;
	}
	
	public List<Object> getSelectedItems() {
		List<Object> res = new ArrayList<Object>(_content.getChildCount());
		for (int i = 0; i < _content.getChildCount(); i++)
			if ((_content.getChildAt(i)).isSelected())
				res.add(_adapter.getItem(i));
		return res;
	}
	
	AdapterView.OnItemClickListener oicl;
	public void setOnItemClickListener(AdapterView.OnItemClickListener oicl) {
		this.oicl = oicl;
	}
	
	public void setAdapter(ListAdapter adapter) {
		_adapter = adapter;
		rebuildChildren();
	}
	
	public void onDataChanged() {
		rebuildChildren();
	}
	
	public ListAdapter getAdapter() {
		return _adapter;
	}
	
	public void setChoiceMode(int cMode) {
		_choiceMode = cMode;
	}
	
	private void rebuildChildren() {
		View v;
		// Discards all existing views and their selection flags; getView gets no recycled view,
		// and each child gets 5 px padding on every side and this view as click listener.
		int n = _adapter.getCount();
		_content.removeAllViews();
		for (int i = 0; i < n; i++) {
			v = _adapter.getView(i, null, _content);
			v.setPadding(PAD, PAD, PAD, PAD);
			_content.addView(v);
			v.setOnClickListener(this);
		}
		invalidate();
	}
	
	public View getChild(int ix) {
		return _content.getChildAt(ix);
	}
	
	public View getSelectedView() {
		return null;
	}

	public void setSelection(int i) {
		// requestChildFocus on a HorizontalScrollView scrolls the given child into view.
		_scroller.requestChildFocus(getChild(i), getChild(i));
	}
	
	private int getViewIndex(View v) {
		for (int i = 0; i < _content.getChildCount(); i++)
			if (_content.getChildAt(i) == v)
				return i;
		return -1;
	}
	@Override
	public void onClick(View v) {
		// Clicking a selected child deselects it; otherwise single choice mode first clears the
		// others, so with item 0 selected a click on item 2 leaves only item 2 selected, while
		// other modes let selections accumulate.
		if (v.isSelected()) {
			v.setSelected(false);
		} else {
			if (_choiceMode == AbsListView.CHOICE_MODE_SINGLE)
				for (int i = 0; i < _content.getChildCount(); i++)
					if (_content.getChildAt(i).isSelected())
						_content.getChildAt(i).setSelected(false);
			v.setSelected(true);
		}
		// call on item clicked handler.
		if (oicl != null) {
			int ix = getViewIndex(v);
			if (ix != -1)
				oicl.onItemClick(null, v, ix, 0);
			else
				Log.i(TAG, "no view found for click");
		}
	}

	/**
	 * Logs each row child and, for FrameLayout children, each of their children, calling printView
	 * on any DummyWebView among them.
	 */
	public void printLayers() {
		for (int i = 0; i < _content.getChildCount(); i++) {
			View v = _content.getChildAt(i);
			Log.i(TAG, "content child: " + v);
			if (v instanceof FrameLayout) {
				FrameLayout fl = (FrameLayout)v;
				for (int ci = 0; ci < fl.getChildCount(); ci++) {
					View fv = fl.getChildAt(ci);
					Log.i(TAG, "frame child: " + fv);
					if (fv instanceof DummyWebView) {
						DummyWebView wf = (DummyWebView)fv;
						wf.printView();
					}
				}
			}
		}
	}
}
