package com.zendeno.apps.myliveshapes;

import android.app.WallpaperInfo;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.service.wallpaper.WallpaperService;
import android.view.View;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * The app's start here (not part of the test command): Robolectric plays the wallpaper host. It
 * shows the wallpaper on a 480x854 surface for three seconds and saves the frame as
 * target/wallpaper.png, then opens the settings screen named by res/xml/wallpaper.xml and saves it
 * as target/settings.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LiveShapesStart {

	private static void save(Bitmap bitmap, String path) throws Exception {
		try (FileOutputStream out = new FileOutputStream(path)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Saved " + path);
	}

	@Test
	public void start() throws Exception {
		WallpaperHost host = new WallpaperHost(480, 854);
		for (int i = 0; i < 150; i++) {
			host.sleep(20).frames(1);
		}
		save(host.holder.bitmap, "target/wallpaper.png");
		host.engine.onVisibilityChanged(false);

		// The host finds the settings activity in the wallpaper's meta-data, as a wallpaper picker does.
		ResolveInfo service = RuntimeEnvironment.getApplication().getPackageManager().queryIntentServices(
				new Intent(WallpaperService.SERVICE_INTERFACE), PackageManager.GET_META_DATA).get(0);
		WallpaperInfo info = new WallpaperInfo(RuntimeEnvironment.getApplication(), service);
		Intent intent = new Intent().setClassName(info.getPackageName(), info.getSettingsActivity());
		View window = Robolectric.buildActivity(LiveShapesSettings.class, intent).setup().get().getWindow().getDecorView();
		window.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(854, View.MeasureSpec.EXACTLY));
		window.layout(0, 0, 480, 854);
		Bitmap screen = Bitmap.createBitmap(480, 854, Bitmap.Config.ARGB_8888);
		window.draw(new Canvas(screen));
		save(screen, "target/settings.png");
	}
}
