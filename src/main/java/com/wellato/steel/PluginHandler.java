/*
 * Installs the plugin files that are packaged in the app's own APK under assets/plugins/ into a
 * private plugins directory. It then points the WebView settings at that directory and refreshes
 * the plugin list. The constructor does the whole job: it finds the directory, copies the files,
 * enables plugins and logs the resulting plugin list. Each .so file is written under a _temp name
 * and renamed to its final name only after every entry has been copied. clearPlugins deletes the
 * installed .so files from the same directory.
 */
package com.wellato.steel;

import android.content.Context;
import android.net.Uri;
import android.util.Log;
import android.webkit.Plugin;
import android.webkit.PluginList;
import android.webkit.WebSettings;
import android.webkit.WebView;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.List;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class PluginHandler {

	final static String TAG = "plugins";
	final static String ZIP_FILTER = "assets/plugins/";
	final static String GEARS = "gears.so";
	final static String PLUGIN_EXTENSION = ".so";
	final static String TEMPORARY_EXTENSION = "_temp";
	final static int BUFSIZE = 4096;

	Steel _main;
	File _pluginsPath;
	WebSettings _settings;

	public PluginHandler(Steel main) {
		_main = main;
		// The current WebView must already exist, because its settings are read here without a
		// null check and copyZipEntry reuses them.
		_settings = _main.getCurrentWebView().getSettings();
		initPluginsPath();
		init();
	}

	public void initPluginsPath() {
		_pluginsPath = _main.getDir("plugins", Context.MODE_PRIVATE);
	}

	private void init() {

		// The copy, and the refresh inside it, come first, so the list logged below is read
		// afterwards.
		copyZipEntry();
		_settings.setPluginsEnabled(true);

		// now that the files are installed, report about plugin list
		Log.i(TAG, "-------------------- plugins-----------------------------");
		PluginList plist = WebView.getPluginList();

		List<Plugin> pplist = plist.getList();
		for (Plugin p : pplist) {
			Log.i(TAG, "plugin: " + p.getName() + " " + p.getDescription() + " " + p.getFileName());
		}
		Log.i(TAG, "-------------------- plugins-----------------------------");

		testGears();

	}

	private void copyZipEntry() {
		
		try {	

			if (_pluginsPath == null) {
				Log.e(TAG, "No plugins path found!");
				return;
			}

			// The installed APK is where the system put it. If it can't be opened, ZipFile throws
			// IOException. That is logged and nothing is copied.
			ZipFile zip = new ZipFile(_main.getPackageCodePath());
			Vector<ZipEntry> files = pluginsFilesFromZip(zip);
			Vector<File> plugins = new Vector<File>();
			int zipFilterLength = ZIP_FILTER.length();

			for (Enumeration<ZipEntry> e = files.elements(); e.hasMoreElements();) {
				ZipEntry entry = e.nextElement();
				// Strips the assets/plugins/ prefix, so the entry assets/plugins/a/b.so is written
				// to the plugins directory as a/b.so. mkdirs creates the subfolder a.
				String entryName = entry.getName().substring(zipFilterLength);
				File outputFile = new File(_pluginsPath, entryName);
				(outputFile.getParentFile()).mkdirs();
				// The final File is kept in plugins for the rename pass, and the bytes go to
				// b.so_temp.
				if (entryName.endsWith(PLUGIN_EXTENSION)) {
					plugins.add(outputFile);
					outputFile = new File(_pluginsPath, entryName + TEMPORARY_EXTENSION);
				}
				FileOutputStream fos = new FileOutputStream(outputFile);
				InputStream zis = zip.getInputStream(entry);
				// Removing the last element drops this entry, because entries are handled one at a
				// time and it was the most recent one added.
				if (!copyStreams(zis, fos) && entryName.endsWith(PLUGIN_EXTENSION)) {
					// a partly copied plugin keeps its temporary name
					plugins.remove(plugins.size() - 1);
				}
				zis.close();
			}
			zip.close();
			
			// Only plugins whose copy was whole are left in the vector, and each is renamed from
			// its _temp file.
			for (Enumeration<File> e = plugins.elements(); e.hasMoreElements();) {
				File f = e.nextElement();
				File tmp = new File(f.getPath() + TEMPORARY_EXTENSION);
				tmp.renameTo(f);
				Log.i(TAG, "copied plugin: " + f);
			}

			if (_main.getCurrentWebView() != null) {
				Log.i(TAG, "refreshing plugin list");
				// The path is set only when a current WebView is still present.
				// refreshPlugins(false) rescans the plugins without reloading open pages.
				_settings.setPluginsPath(_pluginsPath.getAbsolutePath());
				_main.getCurrentWebView().refreshPlugins(false);
			}

		} catch (java.io.IOException e) {
			// An IOException from opening the APK, creating an output file or opening an entry
			// ends the whole run, and that run's renames and refresh are skipped.
			Log.e(TAG, "IO Exception: " + e);
		}
	}

	/**
	 * Copy errors are logged and not rethrown, so the caller goes on with the next entry; the
	 * result tells whether the copy is whole. fos is closed through the buffered wrapper; zis is not
	 * closed here.
	 */
	private boolean copyStreams(InputStream zis, FileOutputStream fos) {

		BufferedOutputStream dest = null;

		try {
			
			// Copies in 4096-byte chunks. read returns -1 only at the end of the entry, and a
			// short read writes just len bytes.
			byte[] buf = new byte[BUFSIZE];
			int len;
			
			dest = new BufferedOutputStream(fos, BUFSIZE);
			
			while ((len = zis.read(buf, 0, BUFSIZE)) != -1) {
				dest.write(buf, 0, len);
			}

			dest.flush();
			return true;
		} catch (IOException f) {
			Log.e(TAG, "Exception while copying: " + f);
			return false;
		} finally {
			if (dest != null) {
				try {
					dest.close();
				} catch (IOException ex) {
					Log.e(TAG, "Exception while closing the stream: " + ex);
				}
			}
		}
	}

	/**
	 * Keeps the entries whose name starts with assets/plugins/, in the zip's own order. An APK
	 * with no such entries gives an empty vector, and nothing is copied.
	 */
	public Vector<ZipEntry> pluginsFilesFromZip(ZipFile zip) {

		Vector<ZipEntry> list = new Vector<ZipEntry>();

		for (Enumeration<? extends ZipEntry> e = zip.entries(); e.hasMoreElements();) {

			ZipEntry entry = e.nextElement();
			if (entry.getName().startsWith(ZIP_FILTER))
				list.add(entry);
		}

		return list;
	}

	/**
	 * Builds a small page that embeds an application/x-myplugin object, percent-encoded by
	 * Uri.encode so it can be put into a URL.
	 */
	public String getHTMLSample() {
		StringBuffer _html_content = new StringBuffer();

		_html_content.append("<HTML><HEAD><TITLE>Sample Plugin</TITLE></HEAD><BODY>");
		_html_content.append("<p>Plugin:</P>");
		_html_content.append("<EMBED type=\"application/x-myplugin\" height=400 width=600></EMBED>");
		_html_content.append("<p>after plugin</P>");
		_html_content.append("</BODY></HTML>");

		return Uri.encode(_html_content.toString());
	}

	private void testGears() {
	}

	/**
	 * Deletes only the .so files directly inside the plugins directory. _temp leftovers and files
	 * in subfolders are kept.
	 */
	public static void clearPlugins(Steel main) {
		File path = main.getDir("plugins", Context.MODE_PRIVATE);
		for (File f : path.listFiles()) {
			if (f.getName().endsWith(PLUGIN_EXTENSION)) {
				Log.i(TAG, "deleting: " + f.getName());
				f.delete();
			}
		}

	}

}
