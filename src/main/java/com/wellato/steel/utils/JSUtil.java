/*
 * Reads a whole raw resource, local file or URL into a String, decoding the bytes with the
 * platform default charset. Each reader wraps any failure in an Exception carrying a short message
 * and the cause, and ignores errors while closing streams in finally.
 */
package com.wellato.steel.utils;

import android.content.res.Resources;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

public class JSUtil {

	public static final String TAG = "JSUtil";
	
	public static String getRawString(Resources res, int resId) throws Exception {
		InputStream ins = null;
		try {
			ins = res.openRawResource(resId);
			// Sizes the buffer from available() and fills it with a single read call.
			byte[] buf = new byte[ins.available()];
			ins.read(buf);
			return new String(buf);
		} catch (Exception e) {
			throw new Exception("Error reading raw", e);
		} finally {
			// Close errors are ignored, including the one raised when ins is still null because
			// opening failed.
			try {
				ins.close();
			} catch (Exception e) {};
		}
	}
	
	public static String getFileString(File f) throws Exception {
		InputStream ins = null;
		ByteArrayOutputStream outs = new ByteArrayOutputStream();
		try {
			ins = new FileInputStream(f);
			byte[] buf = new byte[1024];
			int ret = 0;
			// Copies 1024-byte chunks until read returns -1; an empty file gives an empty string.
			while (true) {
				ret = ins.read(buf);
				if (ret == -1)
					break;
				outs.write(buf, 0, ret);
			}
			outs.flush();
			return new String(outs.toByteArray());
		} catch (Exception e) {
			throw new Exception("Error reading from file", e);
		} finally {
			try {
				outs.close();
				ins.close();
			} catch (Exception e) {};
		}
	}

	public static String getUrlString(String url) throws Exception {
		InputStream ins = null;
		ByteArrayOutputStream outs = new ByteArrayOutputStream();
		try {
			URL u = new URL(url);
			URLConnection c = u.openConnection();
			// Connecting and reading each give up after 5000 ms, and the timeout surfaces as the
			// wrapped Error reading from url exception.
			c.setConnectTimeout(5000);
			c.setReadTimeout(5000);
			c.connect();
			ins = c.getInputStream();
			
			byte[] buf = new byte[1024];
			int ret = 0;
			while (true) {
				ret = ins.read(buf);
				if (ret == -1)
					break;
				outs.write(buf, 0, ret);
			}
			outs.flush();
			return new String(outs.toByteArray());
		} catch (Exception e) {
			throw new Exception("Error reading from url", e);
		} finally {
			try {
				outs.close();
				ins.close();
			} catch (Exception e) {};
		}
	}
}
