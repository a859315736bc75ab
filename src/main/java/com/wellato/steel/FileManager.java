/*
 * Resolves app file paths under a named folder on external storage, falling back to the app's
 * internal files folder, and offers static helpers to copy, delete and log file trees. The
 * constructor sets mainDir only when external storage is mounted and its canonical path resolves.
 * isAvailable reports that, and every instance lookup branches on it. getFile and the stream
 * getters work either way, while the directory getters return null without external storage.
 */
package com.wellato.steel;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.channels.FileChannel;

public class FileManager {

	static final String DIR = "steel";
	static final String TAG = "files";
	/**
	 * Largest chunk that copyFile asks transferFrom to move in one call: 1 MiB.
	 */
	static long BUFFER_SIZE = 1 * 1024 * 1024;
	/**
	 * Indent source for showFiles: a nesting level needs level * 2 characters of it, so a tree
	 * deeper than it allows makes substring throw.
	 */
	static final String BLANKS = "                                                                                                     ";
	
	Context _main;
	String mainDirName;
	File mainDir;

	public FileManager(Context main, String dirName) {
		_main = main;

		// If storage is not mounted, or getCanonicalPath throws below, mainDir stays null and the
		// instance works in fallback mode.
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			File extDir = Environment.getExternalStorageDirectory();
			try {
				mainDirName = extDir.getCanonicalPath() + File.separatorChar + dirName;
				mainDir = new File(mainDirName);
				if (!mainDir.exists()) {
					mainDir.mkdirs();
				}
			}
			catch (IOException e) {
				e.printStackTrace();
			}
		}

	}

	/**
	 * Builds the path without checking that it exists; for example "a/b.txt" maps to
	 * mainDirName/a/b.txt, or to filesDir/a/b.txt without external storage.
	 */
	public File getFile(String relPath) {
		if (isAvailable()) {
			return new File(mainDirName + File.separator + relPath);
		}
		else {
			return new File(_main.getFilesDir().getAbsolutePath() + File.separator + relPath);
		}
	}

	public FileOutputStream getFileOutputStream(String relPath) throws IOException {
		File f = getFile(relPath);
		if (!f.exists()) {
			f.createNewFile();
		}
		return new FileOutputStream(f);
	}

	/**
	 * Returns null rather than throwing when the file is missing, so callers must check the
	 * result.
	 */
	public FileInputStream getFileInputStream(String relPath) throws IOException {
		File f = getFile(relPath);
		if (!f.exists()) {
			return null;
		}
		return new FileInputStream(f);
	}

	/**
	 * Unlike getDir, creates any missing folders on the way; both return null when external
	 * storage is unavailable.
	 */
	public File getOrMakeDir(String relPath) {
		if (isAvailable()) {
			File dir = new File(mainDirName + File.separator + relPath);
			if (!dir.exists()) {
				dir.mkdirs();
			}
			return dir;
		}
		else {
			return null;
		}
	}

	public File getDir(String relPath) {
		if (isAvailable()) {
			File dir = new File(mainDirName + File.separator + relPath);
			if (dir.exists()) {
				return dir;
			}
			else {
				return null;
			}
		}
		else {
			return null;
		}
	}
	
	public boolean isAvailable() {
		return mainDir != null;
	}

	public static void copyDirectory(File sourceLocation, File targetLocation) throws IOException {

		if (sourceLocation.isDirectory()) {
			if (!targetLocation.exists()) {
				targetLocation.mkdir();
			}

			// Each child recurses. Folders are made with mkdir one level at a time, which works
			// because the parent was created before its children.
			String[] children = sourceLocation.list();
			for (int i = 0; i < children.length; i++) {
				copyDirectory(new File(sourceLocation, children[i]), new File(targetLocation, children[i]));
			}
		}
		else {
			try {
				copyFile(sourceLocation, targetLocation);
			}
			catch (IOException iox) {
				Log.e(TAG, "IOException " + iox + " copy dir: from " + sourceLocation + " to: " + targetLocation);
				throw iox;
			}
		}
	}

	public static void copyFile(File sourceFile, File destFile) throws IOException {
		if (!destFile.exists()) {
			destFile.createNewFile();
		}

		FileChannel source = null;
		FileChannel destination = null;

		try {
			source = new FileInputStream(sourceFile).getChannel();
			destination = new FileOutputStream(destFile).getChannel();

			long count = 0;
			long size = source.size();

			// transferFrom may move fewer bytes than asked, so the loop keeps advancing the
			// position until the whole source size has been copied.
			while (count < size) {
				count += destination.transferFrom(source, count, BUFFER_SIZE);
			}
		}
		finally {
			if (source != null) {
				source.close();
			}
			if (destination != null) {
				destination.close();
			}
		}
	}

	public static void slowCopyFile(File src, File dst) throws IOException {
		InputStream in = new FileInputStream(src);
		OutputStream out = null;
		try {
			out = new FileOutputStream(dst);

			// Transfer bytes from in to out
			byte[] buf = new byte[1024];
			int len;
			while ((len = in.read(buf)) > 0) {
				out.write(buf, 0, len);
			}
		}
		finally {
			in.close();
			if (out != null) {
				out.close();
			}
		}
	}

	/**
	 * Empties the folder depth first, since File.delete only removes empty folders; the returned
	 * value reflects only the final delete of path itself.
	 */
	public static boolean deleteDirectory(File path) {
		if (path.exists()) {
			File[] files = path.listFiles();
			for (int i = 0; i < files.length; i++) {
				if (files[i].isDirectory()) {
					deleteDirectory(files[i]);
				}
				else {
					files[i].delete();
				}
			}
		}
		return (path.delete());
	}

	public static long showFiles(File f) {
		return showFiles(f, 0);
	}

	/**
	 * Logs folders as d: and files as f: with size and read/write flags, indented two spaces per
	 * level, and returns the summed byte length of all files below f.
	 */
	public static long showFiles(File f, int level) {
		long total;
		if (f.isDirectory()) {
			total = 0;
			File[] files;
			Log.i(TAG, BLANKS.substring(0, level * 2) + "d: " + f.getAbsolutePath());
			files = f.listFiles();
			for (File f1 : files) {
				total += showFiles(f1, level + 1);
			}
		}
		else {
			Log.i(TAG, BLANKS.substring(0, level * 2) + "f: " + f.getAbsolutePath() + " " + f.length() + " "
							+ f.canRead() + " " + f.canWrite());
			total = f.length();
		}
		return total;
	}
}
