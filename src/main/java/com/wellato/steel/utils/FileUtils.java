/*
 * Walks a file tree recursively and logs its file count and total byte size. examineFile adds into
 * a DirInfo handed down by the caller, and each directory first gathers its children into a fresh
 * DirInfo, then folds that into the parent's.
 */
package com.wellato.steel.utils;

import android.util.Log;

import java.io.File;

public class FileUtils {

	static final String TAG = "FUtils";
	
	public static void examineDirectory(String path) {
		File dir = new File(path);
		DirInfo info = new DirInfo();
		examineFile(dir, info, true);
		Log.i(TAG, "info for " + path + " : " + info.toString());
	}
	
	/**
	 * Every non-directory counts as one file, so a directory with files of 100 and 50 bytes adds
	 * count 2 and size 150, and a path that does not exist counts as one file of 0 bytes; a
	 * directory's own subtotal is logged when printIntermediaries is set.
	 */
	public static void examineFile(File f, DirInfo dirInfo, boolean printIntermediaries) {
		if (f != null) {
			if (f.isDirectory()) {
				DirInfo subInfo = new DirInfo();
				File[] children = f.listFiles();
				// listFiles() returns null for unreadable directories
				if (children != null)
					for (File child : children)
						examineFile(child, subInfo, printIntermediaries);
				dirInfo.size += subInfo.size;
				dirInfo.count += subInfo.count;
				if (printIntermediaries) {
					printInfo(f, subInfo);
				}
			} else {
				dirInfo.size += f.length();
				dirInfo.count++;
				if (printIntermediaries) {
					Log.i(TAG, " file: " + f.getAbsolutePath() + " " 
						+ f.length() + " bytes");
				}
			}
		} else {
			Log.i(TAG, "null file");
		}
	}
	
	static void printInfo(File f, DirInfo info) {
		Log.i(TAG, "info for " + f.getAbsolutePath() + " : " + info.toString());
	}
	
	static class DirInfo {
		public long size = 0;
		public int count = 0;
		
		public String toString() {
			return count + " files / " + size + " bytes";
		}
	}
}
