/*
 * Shows a list of items in a cancelable dialog and runs the picked item's own click handler. The
 * view is inflated once at construction, while the dialog is created on the first show and reused
 * afterwards; a subclass can supply its own dialog by overriding makeDialog.
 */
package com.wellato.widget;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.wellato.steel.R;

public class Menu {

	static final String TAG = "Menu";
	
	MenuAdapter _adapter;	// holds the items to display, and their click handlers.
	
	protected Context _ctx;
	Dialog _dialog;
	View _view;
	ListView _list;
	TextView _title;
	
	public Menu(Context ctx) {
		_ctx = ctx;
		init();
	}
	
	public void setMenuAdapter(MenuAdapter adapter) {
		_adapter = adapter;
		_list.setAdapter(_adapter);
	}
	
	public MenuAdapter getMenuAdapter() {
		return _adapter;
	}
	
	public void setTitle(String title) {
		// A null title hides the view; a later non-null title sets the text and shows it again.
		if (title != null) {
			_title.setText(title);
			_title.setVisibility(View.VISIBLE);
		} else
			_title.setVisibility(View.GONE);
	}
	
	public void show() {
		if (_dialog == null) {
			_dialog = makeDialog();
			_dialog.setContentView(_view);
		}
		_dialog.show();
	}
	
	public void hide() {
		// Does nothing before the first show, since no dialog exists yet.
		if (_dialog != null)
			_dialog.dismiss();
	}
	
	protected Dialog makeDialog() {
		Dialog d = new Dialog (_ctx);
		d.setCancelable(true);
		d.setCanceledOnTouchOutside(true);
		return d;
	}
	
	private void init() {
		_view = ((LayoutInflater)_ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.menu, null);
		_title = (TextView)_view.findViewById(R.id.menu_title);
		_list = (ListView)_view.findViewById(R.id.menu_list);
		_list.setClickable(true);
		_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View v, int pos, long id) {
				// Looks the item up by list position and dismisses the menu before running its
				// handler with the clicked row view.
				MenuAdapter.Item it = _adapter.getItem(pos);
				hide();
				it.clickHandler.onClick(v);;
			}
		});
	}
}
