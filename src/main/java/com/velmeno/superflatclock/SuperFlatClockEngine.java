/*
 * Runs a live wallpaper whose engine redraws on a Timer thread about once per millisecond. Each
 * frame locks the surface canvas, fills it with a tiled background bitmap tinted by a colour, and
 * draws clock hands around the first touch point, or a line between the first and last touch
 * points. It also draws a circle at each pointer and the time and date above and below the last
 * pointer. The touch handler and preference listener write state that the timer thread reads. Both
 * synchronize on the surface holder, as the draw does, so they never change that state mid-frame.
 */
package com.velmeno.superflatclock;

import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LightingColorFilter;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.preference.PreferenceManager;
import android.service.wallpaper.WallpaperService;
import android.util.Log;
import android.view.MotionEvent;
import android.view.SurfaceHolder;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

public class SuperFlatClockEngine extends WallpaperService
{
	@Override
	public Engine onCreateEngine()
	{
		return new VelmenoEngine();
	}

	private class VelmenoEngine extends Engine implements SharedPreferences.OnSharedPreferenceChangeListener
	{

		static final String FONT_PATH = "fonts/Roboto-Condensed-webfont.ttf";

		private boolean visible = true;

		private Paint paint = new Paint();

		private Paint paintBg = new Paint();

		private Bitmap bgBMP;
		private BitmapShader bgShader;

		/**
		 * Runs the update task on a separate thread, not the UI thread.
		 */
		private Timer timer = new Timer();

		/**
		 * Fetched once at construction; it provides the canvas and is also the lock shared by the
		 * draw, touch and preference paths.
		 */
		private SurfaceHolder holder = getSurfaceHolder();

		/**
		 * Hand length in pixels; it stays 0 until onSurfaceChanged sets it to the surface height.
		 */
		int r;

		int color = Color.WHITE;

		/**
		 * Copy of the latest touch, read by the timer thread; null until the first touch.
		 */
		private MotionEvent event;

		private Typeface tf;
		private int width;
		private int height;

		private SimpleDateFormat month_date = new SimpleDateFormat("MMM", Locale.getDefault());
		private SimpleDateFormat day_date = new SimpleDateFormat("EEE", Locale.getDefault());

		TimerTask update = new TimerTask()
		{
			public void run()
			{
				Canvas c = null;
				try {
					// lockCanvas can return null, so the frame is skipped and nothing is posted.
					c = holder.lockCanvas();
					if (c != null) {
						// Holding the holder lock stops onTouchEvent replacing event, and init
						// rebuilding the paints, while this frame draws.
						synchronized (holder) {
							drawTouch(c, event);
						}
					}
				} finally {
					if (c != null) {
						try {
							holder.unlockCanvasAndPost(c);
						} catch (Exception e) {
							Log.e("SuperFlatClock", "error unlockCanvasAndPost");
						}
					}
				}
			}

		};

		public VelmenoEngine()
		{
			super();

			tf = Typeface.createFromAsset(getAssets(), FONT_PATH);
			r = 0;

			init();
			// Starts right away with a 1 ms period, so drawing begins before the surface size is
			// known.
			timer.scheduleAtFixedRate(update, 0, 1);

		}

		@Override
		public void onDestroy()
		{
			if (timer != null) {
				timer.cancel();
				timer.purge();
			}
			// Undoes the registration made in init.
			PreferenceManager.getDefaultSharedPreferences(SuperFlatClockEngine.this).unregisterOnSharedPreferenceChangeListener(this);
			super.onDestroy();
		}

