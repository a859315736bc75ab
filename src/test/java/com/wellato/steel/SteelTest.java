/*
 * Checks how the activity starts. With a launcher intent it shows the address and navigation bars
 * and one web view in its host; with a VIEW intent it loads the intent's URL. On start, it copies
 * files under assets/plugins in its own APK into the private plugins directory. The Installed
 * subclass points getPackageCodePath at a zip that the test builds, so extraction reads a known
 * archive.
 */
package com.wellato.steel;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SteelTest {

	@Test
	public void startsWithMainScreenAndLoadsViewIntent() {
		Steel steel = Robolectric.buildActivity(Steel.class,
				new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
		assertNotNull(steel.findViewById(R.id.adrbar));
		assertNotNull(steel.findViewById(R.id.navbar));
		assertEquals(1, ((android.view.ViewGroup) steel.findViewById(R.id.webhost)).getChildCount());

		Steel viewer = Robolectric.buildActivity(Steel.class,
				new Intent(Intent.ACTION_VIEW, Uri.parse("http://example.com/page"))).setup().get();
		WebView web = viewer.getCurrentWebView();
		assertEquals("http://example.com/page", web.getUrl());
	}

	/** the browser as the system installed it: its APK where the system chose to put it */
	public static class Installed extends Steel {
		/**
		 * Static because Robolectric creates the activity itself; the path must be set before the
		 * activity is built.
		 */
		static File apk;

		@Override
		public String getPackageCodePath() {
			return apk.getPath();
		}
	}

	@Test
	public void startUnpacksPluginsFromTheInstalledApk() throws Exception {
		Installed.apk = File.createTempFile("installed", ".apk");
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(Installed.apk))) {
			// Only entries under assets/plugins are extracted; classes.dex is an empty entry that
			// must not appear in the plugins folder.
			zip.putNextEntry(new ZipEntry("assets/plugins/demo.so"));
			zip.write(new byte[] {1, 2, 3});
			zip.putNextEntry(new ZipEntry("classes.dex"));
		}
		Installed steel = Robolectric.buildActivity(Installed.class,
				new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
		File plugins = steel.getDir("plugins", Context.MODE_PRIVATE);
		assertArrayEquals(new byte[] {1, 2, 3}, Files.readAllBytes(new File(plugins, "demo.so").toPath()));
		// The plugins directory then holds exactly demo.so, with the folder prefix stripped.
		assertEquals("[demo.so]", Arrays.toString(plugins.list()));
	}
}
