/*
 * Exposes the browser's history, settings and downloads tables through one content provider backed
 * by a SQLite file. A static UriMatcher maps each collection path, and each path followed by a
 * numeric id, to a code. insert, query, update, getType and delete switch on that code to pick a
 * table and, for ids, an _id condition. Every write calls notifyChange, and query cursors register
 * for their URI, so open cursors see changes. The nested *Data classes hold the column names,
 * status codes, MIME types and content URIs that clients such as the download service use.
 */
package com.wellato.steel;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.provider.BaseColumns;
import android.text.TextUtils;
import android.util.Log;

import com.wellato.steel.utils.SQLiteHelper;

import java.io.File;

public class DataProvider extends ContentProvider {
    public static final String AUTHORITY = "com.wellato.steel.data";
    
    static final String TAG= "Data";

    /**
     * Table names. The downloads URI path is "downloads" while its table is "dloads", so the
     * matcher for downloads uses literal strings.
     */
    static final String HISTORY_TABLE= "history";
    static final String SETTINGS_TABLE= "settings";
    static final String DLOADS_TABLE= "dloads";

    static final int DATABASE_VERSION= 1;
    
    /**
     * Match codes returned by _uriMatcher. Each odd code is a whole table and the following even
     * code is a single row by _id.
     */
    static final int HISTORY= 1;
    static final int HISTORY_ID= 2;
    static final int SETTINGS= 3;
    static final int SETTINGS_ID= 4;
    static final int DLOADS= 5;
    static final int DLOADS_ID= 6;
    static private UriMatcher _uriMatcher;
    
    private FileManager _files;
    private DatabaseHelper _dbHelper;

    /**
     * Columns of the history table. TYPE holds TYPE_HISTORY or TYPE_BOOKMARK, so visited pages and
     * bookmarks share one table.
     */
    public static final class HistoryData implements BaseColumns {
	public static final String TYPE= "type";
	public static final String TITLE= "title";
	public static final String URL= "url";
	public static final String TAGS= "tags";
	public static final String CREATED= "created";
	public static final String VISITED= "visited";
	public static final String COUNT= "count";
	
	static final int TYPE_HISTORY= 1;
	static final int TYPE_BOOKMARK= 2;
	
	public static final String CONTENT_TYPE= "vnd.android.cursor.dir/vnd.wellato.history";
	public static final String CONTENT_ITEM_TYPE= "vnd.android.cursor.item/vnd.wellato.history";
	public static final Uri CONTENT_URI= Uri.parse("content://" + AUTHORITY + "/history");
	public static final String DEFAULT_SORT_ORDER= "title ASC";
	
	private HistoryData() { }
	
    }

    public static final class SettingsData implements BaseColumns {
	public static final String NAME= "name";
	public static final String VALUE= "value";

	public static final String CONTENT_TYPE= "vnd.android.cursor.dir/vnd.wellato.settings";
	public static final String CONTENT_ITEM_TYPE= "vnd.android.cursor.item/vnd.wellato.settings";
	public static final Uri CONTENT_URI= Uri.parse("content://" + AUTHORITY + "/settings");
	public static final String DEFAULT_SORT_ORDER= "name ASC";
	
	private SettingsData() { }
    }
    
    /**
     * Columns of the dloads table. The download service reads URL through STATUS to start a
     * transfer and writes SIZE, CLENGTH, STATUS and LAST as it progresses.
     */
    public static final class DloadData implements BaseColumns {
	public static final String URL= "url";
	public static final String FILE="fname";
	public static final String MIMETYPE= "mtype";
	public static final String CDISPOSITION= "cdisp";
	public static final String UAGENT= "uagent";
	public static final String COOKIE= "cookie";
	public static final String CLENGTH="clength";
	public static final String SIZE= "size";
	public static final String STATUS= "status";
	public static final String ADDED= "added";	
	public static final String LAST= "last";
	
	/**
	 * A new row starts at STATUS_INIT, the column default. The service moves it to RUNNING and
	 * then to DONE or ERROR. CANCELLED is only read by the service, which stops when it sees it.
	 */
	public static final int STATUS_INIT= 0;
	public static final int STATUS_RUNNING= 1;
	public static final int STATUS_CANCELLED= 2;
	public static final int STATUS_ERROR= 3;
	public static final int STATUS_DONE= 4;