		public void init()
		{
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(SuperFlatClockEngine.this);
			prefs.registerOnSharedPreferenceChangeListener(this);

			// The stored value is a numeric string. Values other than 1–3 fall back to the normal
			// tile, and a non-numeric string makes Integer.valueOf throw NumberFormatException.
			int background = Integer.valueOf(prefs.getString("background", "1"));
			switch (background) {
				case 1:
					bgBMP = BitmapFactory.decodeResource(getResources(), R.drawable.normal);
					break;
				case 2:
					bgBMP = BitmapFactory.decodeResource(getResources(), R.drawable.stripes);
					break;
				case 3:
					bgBMP = BitmapFactory.decodeResource(getResources(), R.drawable.points);
					break;
				default:
					bgBMP = BitmapFactory.decodeResource(getResources(), R.drawable.normal);
					break;

			}
			// REPEAT on both axes tiles the small bitmap across the whole rectangle.
			bgShader = new BitmapShader(bgBMP, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);

			paintBg.setStyle(Paint.Style.FILL);
			paintBg.setShader(bgShader);

			paint.setAntiAlias(true);
			paint.setStrokeJoin(Paint.Join.ROUND);
			paint.setStrokeWidth(50f);
			paint.setTypeface(tf);
		}

		@Override
		public void onVisibilityChanged(boolean visible)
		{
			this.visible = visible;
		}

		@Override
		public void onSurfaceDestroyed(SurfaceHolder holder)
		{
			super.onSurfaceDestroyed(holder);
			this.visible = false;
		}

		@Override
		public void onSurfaceChanged(SurfaceHolder holder, int format, int width, int height)
		{
			this.width = width;
			this.height = height;
			r = height;
			super.onSurfaceChanged(holder, format, width, height);
		}

		@Override
		public void onTouchEvent(MotionEvent event)
		{
			synchronized (holder) {
				// Stores a copy because the framework may recycle the original event after this
				// callback returns.
				this.event = MotionEvent.obtain(event);
			}

			switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					Random random = new Random();
					// Every new touch-down picks random opaque colours for the pointer drawing and
					// the background tint.
					color = Color.argb(255, random.nextInt(256), random.nextInt(256), random.nextInt(256));
					colorBG = Color.argb(255, random.nextInt(256), random.nextInt(256), random.nextInt(256));
					break;

				case MotionEvent.ACTION_MOVE:
				case MotionEvent.ACTION_UP:
					break;
			}
			super.onTouchEvent(event);
		}

		@Override
		public void onOffsetsChanged(float xOffset, float yOffset, float xOffsetStep, float yOffsetStep,
				int xPixelOffset, int yPixelOffset)
		{
			super.onOffsetsChanged(xOffset, yOffset, xOffsetStep, yOffsetStep, xPixelOffset, yPixelOffset);
		}

		int colorBG = Color.WHITE;

