/*
 * Tests the wallpaper engine through WallpaperHost, and WallpaperConfig directly. The engine tests
 * store preferences first, then start a host, wait real time for the spawning timer and step
 * frames before reading the surface bitmap. They cover how stored settings shape the drawing, when
 * shapes spawn and fade in, and how a shape that left the surface returns. They also check that
 * hiding or destroying the engine ends its timer thread. The WallpaperConfig tests cover when the
 * background is decoded again, how a small picture is enlarged, and which background a file that
 * does not decode gives.
 */
package com.zendeno.apps.myliveshapes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.preference.PreferenceManager;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WallpaperTest {
	/** The colour of the bundled assets/bg.jpg. */
	static final int BACKGROUND = 0xFF1A237E;
	/**
	 * Holds the picture written by the scaling test.
	 */
	@Rule public TemporaryFolder folder = new TemporaryFolder();
	private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());

	/**
	 * java.util.Timer names its threads "Timer-" plus a number, so this counts the timers alive
	 * across the whole JVM.
	 */
	private static long timerThreads() {
		return Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().startsWith("Timer-")).count();
	}

	/** The box {left, top, right, bottom} around the pixels of the last frame that have the colour. */
	private static int[] bounds(BitmapSurfaceHolder holder, int color) {
		// Starts inverted so min and max can only tighten; with no matching pixel the box stays
		// {MAX_VALUE, MAX_VALUE, -1, -1}.
		int[] box = {Integer.MAX_VALUE, Integer.MAX_VALUE, -1, -1};
		for (int y = 0; y < holder.bitmap.getHeight(); y++) {
			for (int x = 0; x < holder.bitmap.getWidth(); x++) {
				// Matches the exact colour, unlike WallpaperHost.count, which allows a tolerance.
				if (holder.bitmap.getPixel(x, y) == color) {
					box = new int[] {Math.min(box[0], x), Math.min(box[1], y), Math.max(box[2], x), Math.max(box[3], y)};
				}
			}
		}
		return box;
	}

	@Test
	public void theEngineDrawsWithTheStoredSettings() throws Exception {
		// One green shape of size 50 with rotation off, so its bounding box stays within the
		// shape's size.
		prefs.edit().putInt("max_shapes", 1).putInt("shapes_color", Color.GREEN).putString("size_shapes", "50")
				.putBoolean("rotate_enabled", false).putString("imageList", "1").commit();
		WallpaperHost host = new WallpaperHost(600, 854).sleep(1100).frames(55);
		int[] box = bounds(host.holder, Color.GREEN);
		assertTrue(host.count(Color.GREEN) > 0);
		// A 50-pixel shape spans x to x+49, so right minus left is at most 49, below 50.
		assertTrue(box[2] - box[0] < 50 && box[3] - box[1] < 50);
	}

	@Test
	public void shapesSpawnEveryHalfSecondOverTheBundledBackgroundAndFadeIn() throws Exception {
		prefs.edit().putString("imageList", "1").commit();
		// The first frame after 1100 ms shows the bundled background at (5, 5) and no white yet,
		// the shapes still fading in.
		WallpaperHost host = new WallpaperHost(480, 854).sleep(1100).frames(1);
		assertEquals(BACKGROUND, host.holder.bitmap.getPixel(5, 5));
		assertEquals(0, host.count(Color.WHITE));
		// 54 more frames let the shapes become white.
		int white = host.frames(54).count(Color.WHITE);
		// three squares of 75 pixels, spawned at 0, 500 and 1000 ms
		assertTrue(white > 0 && white < 3.5 * 75 * 75);
	}

	@Test
	public void aShapeThatLeftTheSurfaceIsSpawnedAgain() throws Exception {
		prefs.edit().putInt("max_shapes", 1).putString("imageList", "1").putString("size_shapes", "50").commit();
		// A 300x300 surface with one 50-size shape; the loop gives it at most 10 seconds of real
		// time.
		WallpaperHost host = new WallpaperHost(300, 300);
		int appearances = 0;
		boolean shown = false;
		for (long end = System.currentTimeMillis() + 10000; appearances < 2 && System.currentTimeMillis() < end; ) {
			// A shape is visible when fewer than all 90000 pixels match the background. Counting
			// the frames where visible turns true gives the appearances, so 2 means the shape left
			// and was spawned again.
			boolean visible = host.frames(1).count(BACKGROUND) < 300 * 300;
			if (visible && !shown) {
				appearances++;
			}
			shown = visible;
		}
		assertEquals(2, appearances);
	}

	@Test
	public void hiddenItStopsAndVisibleAgainItRestartsFromAnEmptyScreen() throws Exception {
		// Baseline taken before the host starts its timer.
		long timers = timerThreads();
		WallpaperHost host = new WallpaperHost(480, 854).sleep(600).frames(55);
		assertTrue(host.count(Color.WHITE) > 0);
		host.engine.onVisibilityChanged(false);
		// Painted black so any frame drawn while hidden would show at the centre pixel.
		host.holder.bitmap.eraseColor(Color.BLACK);
		host.sleep(600).frames(3);
		// Back at the baseline, so hiding ended the engine's timer thread.
		assertEquals(timers, timerThreads());
		assertEquals(Color.BLACK, host.holder.bitmap.getPixel(240, 427));

		host.engine.onVisibilityChanged(true);
		// Showing it again starts exactly one new timer.
		assertEquals(timers + 1, timerThreads());
		// The first frame shows only the background, with no white left over from before hiding.
		assertEquals(0, host.frames(1).count(Color.WHITE));
		assertEquals(BACKGROUND, host.holder.bitmap.getPixel(240, 427));

		// After destroy there is no timer, and the bitmap stays black through three tasks.
		host.engine.onDestroy();
		host.holder.bitmap.eraseColor(Color.BLACK);
		host.sleep(100).frames(3);
		assertEquals(timers, timerThreads());
		assertEquals(Color.BLACK, host.holder.bitmap.getPixel(240, 427));
	}

	@Test
	public void theBackgroundIsDecodedAgainOnlyWhenPathOrSurfaceChanged() {
		// Used without an engine; context, path and size are set by hand before refreshBackground.
		WallpaperConfig config = new WallpaperConfig();
		config.setContext(RuntimeEnvironment.getApplication());
		String path = "Bad Image";
		config.setBackgroundPath(path);
		config.setWidth(480);
		config.setHeight(854);
		config.refreshBackground();
		Bitmap first = config.getBackgroundBitmap();
		config.setBackgroundPath(path);
		config.setWidth(480);
		config.refreshBackground();
		// The same path and width give back the very same bitmap instance.
		assertSame(first, config.getBackgroundBitmap());
		config.setWidth(600);
		config.refreshBackground();
		// A new width makes a new bitmap, 600 pixels wide.
		assertNotSame(first, config.getBackgroundBitmap());
		assertEquals(600, config.getBackgroundBitmap().getWidth());
	}

	@Test
	public void aSmallPictureIsEnlargedToCoverTheSurfaceAndOneThatDoesNotDecodeGivesTheBundledBackground() throws Exception {
		WallpaperConfig config = new WallpaperConfig();
		config.setContext(RuntimeEnvironment.getApplication());
		config.setWidth(480);
		config.setHeight(854);
		File file = folder.newFile("small.png");
		// 100x50 must be scaled up to cover 480x854, at least 854 / 50 = 17.08 times in height, so
		// the bottom-right pixel is still red.
		Bitmap small = Bitmap.createBitmap(100, 50, Bitmap.Config.ARGB_8888);
		small.eraseColor(Color.RED);
		try (FileOutputStream out = new FileOutputStream(file)) {
			small.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		Bitmap background = config.loadBackground(file.getPath());
		assertTrue(background.getWidth() >= 480 && background.getHeight() >= 854);
		assertEquals(Color.RED, background.getPixel(479, 853));

		// A file that does not decode is loaded on a thread of its own, so a decode that never ends fails the test.
		Files.write(file.toPath(), "not a picture".getBytes());
		// Run on its own thread, with a 20-second limit on get below.
		FutureTask<Bitmap> decode = new FutureTask<>(() -> config.loadBackground(file.getPath()));
		Thread thread = new Thread(decode);
		// Daemon, so a decode that never returns does not keep the JVM alive.
		thread.setDaemon(true);
		thread.start();
		// A file that does not decode gives the bundled background colour.
		assertEquals(BACKGROUND, decode.get(20, TimeUnit.SECONDS).getPixel(5, 5));
	}
}
