/*
 * Receives WebView download requests and decides whether to hand the URL to an outside app or save
 * it to external storage. The constructor finds and creates the download folder on a daemon
 * thread; until that thread sets dir, download() does nothing and isReady() returns false. Every
 * save path ends in download(), which guesses a file name and shows a confirmation dialog. The
 * confirmed name goes to downloadFile, which inserts a provider row, starts DLService for that row
 * and opens the download list.
 */
package com.wellato.steel;

import android.content.ActivityNotFoundException;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.webkit.URLUtil;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.util.List;

public class Downloads implements DownloadListener {

	static final String TAG="DL";
	/**
	 * Written by the background thread and read on the UI thread. It stays null when storage is
	 * not mounted or the canonical path fails.
	 */
	String dir;
	Steel _ctx;
	
	public Downloads(Steel ctx) {
		_ctx = ctx;
		Thread t = new Thread(new Runnable() {
			@Override
			public void run() {
				// With no mounted card, dir stays null and every later download request is
				// dropped.
				if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
					File card = Environment.getExternalStorageDirectory();
					try {
						dir = card.getCanonicalPath()+File.separatorChar+Constants.DOWNLOAD_DIR;
						File df = new File(dir);
						// Creates any missing parent folders as well.
						if(!df.exists()) df.mkdirs();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		});
		t.setDaemon(true);
		t.start();
	}
	
	@Override
	public void onDownloadStart(String url, String userAgent,
			String contentDisposition, String mimetype, long contentLength) {
		// unknown length: use 1024
		if(contentLength <= 0) contentLength = 1024;
		// The WebView cookie for the URL is stored with the request so the service can send it.
		String cookie = CookieManager.getInstance().getCookie(url);
		final DLService.DownloadInfo info = new DLService.DownloadInfo(url, null, mimetype, contentDisposition, userAgent, cookie, contentLength);
		// A response without Content-Disposition may be something to view. If any activity can
		// show the URL and its type, the user chooses between viewing and saving; if none can, it
		// is saved. A response with the header is always saved.
		if(contentDisposition == null) {
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setDataAndType(Uri.parse(url), mimetype);
			List<ResolveInfo> infos = _ctx.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
			if(infos.size() == 0) download(info);
			else openOrDownloadDialog(intent, info);
		} else {
			download(info);
		}
	}
	
	/**
	 * Both buttons close the dialog before acting, so only one choice runs.
	 */
	private void openOrDownloadDialog(final Intent intent, final DLService.DownloadInfo info) {
		final View dialog = _ctx.getLayoutInflater().inflate(R.layout.viewordownload, null);
		Button b1 = (Button)dialog.findViewById(R.id.vod_view);
		b1.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v)  {
				_ctx.hideDialog(dialog);
				openInViewer(intent, info);
			}
		});
		Button b2 = (Button)dialog.findViewById(R.id.vod_download);
		b2.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v)  {
				_ctx.hideDialog(dialog);
				download(info);
			}
		});
		_ctx.showDialog(dialog);
	}
	
	private void download(DLService.DownloadInfo info) {
		// If the folder is not ready, the request is dropped without any message.
		if(dir != null) {
			String fname = getFilename(info.url, info.contentDisposition, info.mimeType);
			Log.i(TAG, "file name: "+fname);
			info.fileName = fname;
			confirmDialog(info);
		}
	}

	// show a confirmation dialog
	private void confirmDialog(final DLService.DownloadInfo info) {
		final View view = _ctx.getLayoutInflater().inflate(R.layout.dl_save, null);
		final EditText name = (EditText)view.findViewById(R.id.dload_name);
		final TextView label = (TextView)view.findViewById(R.id.dl_label);
		Button cancel = (Button)view.findViewById(R.id.dload_cancel);
		Button dload = (Button)view.findViewById(R.id.dload_download);
		name.setText(info.fileName);
		name.setSingleLine();
		name.setEllipsize(TextUtils.TruncateAt.START);
		
		dload.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v)  {
				// The name comes from the edit field, so the user's changes win over the guessed
				// name.
				String fname = name.getText().toString();
				File out = new File(dir+File.separatorChar+fname);
				// An existing file keeps the dialog open and asks for a different name. Nothing is
				// ever overwritten.
				if(out.exists()) {
					label.setText("File already exists. New name:");
				} else {
					_ctx.hideDialog(view);
					info.fileName = fname;
					downloadFile(info);
				}
			}
		});
		
		cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v)  {
				_ctx.hideDialog(view);
			}
		});

		_ctx.showDialog(view);
	}
	
	/**
	 * The row starts in STATUS_INIT, and its added time lets DownloadActivity expire it after a
	 * day. The row URI returned by insert is the only thing DLService receives in the intent.
	 */
	private void downloadFile(DLService.DownloadInfo info) {
		Log.i(TAG, "add new download item");
		ContentValues values = new ContentValues();
		values.put("url", info.url);
		values.put("fname", info.fileName);
		values.put("mtype", info.mimeType);
		values.put("cdisp", info.contentDisposition);
		values.put("clength", info.contentLength);
		values.put("cookie", info.cookie);
		values.put("uagent", info.userAgent);
		values.put("status", DataProvider.DloadData.STATUS_INIT);
		values.put("added", System.currentTimeMillis());
		Uri uri = _ctx.getContentResolver().insert(DataProvider.DloadData.CONTENT_URI, values);
		Log.i(TAG, "insert item uri: "+uri);
		Intent intent = new Intent(_ctx, DLService.class);
		intent.setData(uri);
		_ctx.startService(intent);
		
		_ctx.showDownloads();
	}
	
	// open in an external viewer, fall back to downloading
	private void openInViewer(Intent intent, DLService.DownloadInfo info) {
		try {
			// If no activity accepts the intent, the code falls back to the save dialog.
			_ctx.startActivity(intent);
		} catch(ActivityNotFoundException ex) {
			Log.i(TAG, "activity not found for "+intent.getType()+" over "+Uri.parse(info.url).getScheme(), ex);
			download(info);
		}
	}
	
	public boolean isReady() {
		return dir != null;
	}
	
	private String getFilename(String url, String cdisp, String mimetype) {
		return URLUtil.guessFileName(url, cdisp, mimetype);
	}
	
	private void test() {
		DLService.DownloadInfo info = new DLService.DownloadInfo();
		info.url = "http://downloads.example/test2.mov";
		downloadFile(info);
	}

}
