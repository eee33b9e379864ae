/*
 * Gives a wallpaper engine a SurfaceHolder whose canvases all draw into one ARGB_8888 bitmap, so a
 * test can read the pixels of the last frame drawn.
 */
package com.zendeno.apps.myliveshapes;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.Surface;
import android.view.SurfaceHolder;

/** The host's part: the surface that the system hands a wallpaper engine, drawn into a Bitmap. */
class BitmapSurfaceHolder implements SurfaceHolder {
	/**
	 * Shared by every canvas that lockCanvas hands out and read by the tests after each frame.
	 */
	final Bitmap bitmap;
	/**
	 * isValid always answers true, so any check of the surface's validity passes.
	 */
	private final Surface surface = new Surface() {
		@Override
		public boolean isValid() {
			return true;
		}
	};

	BitmapSurfaceHolder(int width, int height) {
		bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
	}

	/**
	 * Each lock wraps the same bitmap in a new Canvas, so there is nothing left for
	 * unlockCanvasAndPost to post.
	 */
	@Override public Canvas lockCanvas() { return new Canvas(bitmap); }
	/**
	 * The dirty rectangle is ignored and the whole bitmap is drawable.
	 */
	@Override public Canvas lockCanvas(Rect dirty) { return new Canvas(bitmap); }
	@Override public void unlockCanvasAndPost(Canvas canvas) { }
	@Override public Surface getSurface() { return surface; }
	/**
	 * The frame matches the bitmap, e.g. 480x854 gives Rect(0, 0, 480, 854).
	 */
	@Override public Rect getSurfaceFrame() { return new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight()); }
	@Override public boolean isCreating() { return false; }
	/**
	 * Callbacks are not kept, because WallpaperHost calls the engine's lifecycle methods itself.
	 */
	@Override public void addCallback(Callback callback) { }
	@Override public void removeCallback(Callback callback) { }
	@Override public void setType(int type) { }
	@Override public void setFixedSize(int width, int height) { }
	@Override public void setSizeFromLayout() { }
	@Override public void setFormat(int format) { }
	@Override public void setKeepScreenOn(boolean screenOn) { }
}
