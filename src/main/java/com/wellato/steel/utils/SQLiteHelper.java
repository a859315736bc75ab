/*
 * Opens a SQLite database at a given file and brings its schema to a fixed version through
 * subclass hooks. getWritableDatabase opens or creates the file and runs onCreate or onUpgrade in
 * one transaction; getReadableDatabase tries that and falls back to a read-only open. Both cache
 * the handle in _database, and _initializing makes reentry from a hook throw.
 */
package com.wellato.steel.utils;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.util.Log;

import java.io.File;

public abstract class SQLiteHelper {

	private SQLiteDatabase _database;
	private File _dbFile;
	private int _databaseVersion = -1;
	private boolean _initializing;
	private SQLiteDatabase.CursorFactory _cursorFactory;
	
	private static final String TAG = "SQLiteHelper";
	
	public SQLiteHelper(File file, SQLiteDatabase.CursorFactory cursorFactory, int version) {
		// A fresh file reports version 0, so the target must be at least 1 for onCreate to run.
		if (version < 1)
			throw new IllegalArgumentException("Version must be >= 1, was " + version);
		
		_dbFile = file;
		_cursorFactory = cursorFactory;
		_databaseVersion = version;
	}
	
	public synchronized void close() {
		if (_initializing)
			throw new IllegalStateException("Closed during initialization");
		
		if (_database != null && _database.isOpen()) {
			_database.close();
			_database = null;
		}
	}
	
	public synchronized SQLiteDatabase getReadableDatabase() throws SQLiteException {
		SQLiteDatabase db;
		
		if (_database != null && _database.isOpen()) 
			return _database;
		
		if (_initializing)
			throw new IllegalStateException("getReadableDatabase called again while intializing");
		
		try {
			db = getWritableDatabase();
		} catch (SQLiteException e) {
			Log.e(TAG, "Couldn't open " + _dbFile.getPath() + " for writing (will try read-only):", e);
			SQLiteDatabase db2 = null;
			// Read-only mode cannot run onUpgrade, so the stored version must already match: a
			// file at version 2 with a helper at version 3 fails here with Can't upgrade read-only
			// database from version 2 to 3.
			try {
				_initializing = true;
				db2 = SQLiteDatabase.openDatabase(_dbFile.getPath(), _cursorFactory, SQLiteDatabase.OPEN_READONLY);
				if (db2.getVersion() != _databaseVersion)
					throw new SQLiteException("Can't upgrade read-only database from version " + db2.getVersion() +
								" to " + _databaseVersion + ": " + _dbFile.getPath());
				
				onOpen(db2);
				Log.w(TAG, "Opened " + _dbFile.getPath() + " in read-only mode");
				_database = db2;
				db = _database;
			} finally {
				_initializing = false;
				// Closes the read-only handle if the version check or onOpen threw before it was
				// cached.
				if (db2 != null && db2 != _database)
					db2.close();
			}
		}
		
		return db;		
	}
	
	public synchronized SQLiteDatabase getWritableDatabase() throws SQLiteException {
		SQLiteDatabase db;
		
		// A cached read-only handle is not returned here; it is reopened writable below and then
		// closed.
		if (_database != null && _database.isOpen() && !_database.isReadOnly())
			return _database;
		
		if (_initializing)
			throw new IllegalStateException("getWritableDatabase called again while intitializing");
		
		boolean success = false;
		db = null;
		try {
			_initializing = true;
			db = SQLiteDatabase.openOrCreateDatabase(_dbFile, _cursorFactory);
			int version = db.getVersion();
			if (version != _databaseVersion) {
				db.beginTransaction();
				try {
					if (version == 0)
						onCreate(db);
					else {
						onUpgrade(db, version, _databaseVersion);
					}
					
					// Set inside the transaction, so a failing hook rolls back the version too and
					// the next open retries.
					db.setVersion(_databaseVersion);
					db.setTransactionSuccessful();
				} finally {
					db.endTransaction();
				}
			}
			
			onOpen(db);
			success = true;
		} finally {
			_initializing = false;
			// Only a fully opened handle replaces the cached one; on failure the new handle is
			// closed and _database is left as it was.
			if (success) {
				if (_database != null) {
					try {
						_database.close();
					} catch (Exception e) {};
				}
				_database = db;
			} else if (db != null)
				db.close();
		}
		
		return db;
	}
	
	public void onOpen(SQLiteDatabase db) throws SQLiteException {};
	
	public abstract void onCreate(SQLiteDatabase db) throws SQLiteException;
	public abstract void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) throws SQLiteException;
}
