package com.wellato.steel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;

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
}
