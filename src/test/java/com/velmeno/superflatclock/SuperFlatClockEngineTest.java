/*
 * Runs the wallpaper engine under Robolectric through WallpaperHost and checks its drawn frames
 * pixel by pixel. Touches go in through host.touch and liftFirst, and frames come out of
 * nextFrame. The engine's private color and colorBG fields are read by reflection to learn which
 * colours the frame should hold. The hand and text checks measure from the centre of the 800 by
 * 800 surface, and count skips pixels near the hands so that text and circles are not confused
 * with them.
 */
package com.velmeno.superflatclock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import java.util.Calendar;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SuperFlatClockEngineTest
{
	/**
	 * The top-left pixel expected for each background tile; the settings test reuses NORMAL and
	 * STRIPES.
	 */
	static final int NORMAL = 0xffe0e0e0, STRIPES = 0xff64a0ff, POINTS = 0xff78dc78;

	private WallpaperHost host;

	@Before
	public void start() throws Exception
	{
		// Each test gets a fresh engine on an 800 by 800 surface, so (400, 400) is the centre used
		// below.
		host = new WallpaperHost(800, 800);
	}

	@After
	public void stop()
	{
		host.close();
	}

	@Test
	public void serviceFromManifestDrawsOnlyTheBackgroundUntilTouchedAndStopsOnDestroy() throws Exception
	{
		assertEquals(SuperFlatClockEngine.class.getName(), host.info.getServiceName());
		assertEquals(Manifest.permission.BIND_WALLPAPER, host.info.getServiceInfo().permission);
		assertEquals(SuperFlatClockSettings.class.getName(), host.info.getSettingsActivity());

		// With no touch the frame is the plain tile everywhere, so no hand, circle or text may
		// show.
		Bitmap frame = host.nextFrame();
		for (int x = 0; x < 800; x++) {
			for (int y = 0; y < 800; y++) {
				assertEquals(NORMAL, frame.getPixel(x, y));
			}
		}

		host.close();
		Thread.sleep(100); // a frame under way still ends
		// After destroy and the 100 ms grace period, the posted count must stay still for another
		// 100 ms.
		long posted = host.surface.posted;
		Thread.sleep(100);
		assertEquals(posted, host.surface.posted);
	}

	@Test
	public void oneTouchDrawsHandsCircleTimeAndDateInNewColours() throws Exception
	{
		// Two fingers go down at (200, 300) and (400, 400); liftFirst leaves only the one at the
		// centre.
		host.touch(0.1f, 0.01f, 200, 300, 400, 400);
		host.liftFirst();
		MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0); // next input reuses the recycled event
		Bitmap frame;
		Calendar before, after;
		// Retries until the frame falls within one clock second, so the second hand matches after;
		// for example, before at :59 and after at :00 repeats.
		do {
			before = Calendar.getInstance();
			frame = host.nextFrame();
			after = Calendar.getInstance();
		} while (before.get(Calendar.SECOND) != after.get(Calendar.SECOND));
		int color = field("color");
		int tint = field("colorBG");
		// The corner shows the normal tile tinted by colorBG.
		assertTinted(tint, frame.getPixel(0, 0));

		// Angle and width of each hand.
		double[] hands = {
				after.get(Calendar.HOUR_OF_DAY) * 30, 100, after.get(Calendar.MINUTE) * 6, 50,
				after.get(Calendar.SECOND) * 6, 10 };
		for (int i = 0; i < hands.length; i += 2) {
			double angle = Math.toRadians(hands[i]);
			// Samples 300 px out along each hand, with y flipped because screen y grows downward;
			// at minute 15 (90°) the minute-hand sample is (700, 400).
			assertEquals(color, frame.getPixel(400 + (int) (300 * Math.sin(angle)), 400 - (int) (300 * Math.cos(angle))));
		}
		// The circle of radius pressure × 400 = 40, the time above the touch point and the date below it.
		assertTrue(count(frame, color, hands, 355, 355, 445, 445) > 20);
		assertTrue(count(frame, color, hands, 200, 225, 600, 300) > 20);
		assertTrue(count(frame, color, hands, 240, 470, 560, 500) > 20);

		// A later touch must pick new hand and background colours.
		host.touch(0.1f, 0.01f, 400, 400);
		assertNotEquals(color, field("color"));
		assertNotEquals(tint, field("colorBG"));
	}

	@Test
	public void twoTouchesDrawALineCirclesAndTextAtTheLast() throws Exception
	{
		// The midpoint of the two fingers is the centre, so the line between them passes through
		// (400, 400).
		host.touch(0.1f, 0.01f, 200, 300, 600, 500);
		Bitmap frame = host.nextFrame();
		int color = field("color");
		double[] none = {};

		assertEquals(color, frame.getPixel(400, 400));
		// (200, 260) and (600, 540) are 40 px above the first finger and below the last, on the
		// circles of radius 0.1 × 400.
		assertEquals(color, frame.getPixel(200, 260));
		assertEquals(color, frame.getPixel(600, 540));
		// (180, 300) lies inside the first circle but off its ring, so it must show the tinted
		// tile.
		assertTinted(field("colorBG"), frame.getPixel(180, 300));
		assertTrue(count(frame, color, none, 450, 325, 800, 400) > 20);
		assertTrue(count(frame, color, none, 440, 570, 760, 600) > 20);
		// The empty hands array turns off the hand exclusion; no text pixel may appear above the
		// first finger.
		assertEquals(0, count(frame, color, none, 0, 125, 400, 200));
	}

	@Test
	public void backgroundSettingPicksTheTiledBitmap() throws Exception
	{
		String[] values = { "2", "3", "7" };
		int[] tiles = { STRIPES, POINTS, NORMAL };
		// The value 7 is none of the listed entries and expects the normal tile.
		for (int i = 0; i < values.length; i++) {
			PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
					.putString("background", values[i]).commit();
			assertEquals(tiles[i], host.nextFrame().getPixel(0, 0));
		}
	}

	@Test
	public void getZeroPadsOnlyZeroToNine()
	{
		// Only 0 to 9 get a leading zero; -1 and 10 come back unchanged.
		assertEquals("-1", SuperFlatClockEngine.getZero(-1));
		assertEquals("00", SuperFlatClockEngine.getZero(0));
		assertEquals("09", SuperFlatClockEngine.getZero(9));
		assertEquals("10", SuperFlatClockEngine.getZero(10));
	}

	private int field(String name) throws Exception
	{
		java.lang.reflect.Field field = host.engine.getClass().getDeclaredField(name);
		field.setAccessible(true);
		return field.getInt(host.engine);
	}

	/** The normal tile multiplied by the tint, channel by channel, as LightingColorFilter does. */
	private static void assertTinted(int tint, int pixel)
	{
		// Each channel of the 0xe0 tile is scaled by the tint over 255, within 1; a red tint of
		// 128 gives about 112.
		assertEquals(0xe0 * Color.red(tint) / 255f, Color.red(pixel), 1);
		assertEquals(0xe0 * Color.green(tint) / 255f, Color.green(pixel), 1);
		assertEquals(0xe0 * Color.blue(tint) / 255f, Color.blue(pixel), 1);
	}

	/** Whether a point, relative to the touch point, is on a hand or its shadow. */
	private static boolean onHand(double[] hands, int dx, int dy)
	{
		for (int i = 0; i < hands.length; i += 2) {
			double angle = Math.toRadians(hands[i]);
			// along projects the point onto the hand's direction (sin, -cos), and across is its
			// distance from the hand's line.
			double along = dx * Math.sin(angle) - dy * Math.cos(angle);
			double across = Math.abs(dx * Math.cos(angle) + dy * Math.sin(angle));
			// A point is on a hand if it is at most 8 px behind the centre and within half the
			// width plus 8; for the 10 px second hand, across must be under 13.
			if (along > -8 && across < hands[i + 1] / 2 + 8) {
				return true;
			}
		}
		return false;
	}

	/** Counts the pixels of the colour in a rectangle, off the hands. */
	private static int count(Bitmap frame, int color, double[] hands, int left, int top, int right, int bottom)
	{
		int n = 0;
		for (int x = left; x < right; x++) {
			for (int y = top; y < bottom; y++) {
				// Pixel coordinates are shifted to be relative to the centre, where the hands
				// start.
				if (frame.getPixel(x, y) == color && !onHand(hands, x - 400, y - 400)) {
					n++;
				}
			}
		}
		return n;
	}
}
