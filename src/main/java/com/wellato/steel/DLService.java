/*
 * Runs each download as a background HTTP GET into the downloads directory on external storage,
 * keeping progress and status in the download row whose content URI arrives as the start intent's
 * data. onStart reads that row into a DownloadInfo and builds a DownloadHandler, whose constructor
 * parses the URL and starts a worker thread at once. The worker streams the body to disk and calls
 * updateStatus as it goes. updateStatus also polls the row, so another component that sets the row
 * to cancelled stops the transfer at the next report. A finished file is handed to the media
 * scanner.
 */
package com.wellato.steel;

import android.app.Service;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;
import android.webkit.URLUtil;

import com.wellato.steel.utils.WebAddress;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.net.MalformedURLException;
import java.net.URI;
import java.util.ArrayList;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class DLService extends Service {
	/**
	 * Every started download's info is appended in onStart; nothing shown ever removes an entry.
	 */
	ArrayList<DownloadInfo> _downloads;
	
	/**
	 * Absolute path of the downloads directory, set only when external storage is mounted; each
	 * worker thread resolves its output file against it.
	 */
	String _dir;
	/**
	 * The service itself, kept so the worker thread's anonymous Runnable can pass it as the
	 * Context for MediaScannerConnection.
	 */
	Service _self;
	FileManager _files;
	
	static final String TAG= "DLS";
	static final int BUFFER_SIZE= 8192;
	
	public static final String EXTRA_URL= "url";
	public static final String EXTRA_CDISP= "cdisp";
	public static final String EXTRA_MIME= "mtype";
	public static final String EXTRA_UAGENT= "uagent";
	public static final String EXTRA_COOKIE= "cookie";
	public static final String EXTRA_LENGTH= "length";
	public static final String EXTRA_FILE= "file";
	public static final String EXTRA_DATAURI= "dburi";
	public static final String EXTRA_INFO= "info";
	
	@Override
	public void onCreate() {
		super.onCreate();
		_self= this;
		_downloads= new ArrayList<DownloadInfo>();
		_files= new FileManager(this, Constants.STEEL_DIR);

		// The directory is created only when the card is mounted; mkdirs also creates any missing
		// parent folders.
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			File card= Environment.getExternalStorageDirectory();			

			try {
				_dir= card.getCanonicalPath() + File.separatorChar + Constants.DOWNLOAD_DIR;
				
				File df= new File(_dir);
				if (!df.exists()) {
					df.mkdirs();
				}
			} catch (IOException e) {
				Log.e(TAG, "Steel could not create downloads directory");
				e.printStackTrace();
			}
		}
	}

	@Override
	public void onDestroy() {
	}
	
	@Override
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);
		if (intent == null) {
			// a restart of the killed service names no download
			return;
		}

		// getDownloadInfo must run before the handler, because the constructor reads info.url
		// straight away. The handler starts its own thread, so onStart returns without waiting for
		// the transfer.
		Uri dburi= intent.getData();
		DownloadInfo info= getDownloadInfo(dburi);
		new DownloadHandler(dburi, info);
		_downloads.add(info);
	}
	
	@Override
	public IBinder onBind(Intent intent) {
		Log.i(TAG, "onBind: no one is supposed to bind to the download service");
		return null;
	}
	
	/**
	 * Returns true when the download must stop: either the row's status is already
	 * STATUS_CANCELLED, or the row is gone. In both cases nothing is written. Otherwise it writes
	 * bytes so far, total length, status and a millisecond timestamp in one update. Because every
	 * progress report makes this read, it doubles as the worker's cancellation poll.
	 */
	public boolean updateStatus(Uri dburi, long size, long total, int status) {
		boolean cancelled= false;
		Cursor cursor= getContentResolver().query(dburi, 
				new String[] { DataProvider.DloadData.STATUS }, null, null, null);
		
		if (cursor.moveToFirst()) {
			int dbstatus= cursor.getInt(0);
			cursor.close();
			if (dbstatus == DataProvider.DloadData.STATUS_CANCELLED) {
				cancelled= true;
			} else {
				ContentValues vals= new ContentValues();
				vals.put(DataProvider.DloadData.SIZE, size);
				vals.put(DataProvider.DloadData.CLENGTH, total);
				vals.put(DataProvider.DloadData.STATUS, status);
				vals.put(DataProvider.DloadData.LAST, System.currentTimeMillis());
				getContentResolver().update(dburi, vals, null, null);
			}
		} else {
			Log.e(TAG, "db entry for download <" + dburi + "> not found.");
			cursor.close();
			cancelled= true;
		}
		
		return cancelled;
	}
	
	/**
	 * Copies the row's columns into a new DownloadInfo. A missing row only logs, leaving url null.
	 * The handler constructor then fails on url.getBytes, and its catch logs the error and
	 * attempts an error update.
	 */
	public DownloadInfo getDownloadInfo(Uri dburi) {
		DownloadInfo info= new DownloadInfo();
		
		Cursor cursor= getContentResolver().query(dburi,
				new String[] { DataProvider.DloadData.URL, DataProvider.DloadData.FILE, 
				DataProvider.DloadData.MIMETYPE, DataProvider.DloadData.CDISPOSITION, 
				DataProvider.DloadData.UAGENT, DataProvider.DloadData.COOKIE, 
				DataProvider.DloadData.CLENGTH, DataProvider.DloadData.STATUS },
				null, null, null);

		if (cursor.moveToFirst()) {
			info.url= cursor.getString(0);
			info.fileName= cursor.getString(1);
			info.mimeType= cursor.getString(2);
			info.contentDisposition= cursor.getString(3);
			info.userAgent= cursor.getString(4);
			info.cookie= cursor.getString(5);
			info.contentLength= cursor.getLong(6);
			info.status= cursor.getInt(7);
			// Progress always starts at zero; no resume offset is read from the SIZE column.
			info.bytes= 0;
		} else {
			Log.e(TAG, "db entry for download <" + dburi + "> not found.");
		}
		
		cursor.close();
		
		return info;
	}
		
	/**
	 * One download's request data and progress. The worker thread updates bytes while the transfer
	 * runs.
	 */
	static class DownloadInfo implements Serializable {
		public String url;
		public String fileName;
		public String mimeType;
		public String contentDisposition;
		public String userAgent;
		public String cookie;
		public long contentLength;
		public long bytes;
		public int status;
		
		/**
		 * Back reference set by the handler's constructor; it is later passed as the media scanner
		 * client for the finished file.
		 */
		public DownloadHandler downloadHandler;
		
		public DownloadInfo(String url, String fileName, String mimeType, String contentDisposition, String userAgent, String cookie, long contentLength) {
			this.url= url;
			this.fileName= fileName;
			this.mimeType= mimeType;
			this.contentDisposition= contentDisposition;
			this.userAgent= userAgent;
			this.cookie= cookie;
			this.contentLength= contentLength;
		}
		
		public DownloadInfo() { }
	}
	
	/**
	 * Owns one download: the parsed URI, the worker thread and the media scanner callbacks for the
	 * finished file.
	 */
	class DownloadHandler implements MediaScannerConnection.MediaScannerConnectionClient {
		MediaScannerConnection msConnection;
		
		DownloadInfo _info;
		URI _uri;
		
		File _outFile;
		
		Uri _dburi;
		
		Thread _downloader;
		Handler _handler;
		
		/**
		 * Set from updateStatus results; it ends the read loop and makes the worker delete the
		 * partial file.
		 */
		boolean _cancelled= false;
		
		@Override
		public void onMediaScannerConnected() {
			msConnection.scanFile(_outFile.getAbsolutePath(), null);
			
		}

		@Override
		public void onScanCompleted(String path, Uri uri) {
			// Disconnects after the single scan, so each download uses its own short-lived
			// connection.
			msConnection.disconnect();
			
		}
		
		public DownloadHandler(Uri dburi, DownloadInfo info) {
			_dburi= dburi;
			_info= info;
			_info.downloadHandler= this;
			_uri= null;
			
			try {
				// The URL is percent-decoded and split by WebAddress. Its path may still carry a
				// query and fragment, which are cut off and passed to URI separately.
				String newUrl= new String(URLUtil.decode(_info.url.getBytes()));
				WebAddress address= new WebAddress(newUrl);
				String frag= null;
				String query= null;
				
				String path= address.mPath;
				int idx;
				
				// The fragment is removed before the query. For example, "/a/b?x=1#top" yields
				// frag "top", then query "x=1", leaving path "/a/b".
				if (path.length() > 0) {
					idx= path.lastIndexOf('#');
					if (idx != -1) {
						frag= path.substring(idx + 1);
						path= path.substring(0, idx);
					}
					
					idx= path.lastIndexOf('?');
					if (idx != -1) {
						query= path.substring(idx + 1);
						path= path.substring(0, idx);
					}
				}
				
				// The multi-argument java.net.URI constructor quotes characters that are illegal
				// in each component. This re-encodes what the decode step unescaped.
				_uri= new URI(address.mScheme, address.mAuthInfo, address.mHost, address.mPort, path, query, frag);	
			} catch (Exception e) {
				Log.e(TAG, "Could not parse url for download: " + _info.url, e);
				updateStatus(_dburi, 0, 0, DataProvider.DloadData.STATUS_ERROR);
				return;	
			}
			
			_downloader = new Thread(new Runnable() {
				@Override
				public void run() {
					android.os.Process.setThreadPriority(
							android.os.Process.THREAD_PRIORITY_BACKGROUND);
					DefaultHttpClient httpClient = new DefaultHttpClient();
					try {
						_outFile= new File(_dir + File.separatorChar + _info.fileName);
						
						// The canonical path must lie under the downloads directory plus a
						// separator. A file name such as "../x" resolves outside it and ends in
						// the IOException catch with STATUS_ERROR.
						String basePath= new File(_dir + File.separatorChar).getCanonicalPath() + File.separatorChar;
						if (!_outFile.getCanonicalPath().startsWith(basePath)) {
							throw new IOException("download file name not within downloads directory: " + _info.fileName);
						}
						
						_outFile.exists();
						
						String cookie= _info.cookie;

						HttpGet httpGet = new HttpGet(_uri.toString());
						
						if (cookie != null) {
							httpGet.setHeader("Cookie", cookie);
						}

						HttpResponse response = httpClient.execute(httpGet);
						int rcode= response.getStatusLine().getStatusCode();
						
						// Only 2xx responses are written to disk; any other code records
						// STATUS_ERROR with zero sizes.
						if (rcode >= 200 && rcode < 300) {
							long length= response.getEntity().getContentLength();
							// The first RUNNING report already checks the row, so a download
							// cancelled before the response arrived never enters the loop.
							_cancelled= updateStatus(_dburi, 0, length, DataProvider.DloadData.STATUS_RUNNING);
							
							BufferedInputStream in= new BufferedInputStream(
									response.getEntity().getContent(), BUFFER_SIZE);
							BufferedOutputStream out= new BufferedOutputStream(
									new FileOutputStream(_outFile), BUFFER_SIZE);

							byte [] buffer= new byte[BUFFER_SIZE];
							// The content length is -1 when the server sends none. Then left only
							// goes more negative, and total - left still counts the bytes read:
							// with total -1, left -1 and one read of 500, bytes = -1 - (-501) =
							// 500.
							long total= length;
							long left= length;
							int bread;
							int percent= 0;
							int np;
							
							// a length of -1 is unknown: then the stream's end ends the download
							try {
								// With a known length the loop stops once left reaches zero. A
								// length of 0 skips it and the download is marked done with zero
								// bytes.
								while (!_cancelled && (left > 0 || total < 0)) {
									// _cancelled is read again under the Runnable's lock before
									// each read.
									synchronized (this) {
										if (!_cancelled) {
											bread= in.read(buffer);
											if (bread > 0) {
												out.write(buffer, 0, bread);
												left-= bread;
												_info.bytes= total - left;
											
												// report only every 2% change
												np= (int)((_info.bytes * 100) / total);
												if (np - percent >= 2) {
													percent= np;
													_cancelled= updateStatus(_dburi, _info.bytes, total, DataProvider.DloadData.STATUS_RUNNING);
												}
											} else if (bread < 0) {
												if (total < 0) {
													break;
												}
												// With a known length, an early end of stream is an
												// error and the file is kept with the bytes read so
												// far.
												throw new IOException("unexpected end of download stream");
											}
										}
									}
								}
							} finally {
								// Both streams are closed even when a read or write throws; the
								// exception still reaches the outer catches.
								out.close();
								in.close();
							}
							
							// The scanner connection is stored before connect(), because
							// onMediaScannerConnected reads msConnection and _outFile.
							if (!_cancelled) {
								msConnection= new MediaScannerConnection(_self, _info.downloadHandler);
								msConnection.connect();
								updateStatus(_dburi, _info.bytes, total, DataProvider.DloadData.STATUS_DONE);
							} else {
								_outFile.delete();
							}
						} else {
							Log.e(TAG, "server responded with error code: " + rcode);
							updateStatus(_dburi, 0, 0, DataProvider.DloadData.STATUS_ERROR);							
						}
					} catch (MalformedURLException e) {
						Log.e(TAG, "bad url: " + _info.url);
						updateStatus(_dburi, _info.bytes, 0, DataProvider.DloadData.STATUS_ERROR);
						e.printStackTrace();
					} catch (IOException e) {
						Log.e(TAG, "IO error");
						updateStatus(_dburi, _info.bytes, 0, DataProvider.DloadData.STATUS_ERROR);
						e.printStackTrace();
					} catch (Exception x) {
						Log.e(TAG, "download error");
						Log.e(TAG, "download error: " + x);
						updateStatus(_dburi, _info.bytes, 0, DataProvider.DloadData.STATUS_ERROR);
					}
					
					// The connection manager is shut down on every path. A cancellation found in
					// the loop or in the last report also removes the file here.
					httpClient.getConnectionManager().shutdown();
					if (_cancelled) {
						_outFile.delete();
					}
				}
			});
			
			_downloader.start();
		}
	}
}
