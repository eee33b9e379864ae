package com.zendeno.apps.myliveshapes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RulesTest {
	@Rule public TemporaryFolder folder = new TemporaryFolder();
	private final Application application = RuntimeEnvironment.getApplication();

	private WallpaperConfig config() {
		WallpaperConfig config = new WallpaperConfig();
		config.setContext(application);
		config.setWidth(480);
		config.setHeight(854);
		return config;
	}

	@Test
	public void theBackgroundIsTheBundledOneWithoutAFileAndAPickedOneCoversTheSurface() throws Exception {
		Bitmap bundled = config().loadBackground("null");
		assertEquals(480, bundled.getWidth());
		assertEquals(854, bundled.getHeight());
		assertEquals(WallpaperTest.BACKGROUND, bundled.getPixel(479, 853));

		Bitmap picked = config().loadBackground(WallpaperHost.image(folder.newFile("wide.png"), 1000, 500, Color.RED));
		assertEquals(854, picked.getHeight());
		assertTrue(picked.getWidth() >= 480);
		assertEquals(Color.RED, picked.getPixel(479, 853));
	}

	@Test
	public void theBackgroundIsDecodedAgainOnlyWhenPathOrSurfaceChanged() {
		WallpaperConfig config = config();
		String path = "Bad Image";
		config.setBackgroundPath(path);
		config.refreshBackground();
		Bitmap first = config.getBackgroundBitmap();
		config.setBackgroundPath(path);
		config.setWidth(480);
		config.refreshBackground();
		assertSame(first, config.getBackgroundBitmap());
		config.setWidth(600);
		config.refreshBackground();
		assertNotSame(first, config.getBackgroundBitmap());
		assertEquals(600, config.getBackgroundBitmap().getWidth());
	}

	@Test
	public void permissionsCountAsGrantedOnlyWhenEveryOneIs() {
		String[] storage = {Manifest.permission.READ_EXTERNAL_STORAGE};
		shadowOf(application).denyPermissions(storage);
		assertFalse(PermissionUtils.hasAllPermissions(application, storage));
		shadowOf(application).grantPermissions(storage);
		assertTrue(PermissionUtils.hasAllPermissions(application, storage));
		assertFalse(PermissionUtils.allGranted(new int[] {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED}));
		assertTrue(PermissionUtils.allGranted(new int[] {PackageManager.PERMISSION_GRANTED}));
	}
}
