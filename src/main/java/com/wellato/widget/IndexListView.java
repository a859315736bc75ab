/*
 * Stacks a horizontal index row above a vertical ListView and tells an IndexListFilter whenever
 * the chosen index items change. A click on an index item collects every selected index item and
 * passes them to the filter. notifyDataSetChanged rebuilds the index row and passes null to the
 * filter.
 */
package com.wellato.widget;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;

import java.util.List;

public class IndexListView extends LinearLayout {

	HorizontalListView _index;		// horizontal list of indexes or categories
	ListView _data;					// list of items for the selected category
	BaseAdapter _iAdapter;
	SelectionListAdapter _dAdapter;
	IndexListFilter _filter;
	List<Object> _selection;
	LinearLayout _topPanel;
	
	Context _ctx;
	
	public IndexListView(Context context) {
		super(context);
		_ctx = context;
		init();
	}

	public IndexListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		_ctx = context;
		init();
	}
	
	public void addIndexView(View v) {
		// Inserted at position 0, so each added view appears left of the index row and left of any
		// view added before it.
		_topPanel.addView(v, 0);
	}
	
	public ListView getDataListView() {
		return _data;
	}
	
	public View getIndexListView() {
		return _index;
	}
	
	public void setFilter(IndexListFilter filter) {
		_filter = filter;
	}
	
	public void setChoiceMode(int iChoice, int dChoice) {
		_index.setChoiceMode(iChoice);
		_data.setChoiceMode(dChoice);
	}
	
	public void notifyDataSetChanged() {
		_iAdapter.notifyDataSetChanged();
		_index.onDataChanged();
		_selection = null;
		// Rebuilding the row drops every selection, so the filter gets null; setFilter must have
		// been called before this and before any index click.
		_filter.filter(null);
	}
	
	public void setAdapters(BaseAdapter idxAdapter, SelectionListAdapter adapter) {
		_iAdapter = idxAdapter;
		_dAdapter = adapter;
		// setAdapter already rebuilds the row, so the following onDataChanged rebuilds it a second
		// time.
		_index.setAdapter(_iAdapter);
		_index.onDataChanged();
		_data.setAdapter(_dAdapter);
	}
	
	AdapterView.OnItemClickListener _indexClickHandler = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View itemview, int pos, long id) {
			filterData();
		}
	};
	
	private void filterData() {
		_selection = _index.getSelectedItems();
		// Sized to the selection, so with nothing selected the filter gets an empty array rather
		// than null.
		Object[] sel = new Object[_selection.size()];
		sel = _selection.toArray(sel);
		_filter.filter(sel);
	}	
	
	private void init() {
		this.setOrientation(LinearLayout.VERTICAL);
		LinearLayout.LayoutParams lp1 = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
		LinearLayout.LayoutParams lp2 = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
		
		// build the panel to hold the view
		_topPanel = new LinearLayout(_ctx);
		_topPanel.setOrientation(LinearLayout.HORIZONTAL);
		
		_topPanel.setLayoutParams(lp2);
		
		_index = new HorizontalListView(_ctx);
		_index.setDrawingCacheBackgroundColor(Color.BLACK);
		_index.setLayoutParams(lp2);
		_data = new ListView(_ctx);
		_data.setLayoutParams(lp1);
		_data.setClickable(true);
		_data.setFocusable(true);
		_data.setFocusableInTouchMode(true);
		
		_topPanel.addView(_index);
		this.addView(_topPanel);
		this.addView(_data);
		
		// This wiring routes every index click to filterData.
		_index.setOnItemClickListener(_indexClickHandler);
	}
}
