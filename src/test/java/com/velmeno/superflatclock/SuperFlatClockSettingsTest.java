/*
 * Opens the settings screen through the same host as the engine tests, picks Stripes from the
 * Background list, and checks that the stored preference and the next frame's corner pixel both
 * change.
 */
package com.velmeno.superflatclock;

import static org.junit.Assert.assertEquals;

import android.preference.PreferenceManager;
import android.widget.ListView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SuperFlatClockSettingsTest
{
	@Test
	public void choosingStripesOnTheSettingsScreenRetilesTheRunningWallpaper() throws Exception
	{
		WallpaperHost host = new WallpaperHost(100, 100);
		assertEquals(SuperFlatClockEngineTest.NORMAL, host.nextFrame().getPixel(0, 0));

		ListView entries = host.chooseBackground("Stripes");
		// Three entries are shown, and Stripes at index 1 stores the value 2.
		assertEquals(3, entries.getCount());
		assertEquals("Normal", entries.getItemAtPosition(0).toString());
		assertEquals("Points", entries.getItemAtPosition(2).toString());
		assertEquals("2", PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
				.getString("background", null));
		// The running engine must show the new tile without being recreated.
		assertEquals(SuperFlatClockEngineTest.STRIPES, host.nextFrame().getPixel(0, 0));
		host.close();
	}
}