		/**
		 * Draws the tinted background, the clock hands or the line between touches,
		 * and the touch circles with time and date.
		 *
		 * @param c the canvas
		 */
		private void drawTouch(Canvas c, MotionEvent event)
		{
			//draw background
			paint.setStyle(Paint.Style.STROKE);

			// Multiplies each tile pixel by colorBG with nothing added, so white leaves the tile
			// unchanged.
			paintBg.setColorFilter(new LightingColorFilter(colorBG, 0x000000));

			c.drawRect(new RectF(0, 0, width, height), paintBg);

			paint.setStyle(Paint.Style.STROKE);
			int num = 1;
			// Until the first touch, event is null, so the getX calls below throw and are caught,
			// and only the background is drawn.
			if (event != null) {
				num = event.getPointerCount();
			}

			paint.setShadowLayer(2, 2, 2, Color.rgb(61, 61, 61));

			Calendar calendar = Calendar.getInstance();
			int hoursInt = calendar.get(Calendar.HOUR_OF_DAY);
			int minutesInt = calendar.get(Calendar.MINUTE);
			int secondsInt = calendar.get(Calendar.SECOND);

			String time = getZero(hoursInt) + ":" + getZero(minutesInt) + ":" + getZero(secondsInt);
			int day = calendar.get(Calendar.DAY_OF_MONTH);
			int year = calendar.get(Calendar.YEAR);
			String day_name = day_date.format(calendar.getTime());
			String month_name = month_date.format(calendar.getTime());

			// Builds the date as day name, two-digit day, month name and year, separated by "/".
			String date = day_name + " " + getZero(day) + "/" + month_name + "/" + getZero(year);

			float xMove = 0, yMove = 0, xFromMove = 0, yFromMove = 0;
			try {

				// The first pointer's position goes to xMove/yMove. The last pointer's goes to
				// xFromMove/yFromMove, which is only reached when num > 1.
				for (int i = 0; i < num; i++) {
					if (i == 0) {
						xMove = event.getX(i);
						yMove = event.getY(i);
					} else if (i == num - 1) {
						xFromMove = event.getX(i);
						yFromMove = event.getY(i);
					}

					paint.setStrokeWidth(30f);

				}

				// With two or more pointers, only the first and last are joined; middle pointers
				// get circles but no line.
				if (num > 1) {
					c.drawLine(xMove, yMove, xFromMove, yFromMove, paint);
				} else {

					paint.setStrokeWidth(100f);
					// Angles start at -90° so zero points up, since screen y grows downward. For
					// example, hour 15 gives 15/12×360−90 = 360°, so the hand points right. The
					// hour hand steps once per hour, because only the whole hour is used.
					c.drawLine(
							xMove,
							yMove,
							(float) (xMove + (r * Math.cos(Math.toRadians(hoursInt / 12f * 360 - 90)))),
							(float) (yMove + (r * Math.sin(Math.toRadians(hoursInt / 12f * 360 - 90)))),
							paint);

					paint.setStrokeWidth(50f);
					c.drawLine(
							xMove,
							yMove,
							(float) (xMove + (r * Math.cos(Math.toRadians(minutesInt / 60f * 360 - 90)))),
							(float) (yMove + (r * Math.sin(Math.toRadians(minutesInt / 60f * 360 - 90)))),
							paint);

					paint.setStrokeWidth(10f);
					c.drawLine(
							xMove,
							yMove,
							(float) (xMove + (r * Math.cos(Math.toRadians(secondsInt / 60f * 360 - 90)))),
							(float) (yMove + (r * Math.sin(Math.toRadians(secondsInt / 60f * 360 - 90)))),
							paint);
				}
			} catch (Exception e) {
				Log.e("wallPaperVelmeno", "error on draw line");
			}
			for (int i = 0; i < num; i++) {
				try {

					float x = event.getX(i);
					float y = event.getY(i);
					// Both scale by 400 from the pointer's size and pressure; a pressure of 0.5
					// gives a circle radius of 200 px.
					paint.setStrokeWidth(event.getSize(i) * 400);
					paint.setColor(color);
					c.drawCircle(x, y, event.getPressure(i) * 400, paint);

					if (i == num - 1) {
						// The style stays FILL_AND_STROKE for the rest of this frame; the next
						// frame resets it to STROKE.
						paint.setStyle(Paint.Style.FILL_AND_STROKE);

						paint.setStrokeWidth(3f);
						paint.setTextSize(100f);
						// Subtracting half the measured width centres the text on the pointer. The
						// time sits 100 px above it and the date 100 px below.
						c.drawText(time, x - paint.measureText(time) / 2, y - 100f, paint);

						paint.setStrokeWidth(2f);
						paint.setTextSize(40f);
						c.drawText(date, x - paint.measureText(date) / 2, y + 100, paint);

					}
				} catch (Exception e) {
					Log.e("wallPaperVelmeno", "error on draw circle");
				}
			}

		}

		@Override
		public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key)
		{
			synchronized (holder) {
				// Reloads the background tile and paint settings under the same lock the draw
				// uses.
				init();
			}
		}
	}

	/**
	 * Pads 0–9 with a leading zero, so 7 becomes "07". Other values are unchanged: 12 stays "12"
	 * and −3 stays "−3".
	 */
	public static String getZero(int integer)
	{
		String ret = "" + integer;
		if (integer <= 9 && integer >= 0) {
			ret = "0" + integer;
		}
		return ret;
	}

}
