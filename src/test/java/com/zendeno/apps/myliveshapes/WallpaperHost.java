package com.zendeno.apps.myliveshapes;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.robolectric.Robolectric;

/**
 * Plays the system's wallpaper host: creates the service from the manifest, takes its engine and
 * hands it a surface in the order the system does, then steps the main looper a frame at a time.
 */
class WallpaperHost {
	final LiveShapesWallpaperService service = Robolectric.setupService(LiveShapesWallpaperService.class);
	final LiveShapesWallpaperService.LiveShapesEngine engine =
			(LiveShapesWallpaperService.LiveShapesEngine) service.onCreateEngine();
	final BitmapSurfaceHolder holder;

	WallpaperHost(int width, int height) {
		holder = new BitmapSurfaceHolder(width, height);
		engine.onCreate(holder);
		engine.onSurfaceChanged(holder, 0, width, height);
		engine.onVisibilityChanged(true);
	}

	/** Runs the main looper's tasks one by one: with the engine visible, one task is one frame. */
	WallpaperHost frames(int count) {
		for (int i = 0; i < count; i++) {
			shadowOf(Looper.getMainLooper()).runOneTask();
		}
		return this;
	}

	/** Waits for the spawning timer, which runs in real time. */
	WallpaperHost sleep(long millis) throws InterruptedException {
		Thread.sleep(millis);
		return this;
	}

	/** How many pixels of the last frame have the colour, give or take a little. */
	int count(int color) {
		int[] pixels = new int[holder.bitmap.getWidth() * holder.bitmap.getHeight()];
		holder.bitmap.getPixels(pixels, 0, holder.bitmap.getWidth(), 0, 0, holder.bitmap.getWidth(), holder.bitmap.getHeight());
		int n = 0;
		for (int p : pixels) {
			if (Math.abs(((p >> 16) & 255) - ((color >> 16) & 255)) < 24 && Math.abs(((p >> 8) & 255) - ((color >> 8) & 255)) < 24
					&& Math.abs((p & 255) - (color & 255)) < 24) {
				n++;
			}
		}
		return n;
	}
}
