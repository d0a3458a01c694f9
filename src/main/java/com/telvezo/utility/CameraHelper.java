/*
 * Prepares a file for a photo and lets the user pick camera or gallery from a popup menu. Call
 * createImageFile first and pass its file to showPopUp, because the camera option writes the photo
 * into that file through a FileProvider URI. The gallery option instead returns the picked image's
 * URI in the result data.
 */
package com.telvezo.utility;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.content.FileProvider;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.PopupMenu;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class CameraHelper {
    private static final int MENU_CAMERA = 1;
    private static final int MENU_GALLERY = 2;

    public static File createImageFile(Context context, String prefix) throws IOException {
        // The timestamp plus the random part createTempFile inserts keeps names unique even for
        // two calls in the same second; prefix job yields job_<timestamp>_<digits>.jpg.
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(new Date());
        // getExternalFilesDir returns null when external storage is unavailable, and
        // createTempFile then falls back to the default temp directory.
        File storageDir = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        if (storageDir != null && !storageDir.exists())
            storageDir.mkdirs();
        return File.createTempFile(prefix + "_" + timeStamp + "_", ".jpg", storageDir);
    }

    // Results go to the fragment when one is given, otherwise to the activity.
    public static void showPopUp(View anchor, final Activity activity, final Fragment fragment, final File file, final int cameraCode, final int galleryCode) {
        PopupMenu popupMenu = new PopupMenu(activity, anchor);
        popupMenu.getMenu().add(Menu.NONE, MENU_CAMERA, 0, "Camera");
        popupMenu.getMenu().add(Menu.NONE, MENU_GALLERY, 1, "Gallery");
        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                Intent intent;
                int requestCode;
                if (item.getItemId() == MENU_CAMERA) {
                    // The authority must match the FileProvider the app declares or getUriForFile
                    // throws; the write grant lets the camera app fill the file.
                    Uri uri = FileProvider.getUriForFile(activity, "com.telvezo.fileprovider", file);
                    intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                    intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
                    intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                    requestCode = cameraCode;
                } else if (item.getItemId() == MENU_GALLERY) {
                    intent = new Intent(Intent.ACTION_PICK);
                    intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
                    requestCode = galleryCode;
                } else {
                    return false;
                }
                if (fragment != null)
                    fragment.startActivityForResult(intent, requestCode);
                else
                    activity.startActivityForResult(intent, requestCode);
                return true;
            }
        });
        popupMenu.show();
    }
}
