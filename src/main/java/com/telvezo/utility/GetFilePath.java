/*
 * Turns an image Uri into a local file path by copying its bytes into a new temp file in the app's
 * cache directory.
 */
package com.telvezo.utility;

import android.content.Context;
import android.net.Uri;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

public class GetFilePath {

    // Copies whatever the Uri points at into the cache dir, so file: and content: Uris both work.
    public static String getFilePath(Context context, Uri uri) {
        File file = null;
        try {
            // Each call creates a new picked_*.jpg file, whatever the real format of the source.
            file = File.createTempFile("picked_", ".jpg", context.getCacheDir());
            InputStream input = context.getContentResolver().openInputStream(uri);
            if (input == null) {
                // Deleting the temp file before returning null means a failed call leaves no empty
                // file, and the catch below does the same for failures during the copy.
                file.delete();
                return null;
            }
            OutputStream output = new FileOutputStream(file);
            try {
                byte[] buffer = new byte[8192];
                int read;
                while ((read = input.read(buffer)) != -1) {
                    output.write(buffer, 0, read);
                }
            } finally {
                input.close();
                output.close();
            }
            return file.getPath();
        } catch (Exception e) {
            e.printStackTrace();
            if (file != null)
                file.delete();
            return null;
        }
    }
}