	public static final String CONTENT_TYPE= "vnd.android.cursor.dir/vnd.wellato.downloads";
	public static final String CONTENT_ITEM_TYPE= "vnd.android.cursor.item/vnd.wellato.downloads";
	public static final Uri CONTENT_URI= Uri.parse("content://" + AUTHORITY + "/downloads");
	
	public static final String DEFAULT_SORT_ORDER= "url ASC";
	
	private DloadData() { }
    }
    
    static {
	// The "#" pattern matches a path segment of digits only, so the id read from
	// getPathSegments().get(1) in the *_ID cases is always numeric.
	_uriMatcher= new UriMatcher(UriMatcher.NO_MATCH);
	_uriMatcher.addURI(AUTHORITY, HISTORY_TABLE, HISTORY);
	_uriMatcher.addURI(AUTHORITY, HISTORY_TABLE + "/#", HISTORY_ID);
		
	_uriMatcher.addURI(AUTHORITY, SETTINGS_TABLE, SETTINGS);
	_uriMatcher.addURI(AUTHORITY, SETTINGS_TABLE + "/#", SETTINGS_ID);

	_uriMatcher.addURI(AUTHORITY, "downloads", DLOADS);
	_uriMatcher.addURI(AUTHORITY, "downloads/#", DLOADS_ID);
    }

    /**
     * Opens the database file passed in and creates all three tables on first use at
     * DATABASE_VERSION.
     */
    private static final class DatabaseHelper extends SQLiteHelper {
	public DatabaseHelper(File file) {
	    super(file, null, DATABASE_VERSION);
	}
	
