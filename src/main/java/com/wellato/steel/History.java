/*
 * Reads and writes browsing history through the app's content provider, one row per URL with
 * title, visit times and a visit count. addHistoryItem updates the row for a known URL or inserts
 * one. getLastURL and getMatches read rows newest visit first, and the owned HistoryAdapter turns
 * the matches into URL suggestions.
 */
package com.wellato.steel;

import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import java.util.ArrayList;

public class History {

	static final String TAG = "history";
	
	HistoryAdapter _adapter;
	Steel _main;
	
	public History(Steel main) {
		_main = main;
		
		_adapter = new HistoryAdapter(_main, R.layout.bm_entry, this);
	}

	public String getLastURL() {
		String res = null;
		Cursor c = _main.getContentResolver().query(DataProvider.HistoryData.CONTENT_URI, 
				new String[] {"url"}, null, null, "visited DESC");
		// Rows are ordered by visited DESC, so the first one is the most recent; with no rows the
		// result stays null.
		if (c.moveToFirst()) {
			res = c.getString(c.getColumnIndex("url"));
		}
		c.close();
		return res;
	}

	public HistoryAdapter getAdapter() {
		return _adapter;
	}
	
	public ArrayList<Bookmark> getMatches(String match) {
		ArrayList<Bookmark> res = new ArrayList<Bookmark>();
		Cursor c = _main.getContentResolver().query(DataProvider.HistoryData.CONTENT_URI, 
				new String[] { 
				"title",
				"url" }, 
				"url LIKE ?", new String[] { "%" + match + "%" }, 
				"visited DESC");
		if (c.moveToFirst()) {
			do {
				// Column 0 is title and column 1 is url, in the order of the projection.
				Bookmark bm = new Bookmark(c.getString(0), c.getString(1));
				res.add(bm);
			}
			while (c.moveToNext());
		}
		c.close();
		return res;
	}
	
	public void addHistoryItem(String title, String url) {
		Cursor c = _main.getContentResolver().query(DataProvider.HistoryData.CONTENT_URI,
				new String[] { "_id", "count" },
				"url=?", new String[] { url }, "");
		// URL is the lookup key. A repeat visit refreshes visited, adds one to count and keeps the
		// stored title, so count is 0 after the first visit, 1 after the second, and so on.
		if (c.moveToFirst()) { // exists
			long id = c.getLong(0);
			long count = c.getLong(1);
			Uri specificUri = ContentUris.withAppendedId(DataProvider.HistoryData.CONTENT_URI, id);
			ContentValues values = new ContentValues();
			values.put("visited", System.currentTimeMillis());
			values.put("count", count + 1);
			_main.getContentResolver().update(specificUri, values, null, null);
		}
		else {
			ContentValues values = new ContentValues();
			values.put("title", title);
			values.put("url", url);
			values.put("created", System.currentTimeMillis());
			values.put("visited", System.currentTimeMillis());
			values.put("count", 0);
			values.put("tags", "");
			values.put("type", DataProvider.HistoryData.TYPE_HISTORY);
			_main.getContentResolver().insert(DataProvider.HistoryData.CONTENT_URI, values);
		}
		c.close();
	}

	public void clearHistory() {
		_main.getContentResolver().delete(DataProvider.HistoryData.CONTENT_URI, null, null);
	}
}
