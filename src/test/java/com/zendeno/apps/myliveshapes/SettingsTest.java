/*
 * Drives the LiveShapesSettings activity as a user would, through Robolectric. The tests click
 * preference rows in its ListView, choose entries in list dialogs, and answer the gallery picker
 * and the permission request. They then check the stored shared preferences, toasts, copied files
 * and the pixels of a running WallpaperHost. MediaProvider, registered under the "media" authority
 * before the activity starts, turns the picker's content uri into a file path. openSettings gives
 * each test a fresh activity, and prefs is the default store that both the settings screen and the
 * engine use.
 */
package com.zendeno.apps.myliveshapes;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.widget.ListView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SettingsTest {
	/**
	 * Holds the gallery pictures written by image(), and is deleted after each test.
	 */
	@Rule public TemporaryFolder folder = new TemporaryFolder();
	/**
	 * The default shared preferences, read back to check what each choice stored and with which
	 * type.
	 */
	private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
	private LiveShapesSettings settings;

	/** The host's MediaStore: answers the DATA column with the uri's "data" parameter. */
	public static class MediaProvider extends ContentProvider {
		@Override public boolean onCreate() { return true; }
		/**
		 * Builds a one-row cursor over the requested columns whose value is the uri's "data"
		 * parameter. A uri without that parameter gives null, which is how pick(null) stands for
		 * an item with no file path.
		 */
		@Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			MatrixCursor cursor = new MatrixCursor(projection);
			cursor.addRow(new Object[] {uri.getQueryParameter("data")});
			return cursor;
		}
		@Override public String getType(Uri uri) { return "image/png"; }
		/**
		 * Writes are ignored; the settings screen is only expected to query.
		 */
		@Override public Uri insert(Uri uri, ContentValues values) { return null; }
		@Override public int delete(Uri uri, String selection, String[] args) { return 0; }
		@Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
	}

	@Before
	public void openSettings() {
		Robolectric.setupContentProvider(MediaProvider.class, "media");
		settings = Robolectric.setupActivity(LiveShapesSettings.class);
	}

	/**
	 * Finds the adapter position holding the very same Preference object and clicks it. That opens
	 * a list dialog, toggles a checkbox or runs the preference's own click handling. An unknown
	 * key clicks nothing.
	 */
	private void click(String key) {
		ListView list = settings.getListView();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			if (list.getAdapter().getItem(i) == settings.findPreference(key)) {
				list.performItemClick(null, i, i);
			}
		}
	}

	/** Chooses an entry in a list preference's dialog, as the user does, and waits until it is stored. */
	private void choose(String key, int entry) {
		// The key must already hold a value, or before.equals throws NullPointerException.
		Object before = prefs.getAll().get(key);
		click(key);
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		// entry is the index into the dialog's list, e.g. 1 picks the second entry.
		dialog.getListView().performItemClick(null, entry, entry);
		dialog.dismiss();
		// Storing may be posted to the main looper, so tasks run one at a time until the stored
		// value changes, for at most 100 tasks. Choosing the entry already stored therefore runs
		// all 100.
		for (int i = 0; i < 100 && before.equals(prefs.getAll().get(key)); i++) {
			shadowOf(Looper.getMainLooper()).runOneTask();
		}
	}

	/** Writes a gallery picture of one colour and gives its path. */
	private String image(String name, int color) throws Exception {
		// A 600x900 picture is larger than the 480x854 surface in both directions, so it covers
		// every pixel the tests read.
		File file = folder.newFile(name);
		Bitmap bitmap = Bitmap.createBitmap(600, 900, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(color);
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		return file.getPath();
	}

	/** The gallery picker's answer to the intent the settings screen started. */
	private void pick(String path) {
		// The settings screen must have started an image pick; the reply carries the path as a
		// "data" query parameter that MediaProvider hands back.
		Intent picker = shadowOf(settings).getNextStartedActivity();
		assertEquals(Intent.ACTION_PICK, picker.getAction());
		assertEquals("image/*", picker.getType());
		Uri uri = Uri.parse("content://media/external/images/media/1");
		if (path != null) {
			uri = uri.buildUpon().appendQueryParameter("data", path).build();
		}
		// Delivered to the activity's onActivityResult as the picker's answer.
		shadowOf(settings).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(uri));
	}

	@Test
	public void opensWithAPreferenceForEachSetting() {
		for (String key : new String[] {"imageList", "size_shapes", "max_shapes", "shapes_color", "rotate_enabled",
				"background_image", "remove_background"}) {
			assertNotNull(key, settings.findPreference(key));
		}
		assertEquals(7, settings.getListView().getAdapter().getCount());
	}

	@Test
	public void pickedImagesReplaceEachOtherAndShowInTheRunningWallpaper() throws Exception {
		// With the permission already granted, a click goes straight to the picker.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
		// The engine runs before any pick, so each new background must reach an engine that is
		// already drawing.
		WallpaperHost host = new WallpaperHost(480, 854).frames(1);
		for (String name : new String[] {"red.png", "green.png"}) {
			int color = name.equals("red.png") ? Color.RED : Color.GREEN;
			click("background_image");
			assertTrue(ShadowToast.getTextOfLatestToast().startsWith(settings.getString(R.string.selectionnez_image_fond) + " - "));
			pick(image(name, color));
			// Only the newest name is listed, so after green.png the earlier red.png copy is gone
			// from the app's files.
			assertArrayEquals(new String[] {name}, settings.fileList());
			// The stored path points at the copy in the app's files, not at the picture in the
			// temporary folder.
			assertEquals(settings.getFileStreamPath(name).getPath(), prefs.getString("background_image", null));
			// One frame later, the bottom-right pixel (479, 853) has the picked colour.
			assertEquals(color, host.frames(1).holder.bitmap.getPixel(479, 853));
		}
	}

	/** The system's answer to the permission request, delivered as the system delivers it. */
	private void answerPermissionRequest(int result) {
		// The permission request shows up as a started activity; the reply uses the platform's
		// extra keys, with one result per permission name.
		Intent request = shadowOf(settings).getNextStartedActivity();
		assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, request.getAction());
		shadowOf(settings).receiveResult(request, Activity.RESULT_OK, new Intent()
				.putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", new String[] {Manifest.permission.READ_EXTERNAL_STORAGE})
				.putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[] {result}));
	}

	@Test
	public void withoutPermissionItAsksAndOnlyAGrantOpensThePicker() {
		// Denied, so the first click must ask for the permission instead of opening the picker.
		shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
		click("background_image");
		answerPermissionRequest(PackageManager.PERMISSION_DENIED);
		// After a denial a dialog must be showing; its positive button opens this package's
		// details in the system settings.
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Runs the work the button click posted before the started intent is checked.
		shadowOf(Looper.getMainLooper()).idle();
		Intent details = shadowOf(settings).getNextStartedActivity();
		assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, details.getAction());
		assertEquals("package:com.zendeno.apps.myliveshapes", details.getDataString());

		// Second round: this time a grant must lead to the picker.
		click("background_image");
		answerPermissionRequest(PackageManager.PERMISSION_GRANTED);
		assertEquals(Intent.ACTION_PICK, shadowOf(settings).getNextStartedActivity().getAction());
	}

	@Test
	public void anItemWithNoFilePathOrThatCannotBeReadToastsAndKeepsThePreviousBackground() throws Exception {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
		click("background_image");
		// No "data" parameter, so the provider answers null; the screen shows a toast and stores
		// nothing.
		pick(null);
		assertEquals(settings.getString(R.string.image_fond_incorrect), ShadowToast.getTextOfLatestToast());
		assertFalse(prefs.contains("background_image"));

		click("background_image");
		pick(image("red.png", Color.RED));
		String red = prefs.getString("background_image", null);
		click("background_image");
		// A directory named album.png has a path but cannot be read as a picture; the previous
		// path and copied file must both remain.
		pick(folder.newFolder("album.png").getPath());
		assertEquals(settings.getString(R.string.image_fond_incorrect), ShadowToast.getTextOfLatestToast());
		assertEquals(red, prefs.getString("background_image", null));
		assertArrayEquals(new String[] {"red.png"}, settings.fileList());
	}

	@Test
	public void removingTheBackgroundFallsBackToTheBundledOne() throws Exception {
		// commit writes before the host exists, so the engine's first frame already uses the red
		// picture.
		prefs.edit().putString("background_image", image("red.png", Color.RED)).commit();
		WallpaperHost host = new WallpaperHost(480, 854).frames(1);
		assertEquals(Color.RED, host.holder.bitmap.getPixel(5, 5));
		click("remove_background");
		// Removing stores the string "null" rather than deleting the key.
		assertEquals("null", prefs.getString("background_image", null));
		assertEquals(settings.getString(R.string.image_fond_reinitialisee), ShadowToast.getTextOfLatestToast());
		// The next frame shows the bundled background again in place of red.
		assertEquals(WallpaperTest.BACKGROUND, host.frames(1).holder.bitmap.getPixel(5, 5));
	}

	@Test
	public void eachChoiceIsStoredWithTheTypeTheEngineReads() {
		// Each call chooses by index. The checks below show imageList and size_shapes stored as
		// strings, while max_shapes and shapes_color go through IntListPreference as ints.
		choose("imageList", 1);
		choose("size_shapes", 1);
		choose("max_shapes", 0);
		choose("shapes_color", 1);
		// A click on the checkbox flips it, and the stored value is false.
		click("rotate_enabled");
		assertEquals("1", prefs.getString("imageList", null));
		assertEquals("50", prefs.getString("size_shapes", null));
		assertEquals(1, prefs.getInt("max_shapes", 0));
		assertEquals(Color.RED, prefs.getInt("shapes_color", 0));
		assertFalse(prefs.getBoolean("rotate_enabled", true));
	}

	@Test
	public void aColourChosenOnTheSettingsScreenReachesTheRunningEngine() throws Exception {
		// 600 ms of real time lets the spawning timer add shapes, and 55 frames let them fade in
		// to white.
		WallpaperHost host = new WallpaperHost(480, 854).sleep(600).frames(55);
		assertTrue(host.count(Color.WHITE) > 0);
		choose("shapes_color", 1);
		// No white pixel remains in the first frame drawn after the choice.
		assertEquals(0, host.frames(1).count(Color.WHITE));
		// Shapes drawn after the choice are red, and none are white.
		host.sleep(600).frames(55);
		assertTrue(host.count(Color.RED) > 0);
		assertEquals(0, host.count(Color.WHITE));
	}
}
