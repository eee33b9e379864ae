/*
 * Lets the user pick a wallpaper background image or reset it, storing the choice in default
 * shared preferences under "background_image". Clicking the background preference first checks the
 * storage read permission. If it is missing, it is requested, and onRequestPermissionsResult
 * either opens the picker or shows a dialog leading to the app's system settings. The picker
 * result returns to onActivityResult, which resolves it to a file path, copies that file into
 * app-private storage with copyFile, deletes every other private file and saves the copy's
 * absolute path. The reset preference writes the string "null" instead.
 */
package com.zendeno.apps.myliveshapes;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.util.Log;
import android.view.Display;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class LiveShapesSettings extends PreferenceActivity {

    /**
     * Application context set in onCreate and used for strings, private file I/O and toasts; it is
     * null until onCreate runs, so the helpers below depend on being called after it.
     */
    private Context context;

    //Code for request permissions
    private static final String[] storagePermissions = {Manifest.permission.READ_EXTERNAL_STORAGE};
    /**
     * Passed to requestPermissions; onRequestPermissionsResult handles only results carrying this
     * code and hands all others to super.
     */
    private static int storagePermissionRequestCode = 42;


    /*
     * This method display a dialog info to user
     * when permission request error's occured
     */
    private void showPermissionDialog(String title, String msg, String negativeButton, String positiveButton, final String packageName) {

        // The positive button opens this package's system app-details screen, where the denied
        // permission can still be granted; any failure to start it is swallowed and the dialog
        // just closes. The negative button only dismisses.
        DialogInterface.OnClickListener dialogClickListener = (dialog, which) -> {
            switch (which) {

                case DialogInterface.BUTTON_POSITIVE:

                    try {
                        Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", packageName, null));
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);
                    } catch (Exception ignored) {

                    }
                    break;

                case DialogInterface.BUTTON_NEGATIVE:

                    break;
            }
        };

        // Not cancelable, so only one of the two buttons closes it.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(msg).setPositiveButton(positiveButton, dialogClickListener)
                .setNegativeButton(negativeButton, dialogClickListener).setIcon(R.drawable.ic_launcher).setCancelable(false)
                .setTitle(title).show();

    }

    /**
     * This function display the picker image intent
     */
    private void pickBackgroundImage() {

        // The display size is read only to tell the user which image dimensions fit, e.g. a 1080
        // by 1920 screen appends " - 1080 x 1920" to the prompt.
        Display display = getWindowManager().getDefaultDisplay();
        int width = display.getWidth();
        int height = display.getHeight();

        String warningSize = context.getString(R.string.selectionnez_image_fond)+" - "+width+" x "+height;
        Toast.makeText(getBaseContext(),warningSize,Toast.LENGTH_LONG).show();
        // onActivityResult checks for request code 1 before handling the picked image.
        Intent intent = new Intent(Intent.ACTION_PICK);
        intent.setType("image/*");
        startActivityForResult(intent, 1);
    }

    /**
     * This function get the real path of choosed Image
     * @param uri
     * @return String
     */
    @SuppressWarnings("deprecation")
    public String getImagePath(Uri uri) {
        // Looks up the MediaStore DATA column for the picked uri and returns the first row's
        // value, the file path, which may be null; the caller treats null as an unusable image.
        String[] projection = { MediaStore.Images.Media.DATA };
        Cursor cursor = managedQuery(uri, projection, null, null, null);
        int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
        cursor.moveToFirst();
        return cursor.getString(column_index);
    }

    /**
     * This function copy the source File to the File destination
     * @param source
     * @param dest
     * @throws IOException
     */
    public void copyFile(File source, String dest) throws IOException {

        // Writes into the app's private files directory under dest, and MODE_PRIVATE replaces any
        // file of that name. Both streams close even when a read or write throws, and the
        // IOException reaches the caller. The loop ends when read reports end of stream.
        try (InputStream in = new FileInputStream(source);
             FileOutputStream out = context.openFileOutput(dest,MODE_PRIVATE)) {
            byte[] buf = new byte[1024];
            int len;
            while ((len = in.read(buf)) > 0){
                out.write(buf, 0, len);
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled pick or any other request code is ignored, so the stored background stays as
        // it was.
        if (requestCode == 1 && resultCode == RESULT_OK) {

            Uri selectedImageUri = data.getData();
            String path = getImagePath(selectedImageUri);
            // Stays null only when the copy fails, and that branch returns before anything is
            // saved.
            String destImagePathFinal = null;
            // The file list is taken before the copy, and the delete loop skips the new image's
            // name.
            String[] files = context.fileList();

            // A null path shows the "incorrect image" toast; a non-null path whose file does not
            // exist does nothing.
            if (path != null) {
                File f = new File(path);
                if (f.exists()) {
                    try {

                        // We copy the new image into local storage
                        copyFile(f,f.getName());

                        // The saved path points at the private copy rather than the picked
                        // original.
                        File destImagePath = context.getFileStreamPath(f.getName());
                        destImagePathFinal = destImagePath.getAbsolutePath();

                        // then we delete the other files in local storage
                        for (String filename : files) {
                            // Every other file in private storage is removed, so only the latest
                            // picked image is kept.
                            if (filename.equals(f.getName()))
                                continue;
                            context.deleteFile(filename);
                            Log.d("MyLiveShapesLog", "Delete file : " + filename);
                        }
                    }catch(IOException e) {
                        // The copy failed: the previous image and its stored path stay.
                        Toast.makeText(context,context.getString(R.string.image_fond_incorrect),Toast.LENGTH_LONG).show();
                        return;
                    }

                    // Committing this key fires the wallpaper service's preference listener, whose
                    // engine refresh passes the new path to WallpaperConfig and reloads the
                    // background.
                    SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
                    SharedPreferences.Editor editor = sharedPref.edit();

                    editor.putString("background_image", destImagePathFinal);
                    editor.commit();
                }

            } else {
                String warningImage = context.getString(R.string.image_fond_incorrect);
                Toast.makeText(context,warningImage,Toast.LENGTH_LONG).show();
            }
        }
    }

    @SuppressWarnings("deprecation")
    @SuppressLint("CommitPrefEdits")

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before the findPreference lookups below, because the keys they look up come
        // from this resource.
        addPreferencesFromResource(R.xml.prefs);

        // We get the context for the future use
        context = getApplicationContext();

        //We capture the event on when user change the background
        Preference changeBackground = getPreferenceManager().findPreference("background_image");
        changeBackground.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {

                // Without the permission a request is made, and the picker opens later from
                // onRequestPermissionsResult; with it, the picker opens at once.
                if (!PermissionUtils.hasAllPermissions(LiveShapesSettings.this, storagePermissions)) {
                    ActivityCompat.requestPermissions(LiveShapesSettings.this, storagePermissions, storagePermissionRequestCode);
                } else {
                    pickBackgroundImage();
                }
                return true;
            }
        });

        //We capture the event on when user click on button to remove the custom background
        Preference removeCustomImage = findPreference("remove_background");
        removeCustomImage.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(LiveShapesSettings.this);
                SharedPreferences.Editor editor = sharedPref.edit();
                // The previously copied image stays in private storage until the next successful
                // pick deletes it.
                editor.putString("background_image", "null"); // bad image
                editor.commit();

                String resetBackgroundStr = getBaseContext().getString(R.string.image_fond_reinitialisee);
                Toast.makeText(getBaseContext(), resetBackgroundStr, Toast.LENGTH_LONG).show();
                return true;
            }
        });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == storagePermissionRequestCode) {
            // allGranted returns true for an empty result array, since its loop never runs, so an
            // empty result also opens the picker.
            if (PermissionUtils.allGranted(grantResults)) {
                pickBackgroundImage();
            } else {
                showPermissionDialog(
                        getString(R.string.perm_req_error_default_title),
                        getString(R.string.perm_req_error_default_message),
                        getString(R.string.perm_req_error_default_cancel_button),
                        getString(R.string.perm_req_error_default_go_button),
                        getPackageName()
                );
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }
}
