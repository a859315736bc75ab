/*
 * Shows the download rows stored in the content provider as a list, and refreshes that list every
 * two seconds while the screen is in front. onCreate fills _data, binds the adapter and starts a
 * low-priority thread that deletes old rows. A Handler message chain then calls update(), which
 * re-reads the shared cursor through collectDownloadData and redraws the list. onPause stops the
 * chain and closes the cursor, and onResume restarts both. Tapping a finished row opens its saved
 * file in a viewer, and a row's cancel icon marks that row cancelled in the provider.
 */
package com.wellato.steel;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.wellato.steel.utils.MimeMapper;
import com.wellato.widget.Progress;

import java.io.File;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;

public class DownloadActivity extends Activity {

	static final String TAG = "DownloadActivity";

	ArrayList<DownloadItem> _data;
	DownloadAdapter _adapter;
	ListView _list;
	View _mainView;
	Handler _handler;

	/**
	 * Filled by initStatusText and indexed directly by item.status in getView, so every status
	 * value stored in a row must be an index from 0 to 4.
	 */
	String[] STATUS_TXT;

	final static int MSG_UPDATE = 111;
	/**
	 * Milliseconds between two list refreshes.
	 */
	final static long DELAY = 2000;
	/**
	 * Set in onCreate from the external storage root plus DOWNLOAD_DIR; the click handler joins it
	 * with a row's file name to find the saved file.
	 */
	String _dir;
	boolean _fullscreen;

	/**
	 * 86,400,000 ms, which is one day. The list uses it to hide old rows and the cleaner thread
	 * uses it to delete them.
	 */
	static final long EXPIRED = 1000 * 60 * 60 * 24;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initStatusText();

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		_fullscreen = getIntent().getBooleanExtra(Steel.EXTRA_FULLSCREEN, false);

		if(_fullscreen) getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		else getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

		_data = new ArrayList <DownloadItem>();
		// _data must exist before this call because the method clears it first. On this first call
		// it also opens the shared cursor.
		collectDownloadData();

		_adapter = new DownloadAdapter();

		_mainView = getLayoutInflater().inflate(R.layout.downloads, null);
		_list = (ListView)_mainView.findViewById(R.id.dloads_list);
		_list.setAdapter(_adapter);
		_list.setOnItemClickListener(_dlClickHandler);
		setContentView(_mainView);

		File card = Environment.getExternalStorageDirectory();
		try {
			_dir = card.getCanonicalPath()+File.separatorChar+Constants.DOWNLOAD_DIR;
		} catch (IOException e) {
		}

		// Each MSG_UPDATE reloads the rows and posts the next message DELAY later, so there is a
		// single polling chain. When the list comes back empty, no message is posted and polling
		// stops until the next onResume.
		_handler = new Handler(){
			@Override
			public void handleMessage(Message msg) {
				update();
				if(_data.size() > 0) _handler.sendMessageDelayed(_handler.obtainMessage(MSG_UPDATE),DELAY);
			}
		};

