/*
 * A live wallpaper whose engine reads the user's settings into a WallpaperConfig and hands them to
 * a ShapeRenderer that draws on the wallpaper surface. The service listens to default shared
 * preferences and answers any change by refreshing the last engine it created. Surface changes
 * restart rendering, and visibility starts or stops it.
 */
package com.zendeno.apps.myliveshapes;

import android.content.SharedPreferences;
import android.graphics.Color;
import android.preference.PreferenceManager;
import android.service.wallpaper.WallpaperService;
import android.view.SurfaceHolder;

public class LiveShapesWallpaperService extends WallpaperService implements
		SharedPreferences.OnSharedPreferenceChangeListener {

	/**
	 * Holds only the most recently created engine, and preference changes refresh that one alone.
	 */
	private LiveShapesEngine engine;

	@Override
	public Engine onCreateEngine() {

		// This listens to any change in preferences screen
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		prefs.registerOnSharedPreferenceChangeListener(this);

		engine = new LiveShapesEngine();
		return engine;
	}

	public class LiveShapesEngine extends Engine {

		private boolean created = false;
		private boolean visibleFlag = false;

		private ShapeRenderer renderer;
		private SharedPreferences preferences;
		private WallpaperConfig config;

		/**
		 * The context must be set before loadPreferences, because loading the shape image reads
		 * app resources through it.
		 */
		public LiveShapesEngine() {
			super();

			// config is tiny class used for store informations about wallpaper
			config = new WallpaperConfig();
			renderer = new ShapeRenderer();
			preferences = PreferenceManager.getDefaultSharedPreferences(LiveShapesWallpaperService.this);

			config.setContext(getApplicationContext());
			loadPreferences();
		}

		public void refresh() {
			loadPreferences();
			config.refreshBackground();
			renderer.configure(config);
		}

		/**
		 * Defaults apply when a key is absent: 10 shapes, white, size "75" parsed as an integer,
		 * rotation on, background path "Bad Image" and image index "23" into the image array.
		 */
		public void loadPreferences() {

			config.setMaxShapes(preferences.getInt("max_shapes", 10));
			config.setShapesColor(preferences.getInt("shapes_color", Color.WHITE));
			config.setShapeSize(preferences.getString("size_shapes", String.valueOf(75)));
			config.setRotateEnabled(preferences.getBoolean("rotate_enabled", true));
			config.setBackgroundPath(preferences.getString("background_image", "Bad Image"));

			String imageIndex = preferences.getString("imageList", "23");
			config.loadShapeImage(imageIndex);
		}

		/**
		 * configure also empties both shape lists, so each surface change restarts spawning from
		 * an empty screen.
		 */
		public void restartRendering() {
			config.refreshBackground();
			renderer.configure(config);
			renderer.start();
		}

		@Override
		public void onCreate(SurfaceHolder surfaceHolder) {
			super.onCreate(surfaceHolder);
			setTouchEventsEnabled(false);
		}

		@Override
		public void onDestroy() {
			super.onDestroy();
			renderer.stop();
		}

		@Override
		public void onSurfaceChanged(SurfaceHolder holder, int format, int width,
				int height) {

			// We set the surface informations to the config
			config.setWidth(width);
			config.setHeight(height);
			config.setSurfaceHolder(holder);
			restartRendering();
			super.onSurfaceChanged(holder, format, width, height);
		}

		@Override
		public void onSurfaceCreated(SurfaceHolder holder) {
			super.onSurfaceCreated(holder);
		}

		@Override
		public void onSurfaceDestroyed(SurfaceHolder holder) {
			super.onSurfaceDestroyed(holder);
			renderer.stop();
		}

		@Override
		public void onVisibilityChanged(boolean visible) {
			renderer.setVisible(visible);
			// Becoming visible rereads every preference before starting; hiding stops the loop and
			// the spawn timer and drops all shapes.
			if (visible) {
				refresh();
				renderer.start();
			} else {
				renderer.stop();
			}
		}
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
			String key) {
		// Any changed key triggers a full refresh, which also clears the current shapes.
		engine.refresh();
	}
}
