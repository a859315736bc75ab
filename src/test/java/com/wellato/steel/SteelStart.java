/*
 * Starts the browser as a manual demonstration rather than a check. It uses a launcher intent, or
 * a VIEW intent when the url system property is set, replays a full page load on the web view,
 * shows the controls, prints the loaded URL and the title bar, and saves a PNG of the whole window
 * under target. Native graphics mode and the 360x640 dp qualifier make the drawing look like a
 * phone screen.
 */
package com.wellato.steel;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the browser under Robolectric, the way a launcher or another app would:
 * mvn test -Dtest=SteelStart [-Durl=http://example.com/]
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class SteelStart {

	@Test
	public void start() throws Exception {
		String url = System.getProperty("url");
		// A missing or empty url property gives a plain launcher start.
		Intent intent = url == null || url.isEmpty()
				? new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				: new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		Steel steel = Robolectric.buildActivity(Steel.class, intent).setup().visible().get();
		MWebView web = steel.getCurrentWebView();
		// the web engine's part: the page's load events
		if (web.getUrl() != null) {
			// Start, 100 % progress and finish, in the order the engine would report them, so the
			// title and progress show a finished page.
			shadowOf(web).getWebViewClient().onPageStarted(web, web.getUrl(), null);
			shadowOf(web).getWebChromeClient().onProgressChanged(web, 100);
			shadowOf(web).getWebViewClient().onPageFinished(web, web.getUrl());
		}
		// Idling runs the UI updates posted by the load events, and idling again after
		// showControls lets the controls appear before drawing.
		shadowOf(Looper.getMainLooper()).idle();
		steel.getControls().showControls();
		shadowOf(Looper.getMainLooper()).idle();

		System.out.println("loaded URL: " + web.getUrl());
		System.out.println("title bar: " + ((TextView) steel.findViewById(R.id.title)).getText());

		View screen = steel.getWindow().getDecorView();
		// The decor view has a size only because visible() attached it and the idles laid it out;
		// with a zero width or height, createBitmap would throw.
		Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(bitmap));
		File out = new File("target/steel-screen.png");
		try (FileOutputStream stream = new FileOutputStream(out)) {
			// PNG is lossless, so the quality value 100 has no effect.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
		}
		System.out.println("screenshot: " + out.getAbsolutePath());
	}
}
