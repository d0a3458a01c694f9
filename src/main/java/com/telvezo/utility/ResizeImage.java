/*
 * Shrinks an image file so its longest side is at most 1024 pixels and saves it as a JPEG beside
 * the original. It returns the new path, or the original path when decoding or writing fails.
 */
package com.telvezo.utility;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class ResizeImage {
    private static final int MAX_SIDE = 1024;

    public static String getResizedImage(String path) {
        if (path == null)
            return null;

        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        // With inJustDecodeBounds set, this call only reads the dimensions into options and
        // allocates no bitmap.
        BitmapFactory.decodeFile(path, options);

        // Decoders may round up, so the sample size is chosen against the rounded-up side.
        int longest = Math.max(options.outWidth, options.outHeight);
        int sampleSize = 1;
        // Only powers of two are tried. A 4000x3000 image gives 4000 at 1, 2000 at 2 and 1000 at
        // 4, so sampleSize is 4.
        while ((longest + sampleSize - 1) / sampleSize > MAX_SIDE) {
            sampleSize *= 2;
        }

        options.inJustDecodeBounds = false;
        options.inSampleSize = sampleSize;
        Bitmap bitmap = BitmapFactory.decodeFile(path, options);
        if (bitmap == null)
            return path;

        File original = new File(path);
        String name = original.getName();
        int dot = name.lastIndexOf('.');
        if (dot > 0)
            name = name.substring(0, dot);
        // photo.png becomes photo_resized.jpg in the same folder, and any earlier resize of that
        // file is overwritten.
        File resized = new File(original.getParentFile(), name + "_resized.jpg");

        FileOutputStream out = null;
        try {
            out = new FileOutputStream(resized);
            // Output is always JPEG at quality 80, whatever the input format.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 80, out);
            out.flush();
        } catch (IOException e) {
            e.printStackTrace();
            return path;
        } finally {
            bitmap.recycle();
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return resized.getPath();
    }
}
