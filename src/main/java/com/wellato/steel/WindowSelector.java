/*
 * Presents windows as a horizontal list with a "new window" button, turning taps and the back key
 * into integer codes for one Listener. Adapter, selection and item clicks are forwarded to the
 * inner HorizontalListView inflated from the layout, so this view mostly delegates to it. Adding
 * or removing a window updates the ImageAdapter, tells the list its data changed, then enables or
 * disables the add button by whether the adapter is full.
 */
package com.wellato.steel;

import android.app.Activity;
import android.graphics.Color;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListAdapter;

import com.wellato.widget.HorizontalListView;

public class WindowSelector extends AdapterView<ListAdapter> implements
        AdapterView.OnItemClickListener {

    // WindowSelector.onclick() callback position codes
    public static final int CANCEL = -99;
    public static final int NEW_TAB = -1;

    static final String TAG = "wsel";

    private static final int SPACING = 10;

    public View _mainView;

    // there's a ListView, and a 'New Window' [+] ImageView in the ui

    HorizontalListView listView;
    ImageView add;

    private Listener mListener;
    private boolean mIsLive;

    private ImageAdapter mAdapter;

    /**
     * Only a live selector takes focus and reports item clicks; the add button reports NEW_TAB in
     * either mode once a listener is set.
     */
    public WindowSelector(Activity context, boolean live, Listener l) {
        super(context);
        _mainView = context.getLayoutInflater().inflate(
                R.layout.windowselector, null);

        listView = (HorizontalListView) _mainView.findViewById(R.id.scroller);
        add = (ImageView) _mainView.findViewById(R.id.wsel_add);

        // mListener is read at click time, so assigning it later in the constructor still works.
        add.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                if (mListener != null) {
                    mListener.onClick(NEW_TAB);
                }

            }

        });

        mIsLive = live;

        if (live) {
            setFocusable(true);
            setFocusableInTouchMode(true);
            listView.setOnItemClickListener(this);
        }

        mListener = l;

        // setAdapter hands the adapter to the inner list, so getAdapter later returns this same
        // instance.
        mAdapter = new ImageAdapter(context, this, live);
        setAdapter(mAdapter);

        setBackgroundColor(Color.BLACK);

    }

    public View getView() {
        return _mainView;
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        final boolean result;

        // A back key press is always consumed and never reaches super, but CANCEL is reported only
        // when live and a listener exists.
        if (event.getAction() == KeyEvent.ACTION_DOWN
                && event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            if (mListener != null && mIsLive) {
                mListener.onClick(CANCEL);
                invalidate();
            }
            result = true;
        } else {
            result = super.dispatchKeyEvent(event);
        }

        return result;
    }

    public void add(WindowList.WebWindow window) {
        mAdapter.add(window);

        listView.onDataChanged();

        // Disables the add button once the adapter is full; remove re-enables it when room
        // returns.
        if (mAdapter.maxedOut()) {
            add.setEnabled(false);
        }

    }

    public void remove(int index) {
        mAdapter.remove(index);

        listView.onDataChanged();

        if (!mAdapter.maxedOut()) {
            add.setEnabled(true);
        }
    }

    public void setCurrentIndex(int startingIndex) {

        setSelection(startingIndex);
    }

    public Listener getListener() {
        return mListener;
    }

    public void setListener(Listener l) {
        mListener = l;
    }

    public boolean isLive() {
        return mIsLive;
    }

    public void clear() {
        mAdapter.clear();
    }

    @Override
    public ListAdapter getAdapter() {
        return listView.getAdapter();
    }

    @Override
    public View getSelectedView() {
        return listView.getSelectedView();
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        listView.setAdapter(adapter);
    }

    public void updateAdapter() {
    }

    @Override
    public void setSelection(int position) {

        // If the list has no child at that position, nothing is highlighted and the inner
        // selection is left unchanged; earlier highlighted frames are not reset here.
        ViewGroup l = (ViewGroup) listView.getChild(position);
        if (l != null) {
            FrameLayout v = (FrameLayout) l.findViewById(R.id.picframe);
            v.setBackgroundResource(R.drawable.windowframeselected);

            listView.setSelection(position);

        }

    }

    @Override
    public void onItemClick(AdapterView<?> av, View v, int position, long id) {
        mAdapter.maxedOut();

        if (mListener != null) {
            mListener.onClick(position);
        }
    }

    /**
     * onClick gets an item position, NEW_TAB or CANCEL; this class never calls remove.
     */
    public static interface Listener {
        public void onClick(int position);

        public void remove(int position);
    }

    public void printLayers() {
        Log.i(TAG, "w selector: " + this._mainView);
        this.listView.printLayers();
    }
}
