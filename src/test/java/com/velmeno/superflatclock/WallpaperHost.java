/*
 * Hosts the wallpaper service for the tests. The constructor finds the service through the
 * manifest, builds it and gives its engine a FrameSurface. touch, liftFirst and send build
 * MotionEvents from the shared properties and coords arrays, so liftFirst needs a touch before it.
 * nextFrame and FrameSurface.unlockCanvasAndPost meet on the surface's monitor: each post raises
 * posted and wakes the waiter, which returns the copied frame.
 */
package com.velmeno.superflatclock;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.WallpaperInfo;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.PixelFormat;
import android.os.Looper;
import android.preference.PreferenceActivity;
import android.service.wallpaper.WallpaperService;
import android.view.MotionEvent;
import android.view.Surface;
import android.widget.ListView;
import com.android.internal.view.BaseSurfaceHolder;
import java.lang.reflect.Field;
import java.util.Arrays;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * Stands in for the wallpaper picker under Robolectric: finds the service in the manifest, creates
 * it, gives its engine a surface, opens its settings screen and delivers touches.
 */
class WallpaperHost
{
	final WallpaperInfo info;
	final WallpaperService.Engine engine;
	final FrameSurface surface;
	/**
	 * The fingers currently down, index-aligned with coords; touch replaces both arrays and
	 * liftFirst drops their first element.
	 */
	private MotionEvent.PointerProperties[] properties;
	private MotionEvent.PointerCoords[] coords;

	WallpaperHost(int width, int height) throws Exception
	{
		Application app = RuntimeEnvironment.getApplication();
		// Takes the first service answering the wallpaper intent, with its meta-data so
		// WallpaperInfo can read it; get(0) throws if the manifest declares none.
		ResolveInfo found = app.getPackageManager().queryIntentServices(
				new Intent(WallpaperService.SERVICE_INTERFACE), PackageManager.GET_META_DATA).get(0);
		info = new WallpaperInfo(app, found);
		WallpaperService service = Robolectric
				.buildService(Class.forName(found.serviceInfo.name).asSubclass(WallpaperService.class))
				.create().get();
		engine = service.onCreateEngine();

		// The constructor never attaches the engine to a window, so it sets the holder's surface
		// and size directly and forces the private mDrawingAllowed flag on by reflection.
		BaseSurfaceHolder holder = (BaseSurfaceHolder) engine.getSurfaceHolder();
		holder.mSurface = surface = new FrameSurface(width, height);
		holder.setSurfaceFrameSize(width, height);
		Field drawingAllowed = WallpaperService.Engine.class.getDeclaredField("mDrawingAllowed");
		drawingAllowed.setAccessible(true);
		drawingAllowed.setBoolean(engine, true);
		engine.onSurfaceChanged(holder, PixelFormat.RGBA_8888, width, height);
	}

	/** Opens the settings screen that wall.xml names, taps Background, then entry; returns the entries shown. */
	ListView chooseBackground(String entry) throws Exception
	{
		// An explicit intent for the settings activity that the wallpaper info names.
		Intent intent = new Intent().setClassName(info.getPackageName(), info.getSettingsActivity());
		Activity settings = Robolectric.buildActivity(Class.forName(info.getSettingsActivity()).asSubclass(Activity.class), intent)
				.setup().get();
		tap(((PreferenceActivity) settings).getListView(), "Background");
		// Tapping Background opens a list dialog, which is then the latest dialog.
		ListView entries = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
		tap(entries, entry);
		return entries;
	}

	private static void tap(ListView list, String text)
	{
		for (int i = 0; i < list.getCount(); i++) {
			if (text.equals(String.valueOf(list.getItemAtPosition(i)))) {
				// The click goes in with a null view, and the main looper is drained so the
				// click's work finishes before returning.
				list.performItemClick(null, i, list.getItemIdAtPosition(i));
				shadowOf(Looper.getMainLooper()).runToEndOfTasks();
				return;
			}
		}
		throw new IllegalArgumentException(text + " is not on the list");
	}

	/**
	 * Puts down a finger at each point (ACTION_DOWN, then ACTION_POINTER_DOWN) and lets one frame
	 * pass: the hands take the touch colour from the frame after the first.
	 */
	void touch(float pressure, float size, float... xy) throws InterruptedException
	{
		// The numbers are x, y pairs; six numbers give three fingers, and an odd last number is
		// ignored.
		int count = xy.length / 2;
		properties = new MotionEvent.PointerProperties[count];
		coords = new MotionEvent.PointerCoords[count];
		for (int i = 0; i < count; i++) {
			properties[i] = new MotionEvent.PointerProperties();
			properties[i].id = i;
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = xy[2 * i];
			coords[i].y = xy[2 * i + 1];
			coords[i].pressure = pressure;
			coords[i].size = size;
			// Later fingers carry their index in the action bits, and each event counts only the
			// fingers already down.
			send(i == 0 ? MotionEvent.ACTION_DOWN
					: MotionEvent.ACTION_POINTER_DOWN | (i << MotionEvent.ACTION_POINTER_INDEX_SHIFT), i + 1);
		}
		nextFrame();
	}

	/** Lifts the first finger: the others keep their ids, one above their indices. */
	void liftFirst()
	{
		// POINTER_UP with no index bits names pointer index 0, the first finger.
		send(MotionEvent.ACTION_POINTER_UP, properties.length);
		properties = Arrays.copyOfRange(properties, 1, properties.length);
		coords = Arrays.copyOfRange(coords, 1, coords.length);
		send(MotionEvent.ACTION_MOVE, properties.length);
	}

	/** Delivers an event as the framework does, recycling it after. */
	private void send(int action, int pointers)
	{
		// Passes the meta state, button state, x and y precision of 1, device, edge flags, source
		// and flags of 0 for this event.
		MotionEvent event = MotionEvent.obtain(0, 0, action, pointers, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
		engine.onTouchEvent(event);
		event.recycle();
	}

	/** Waits until the engine's timer has posted a whole frame after this call, and returns it. */
	Bitmap nextFrame() throws InterruptedException
	{
		synchronized (surface) {
			// Two posts are awaited because one already under way may have started before the
			// call; the second is wholly after it. For example, with posted at 5 it waits for 7.
			long wanted = surface.posted + 2;
			while (surface.posted < wanted) {
				long before = surface.posted;
				surface.wait(5000);
				if (surface.posted == before) {
					throw new IllegalStateException("no frame posted in 5 s");
				}
			}
			// frame is a copy, so later drawing into the surface leaves it unchanged.
			return surface.frame;
		}
	}

	void close()
	{
		engine.onDestroy();
	}
}

/** Stands in for the device's surface: draws into a bitmap and keeps each posted frame. */
class FrameSurface extends Surface
{
	/**
	 * One bitmap is reused for every frame, so anything not redrawn stays from the frame before.
	 */
	private final Bitmap drawing;
	Bitmap frame;
	long posted;

	FrameSurface(int width, int height)
	{
		drawing = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
	}

	@Override
	public Canvas lockCanvas(Rect dirty)
	{
		return new Canvas(drawing);
	}

	@Override
	public synchronized void unlockCanvasAndPost(Canvas canvas)
	{
		// The copy, the count and notifyAll happen under the monitor that nextFrame holds while it
		// checks posted.
		frame = drawing.copy(Bitmap.Config.ARGB_8888, false);
		posted++;
		notifyAll();
	}
}