	@Override
	public void onCreate(SQLiteDatabase db) throws SQLiteException {
	    Log.i(TAG, "Creating database");
	    
	    db.execSQL("CREATE TABLE " + HISTORY_TABLE + " (_id INTEGER PRIMARY KEY,"
		    + HistoryData.TYPE + " INTEGER,"
		    + HistoryData.TITLE + " TEXT,"
		    + HistoryData.URL + " TEXT,"
		    + HistoryData.TAGS + " TEXT,"
		    + HistoryData.CREATED + " INTEGER DEFAULT 0,"
		    + HistoryData.VISITED + " INTEGER DEFAULT 0,"
		    + HistoryData.COUNT + " INTEGER DEFAULT 0"
		    + ");");

	    db.execSQL("CREATE TABLE " + SETTINGS_TABLE + " (_id INTEGER PRIMARY KEY,"
		    + SettingsData.NAME + " TEXT,"
		    + SettingsData.VALUE + " TEXT"
		    + ");");
	    
	    // CLENGTH defaults to -1, matching the download service's use of a negative length for
	    // unknown size.
	    db.execSQL("CREATE TABLE " + DLOADS_TABLE + " (_id INTEGER PRIMARY KEY,"
		    + DloadData.URL + " TEXT,"
		    + DloadData.FILE + " TEXT,"
		    + DloadData.MIMETYPE + " TEXT,"
		    + DloadData.CDISPOSITION + " TEXT,"
		    + DloadData.UAGENT + " TEXT,"
		    + DloadData.COOKIE + " TEXT,"
		    + DloadData.CLENGTH + " INTEGER DEFAULT -1,"
		    + DloadData.SIZE + " INTEGER DEFAULT 0,"
		    + DloadData.STATUS + " INTEGER DEFAULT 0,"
		    + DloadData.ADDED + " INTEGER DEFAULT 0,"
		    + DloadData.LAST + " INTEGER DEFAULT 0"			    
		    + ");");
	}
	
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVers, int newVers) throws SQLiteException {
	    Log.i(TAG, "Updating database.");
	}
    }

    @Override
    public boolean onCreate() {
	Log.i(TAG, "Creating data provider");

	_files= new FileManager(getContext(), Constants.STEEL_DIR);
	_dbHelper= new DatabaseHelper(_files.getFile("data.db"));

	return true;
    }

    @Override
    public Uri insert(Uri uri, ContentValues initialValues) {
	Uri result= null;
	
	switch(_uriMatcher.match(uri)) {
	    case HISTORY:
		result=  insertHistory(initialValues);
		break;
	    case SETTINGS:
		result= insertSettings(initialValues);
		break;
	    case DLOADS:
		result= insertDloads(initialValues);
		break;
		default:
		throw new IllegalArgumentException("Unknown URI " + uri);
	}
	
	return result;
    }
    
    /**
     * The values are copied, so the caller's object is not changed. The URL column is the
     * null-column hack, so an empty or null values set still inserts a row whose URL is NULL.
     */
    private Uri insertDloads(ContentValues initialValues) {
	ContentValues values;

        if (initialValues != null) {
            values = new ContentValues(initialValues);
        } else {
            values = new ContentValues();
        }
        
        SQLiteDatabase db= _dbHelper.getWritableDatabase();
        long rowId = db.insert(DLOADS_TABLE, DloadData.URL, values);
        
        // SQLiteDatabase.insert returns -1 on failure. This is reported as SQLException instead of
        // returning null.
        if (rowId > 0) {
            Uri dUri = ContentUris.withAppendedId(DloadData.CONTENT_URI, rowId);
            getContext().getContentResolver().notifyChange(dUri, null);
            return dUri;
        }

        throw new SQLException("Failed to insert row into " + DloadData.CONTENT_URI);
    }
    
    private Uri insertHistory(ContentValues initialValues) {
	ContentValues values;

        if (initialValues != null) {
            values = new ContentValues(initialValues);
        } else {
            values = new ContentValues();
        }
        
        SQLiteDatabase db= _dbHelper.getWritableDatabase();
        long rowId = db.insert(HISTORY_TABLE, HistoryData.TITLE, values);
        
        if (rowId > 0) {
            Uri hUri = ContentUris.withAppendedId(HistoryData.CONTENT_URI, rowId);
            getContext().getContentResolver().notifyChange(hUri, null);
            return hUri;
        }

        throw new SQLException("Failed to insert row into " + HistoryData.CONTENT_URI);
    }
    
    private Uri insertSettings(ContentValues initValues) {
	ContentValues values;

	if (initValues != null) {
	    values= new ContentValues(initValues);
	} else {
	    values= new ContentValues();
	}

	SQLiteDatabase db= _dbHelper.getWritableDatabase();
	long rowId= db.insert(SETTINGS_TABLE, SettingsData.NAME, values);
	
	if (rowId > 0) {
	    Uri sUri= ContentUris.withAppendedId(SettingsData.CONTENT_URI, rowId);
	    getContext().getContentResolver().notifyChange(sUri, null);
	    return sUri;
	}
	
	throw new SQLException("Failed to insert row into " + SettingsData.CONTENT_URI);
    }
    
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
	SQLiteQueryBuilder qb= new SQLiteQueryBuilder();
	String orderBy;
	
	switch(_uriMatcher.match(uri)) {
	    case HISTORY:
		qb.setTables(HISTORY_TABLE);
		orderBy= HistoryData.DEFAULT_SORT_ORDER;
		break;
	    case HISTORY_ID:
		qb.setTables(HISTORY_TABLE);
		qb.appendWhere(HistoryData._ID + "=" + uri.getPathSegments().get(1));
		orderBy= HistoryData.DEFAULT_SORT_ORDER;
		break;
	    case SETTINGS:
		qb.setTables(SETTINGS_TABLE);
		orderBy= SettingsData.DEFAULT_SORT_ORDER;
		break;
	    case SETTINGS_ID:
		qb.setTables(SETTINGS_TABLE);
		qb.appendWhere(SettingsData._ID + "=" + uri.getPathSegments().get(1));
		orderBy= SettingsData.DEFAULT_SORT_ORDER;
		break;
	    case DLOADS:
		qb.setTables(DLOADS_TABLE);
		orderBy= DloadData.DEFAULT_SORT_ORDER;
		break;
	    case DLOADS_ID:
		qb.setTables(DLOADS_TABLE);
		qb.appendWhere(DloadData._ID + "=" + uri.getPathSegments().get(1));
		orderBy= DloadData.DEFAULT_SORT_ORDER;
		break;
		default:
		throw new IllegalArgumentException("Unknown URI " + uri);
	}
	
	// A non-empty caller sortOrder replaces the table default, for example "url ASC" for
	// downloads.
	if (!TextUtils.isEmpty(sortOrder)) {
	    orderBy= sortOrder;
	}
		
	SQLiteDatabase db= _dbHelper.getReadableDatabase();
	Cursor c= qb.query(db, projection, selection, selectionArgs, null, null, orderBy);
	
	// Registering the request URI lets a cursor for downloads/5 be notified by the notifyChange
	// that update sends for that same URI.
	c.setNotificationUri(getContext().getContentResolver(), uri);
	return c;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
	int count;
	String id;
	
	SQLiteDatabase db= _dbHelper.getWritableDatabase();
	
	switch(_uriMatcher.match(uri)) {
	    case HISTORY:
		count = db.update(HISTORY_TABLE, values, selection, selectionArgs);
		break;
	    case HISTORY_ID:
		id= uri.getPathSegments().get(1);
		// For example, history/7 with selection "visited>0" becomes "_id=7 AND (visited>0)". The
		// parentheses keep an OR in the caller's selection from escaping the id condition.
		count = db.update(HISTORY_TABLE, values, 
			HistoryData._ID + "=" + id 
			+ (!TextUtils.isEmpty(selection) ? " AND ("
				+ selection 
				+ ')' 
				: ""),
				selectionArgs);
		break;
	    case SETTINGS:
		count= db.update(SETTINGS_TABLE, values, selection, selectionArgs);
		break;
	    case SETTINGS_ID:
		id= uri.getPathSegments().get(1);
		count= db.update(SETTINGS_TABLE, values, 
			SettingsData._ID + "=" + id
			+ (!TextUtils.isEmpty(selection) ? " AND ("
				+ selection
				+ ')'
				: ""),
				selectionArgs);
		break;
	    case DLOADS:
		count= db.update(DLOADS_TABLE, values, selection, selectionArgs);
		break;
	    case DLOADS_ID:
		id= uri.getPathSegments().get(1);
		count= db.update(DLOADS_TABLE, values,
			DloadData._ID + "=" + id
			+ (!TextUtils.isEmpty(selection) ? " AND ("
				+ selection
				+ ')'
				: ""),
				selectionArgs);
		break;
		default:
		throw new IllegalArgumentException("Unknown URI " + uri);
	}
	
	// A change is notified even when count is 0.
	getContext().getContentResolver().notifyChange(uri, null);
	return count;
    }

    @Override
    public String getType(Uri uri) {
	String type;
	
	switch(_uriMatcher.match(uri)) {
	    case HISTORY:
		type= HistoryData.CONTENT_TYPE;
		break;
	    case HISTORY_ID:
		type= HistoryData.CONTENT_ITEM_TYPE;
		break;
	    case SETTINGS:
		type= SettingsData.CONTENT_TYPE;
		break;
	    case SETTINGS_ID:
		type= SettingsData.CONTENT_ITEM_TYPE;
		break;
	    case DLOADS:
		type= DloadData.CONTENT_TYPE;
		break;
	    case DLOADS_ID:
		type= DloadData.CONTENT_ITEM_TYPE;
		break;
		default:
		throw new IllegalArgumentException("Unknown URI " + uri);
	}
		
	return type;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
	int count;
	
	SQLiteDatabase db= _dbHelper.getWritableDatabase();
	
	switch(_uriMatcher.match(uri)) {
	    case HISTORY:
		count= db.delete(HISTORY_TABLE, selection, selectionArgs);
		break;
	    case SETTINGS:
		count= db.delete(SETTINGS_TABLE, selection, selectionArgs);
		break;
	    case DLOADS:
		count= db.delete(DLOADS_TABLE, selection, selectionArgs);
		break;
		default:
		throw new IllegalArgumentException("Unknown URI " + uri);
	}
	
	getContext().getContentResolver().notifyChange(uri, null);
	
	return count;
    }

}
