/*
 * Checks that skins, stored as XML files in one folder per skin under the skins directory, are
 * parsed and applied to views. A widget element targets a view by its id name and a look element
 * targets views of a class; each other attribute names a setter that is called with the
 * attribute's value, and a drawable value names an image file in the skin's folder. A skin whose
 * XML does not parse throws "bad skin: <name>" and leaves the skin loaded before it in force.
 */
package com.wellato.steel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.view.View;
import android.widget.TextView;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SkinsTest {

	static void skin(Steel steel, String name, String xml) throws Exception {
		// The skin folder is created if needed, then the XML is written into it as the skin file
		// in UTF-8.
		File dir = steel.getFileManager().getFile(Skins.SKINS_DIR + File.separator + name);
		dir.mkdirs();
		Files.write(new File(dir, Skins.SKIN_FILE).toPath(), xml.getBytes(StandardCharsets.UTF_8));
	}

	@Test
	public void skinsFromTheSkinsFolderStyleViewsByIdAndClass() throws Exception {
		// External storage is marked mounted before the file manager is used for the skin folders.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Steel steel = Host.start();
		skin(steel, "plain", "<widget id=\"title\" setTextScaleX=\"2\" setBackgroundDrawable=\"bg.png\"/>");
		// A 4x4 PNG that the plain skin names as its background drawable.
		ImageIO.write(new BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB), "png",
				steel.getFileManager().getFile("skins/plain/bg.png"));
		skin(steel, "wide", "<look class=\"android.widget.ImageView\" setPivotX=\"3\"/>");
		skin(steel, "broken", "<widget id=\"title\"");
		Skins skins = new Skins(steel);

		skins.loadSkin("plain");
		TextView title = (TextView) steel.findViewById(R.id.title);
		// apply returns true when the loaded skin has a rule that matches the view.
		assertTrue(skins.apply(title));
		assertEquals(2f, title.getTextScaleX(), 0f);
		assertTrue(title.getBackground() instanceof BitmapDrawable);

		skins.loadSkin("wide");
		View windows = steel.findViewById(R.id.windows);
		// The windows button is matched through its class, ImageView, not by id.
		assertTrue(skins.apply(windows));
		assertEquals(3f, windows.getPivotX(), 0f);

		try {
			skins.loadSkin("broken");
			fail("a broken skin loaded");
		} catch (RuntimeException e) {
			assertEquals("bad skin: broken", e.getMessage());
		}
		// the skin before it stays
		assertTrue(skins.apply(steel.findViewById(R.id.forward)));
	}
}