		//clean expired entries that are not running
		Thread cleaner = new Thread(new Runnable(){
			@Override
			public void run() {
				long now = System.currentTimeMillis();
				// The thread uses its own cursor and never touches the shared field query, which
				// belongs to the UI thread.
				Cursor query = getContentResolver().query(DataProvider.DloadData.CONTENT_URI, new String[]{"_id", "added", "status"},
					null, null, "added DESC");
				if(query.moveToFirst()) {
					do {
						DownloadItem item = new DownloadItem();
						item.id = query.getInt(0);
						item.added = query.getLong(1);
						item.status = query.getInt(2);
						if(item.status != DataProvider.DloadData.STATUS_RUNNING) {
							// Rows older than one day are deleted unless they are running. A
							// running row is kept whatever its age.
							if(now - item.added > EXPIRED) {
								Log.i(TAG, "deleting: "+item.id);
								int res = getContentResolver().delete(DataProvider.DloadData.CONTENT_URI, "_id="+item.id, null);
								Log.i(TAG, "deleted "+res);
							}
						}
					} while(query.moveToNext());
				}
				query.close();
			}
		});
		cleaner.setPriority(Thread.MIN_PRIORITY);
		cleaner.start();
	}

	public void update() {
		collectDownloadData();
		_adapter.notifyDataSetChanged();
	}

	/**
	 * Only writes STATUS_CANCELLED to the row. The list shows the change on the next poll, not at
	 * once.
	 */
	public void doCancel(int pos) {
		Log.i(TAG, "cancel download nr: "+pos);
		DownloadItem item = _data.get(pos);
		ContentValues vals = new ContentValues();
		vals.put("status", DataProvider.DloadData.STATUS_CANCELLED);
		int res = getContentResolver().update(DataProvider.DloadData.CONTENT_URI, vals, "_id="+item.id, null);
		Log.i(TAG, "cancelled "+res);
	}

	Cursor query;

	/**
	 * Rebuilds _data from scratch, newest rows first. Example: a row added 25 hours ago gives now
	 * - added = 90,000,000, which is more than EXPIRED, so it is left out.
	 */
	private void collectDownloadData() {
		_data.clear();
		long now = System.currentTimeMillis();
		// The cursor is opened lazily on the first call after onCreate or onPause. Later calls
		// only requery it.
		if(query == null)
			query = getContentResolver().query(DataProvider.DloadData.CONTENT_URI, new String[]{
				"_id", "url", "fname", "clength", "size", "added", "status"
			},
			null, null, "added DESC");
		else
			query.requery();
		
		if(query.moveToFirst()) {
			do {
				DownloadItem item = new DownloadItem();
				item.id = query.getInt(0);
				item.url = query.getString(1);
				item.file = query.getString(2);
				item.clength = query.getLong(3);
				item.size = query.getLong(4);
				item.added = query.getLong(5);
				item.status = query.getInt(6);

				// Old running rows are hidden here even though the cleaner thread keeps them in
				// the provider.
				if(now - item.added > EXPIRED) {
					continue;
				}
				
				_data.add(item);
			} while(query.moveToNext());
		}
	}

	@Override
	public void onPause() {
		// Pending updates are removed before the cursor is closed, so no queued update can read a
		// closed cursor. The field is then nulled so the next collectDownloadData opens a fresh
		// cursor.
		_handler.removeMessages(MSG_UPDATE);
		query.close();
		query = null;
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
		// The first refresh runs at once and starts the DELAY chain again.
		_handler.sendMessage(_handler.obtainMessage(MSG_UPDATE));
	}

	class DownloadAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return _data.size();
		}

		@Override
		public Object getItem(int position) {
			return _data.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Every row reports id 0. The click listener therefore looks rows up by position.
			return 0;
		}

		@Override
		public View getView(final int position, View view, ViewGroup parent) {
			DownloadItem item = _data.get(position);
			// A recycled row view is reused, and every field is set again below.
			if(view == null) view = getLayoutInflater().inflate(R.layout.dl_progress, null);

			TextView lbl = (TextView)view.findViewById(R.id.dl_filename);
			lbl.setText(item.url);

			TextView status = (TextView)view.findViewById(R.id.dl_status);
			status.setText(STATUS_TXT[item.status]);

			Progress pro = (Progress)view.findViewById(R.id.dl_progress);
			// Percentage done. Example: size 512 and clength 2048 give 51200 / 2048 = 25. A
			// clength of 0 shows 0 and avoids dividing by zero.
			if(item.clength > 0) pro.setProgress((int)((item.size*100)/item.clength));
			else pro.setProgress(0);

			ImageView cancel = (ImageView)view.findViewById(R.id.dl_cancel);
			// Rows in a final state (done, cancelled or error) hide the cancel icon.
			if(item.status == DataProvider.DloadData.STATUS_DONE ||
				item.status == DataProvider.DloadData.STATUS_CANCELLED ||
				item.status == DataProvider.DloadData.STATUS_ERROR) {
				cancel.setVisibility(View.INVISIBLE);
			} else {
				cancel.setVisibility(View.VISIBLE);
				// The listener is reattached on every bind, so a recycled view cancels the row it
				// currently shows.
				cancel.setOnClickListener(new View.OnClickListener(){
					@Override
					public void onClick(View v) {
						doCancel(position);
					}
				});
			}

			return view;
		}
	}

	// download item
	class DownloadItem {
		public int id;
		public String url;
		public String file;
		public long clength;
		public long size;
		public long last;
		public long added;
		public int status;
	}

	DateFormat formatter = new SimpleDateFormat("yyyy.MM.dd  HH:mm:ss");

	private AdapterView.OnItemClickListener _dlClickHandler = 
		new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view,
			int position, long id) {
			DownloadItem item = _data.get(position);
			// Only finished rows react to a tap.
			if(item.status == DataProvider.DloadData.STATUS_DONE) {
				String fname = item.file;
				String mime = null;
				// The extension keeps its dot, so "report.pdf" passes ".pdf" to MimeMapper. A name
				// with no dot leaves mime null, and the intent then carries no type.
				int dot = fname.lastIndexOf('.');
				if(dot > -1) {
					String ext = fname.substring(dot);
					mime = MimeMapper.getMimeType(ext);
				}
				Uri furi = Uri.fromFile(new File(_dir+File.separator+item.file));
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setDataAndType(furi, mime);
				// When no app can view the file, the tap does nothing.
				try {
					startActivity(intent);
				} catch(ActivityNotFoundException ex) {
				}
			}
		}
	};

	private void initStatusText() {
		// The order of this array sets which label each status index shows.
		STATUS_TXT = new String[]{
			getResources().getString(R.string.dlstatus_init),
			getResources().getString(R.string.dlstatus_run),
			getResources().getString(R.string.dlstatus_cancel),
			getResources().getString(R.string.dlstatus_error),
			getResources().getString(R.string.dlstatus_done)
		};
	}

}
