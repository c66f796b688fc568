/*
 * Renders one frame of the wallpaper from system properties: the surface size, an optional
 * background chosen through the settings screen and optional touch points. It then writes that
 * frame as a PNG.
 */
package com.velmeno.superflatclock;

import android.graphics.Bitmap;
import java.io.File;
import java.io.FileOutputStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start: runs the wallpaper as its host does, under Robolectric, and saves a frame as
 * target/wallpaper.png. Not one of the tests: no test pattern matches its name, so only
 * -Dtest=WallpaperStart runs it (see README.md for its -Dsurface, -Dbackground and -Dtouches).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WallpaperStart
{
	@Test
	public void start() throws Exception
	{
		// Defaults to 1080x1920; a value without x fails when it reads surface[1].
		String[] surface = System.getProperty("surface", "1080x1920").split("x");
		WallpaperHost host = new WallpaperHost(Integer.parseInt(surface[0]), Integer.parseInt(surface[1]));
		if (System.getProperty("background") != null) {
			host.chooseBackground(System.getProperty("background"));
		}
		String touches = System.getProperty("touches", "");
		if (!touches.isEmpty()) {
			// Numbers are split on commas or semicolons, so 100,200;300,400 gives two fingers, all
			// at pressure 0.25 and size 0.05.
			String[] numbers = touches.split("[,;]");
			float[] xy = new float[numbers.length];
			for (int i = 0; i < xy.length; i++) {
				xy[i] = Float.parseFloat(numbers[i].trim());
			}
			host.touch(0.25f, 0.05f, xy);
		}
		File png = new File("target/wallpaper.png");
		// FileOutputStream throws if the target directory does not exist.
		try (FileOutputStream out = new FileOutputStream(png)) {
			host.nextFrame().compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		host.close();
		System.out.println("Frame saved: " + png.getAbsolutePath());
	}
}
