/*
 * Holds an ordered list of windows for a selector widget and builds each item view from scratch.
 * getView inflates a frame and puts in a DummyWebView for the window at that position. When the
 * adapter is live, it also adds a close image in the top right corner. Every change to the list
 * calls notifyDataSetChanged so the widget asks for its views again. A close tap only passes the
 * position to the selector's listener and leaves the list change to that listener.
 */
package com.wellato.steel;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;

import java.util.ArrayList;

/**
 * The window selector's items: each window's picture in a frame, with a close control in a live
 * selector.
 */
public class ImageAdapter extends BaseAdapter {

	static final int MAX_WINDOWS = 8;

	Activity _ctx;
	WindowSelector _selector;
	boolean _live;
	ArrayList<WindowList.WebWindow> _windows = new ArrayList<WindowList.WebWindow>();

	public ImageAdapter(Activity ctx, WindowSelector selector, boolean live) {
		_ctx = ctx;
		_selector = selector;
		_live = live;
	}

	public void add(WindowList.WebWindow w) {
		_windows.add(w);
		notifyDataSetChanged();
	}

	public void remove(int ix) {
		_windows.remove(ix);
		notifyDataSetChanged();
	}

	public void clear() {
		_windows.clear();
		notifyDataSetChanged();
	}

	public boolean maxedOut() {
		// This is true from 8 windows on. add does not check it, so callers must.
		return _windows.size() >= MAX_WINDOWS;
	}

	@Override
	public int getCount() {
		return _windows.size();
	}

	@Override
	public Object getItem(int ix) {
		return _windows.get(ix);
	}

	@Override
	public long getItemId(int ix) {
		return ix;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		// convertView is never reused, so each call inflates a new frame.
		FrameLayout frame = (FrameLayout) _ctx.getLayoutInflater().inflate(R.layout.windowselitem,
				parent, false);
		frame.setBackgroundResource(R.drawable.windowframe);
		frame.addView(new DummyWebView(_ctx, _windows.get(position)));
		if (_live) {
			ImageView close = new ImageView(_ctx);
			close.setImageResource(R.drawable.close);
			close.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// position is fixed when this view is built. After a removal the views must be
					// rebuilt so the indexes stay in line, which notifyDataSetChanged prompts.
					_selector.getListener().remove(position);
				}
			});
			frame.addView(close, new FrameLayout.LayoutParams(
					ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
					android.view.Gravity.TOP | android.view.Gravity.RIGHT));
		}
		return frame;
	}
}
