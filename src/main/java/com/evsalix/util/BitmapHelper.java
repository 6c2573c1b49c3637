/*
 * Holds two groups of helpers. The defaultDisplayImageOptions variants all start from one builder
 * and differ only in the placeholder and, for one of them, the decode density. getPictureTaken,
 * shrinkBitmap and addPictureToGallery work on a photo: the first decodes a file upright and
 * within a size, the second caps a bitmap's longer side, and the third asks the gallery to index a
 * file.
 */
package com.evsalix.util;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.media.ExifInterface;
import android.net.Uri;

import com.nostra13.universalimageloader.core.DisplayImageOptions;

import java.io.File;
import java.io.IOException;

/**
 * Image loader options shared by the lists and screens, and the bitmap steps used when a picture
 * has been taken with the camera.
 */
public class BitmapHelper {

    /**
     * Cached in memory and on disk, EXIF orientation applied.
     */
    private static DisplayImageOptions.Builder defaultBuilder() {
        // A new builder on every call, so each variant adds its settings without affecting the
        // others.
        return new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .considerExifParams(true);
    }

    public static DisplayImageOptions defaultDisplayImageOptions() {
        return defaultBuilder().build();
    }

    /**
     * The placeholder shows while loading, for a missing URL and when loading fails.
     */
    public static DisplayImageOptions defaultDisplayImageOptions(int placeholderResId) {
        return defaultBuilder()
                .showImageOnLoading(placeholderResId)
                .showImageForEmptyUri(placeholderResId)
                .showImageOnFail(placeholderResId)
                .build();
    }

    public static DisplayImageOptions defaultDisplayImageOptions(Drawable placeholder) {
        return defaultBuilder()
                .showImageOnLoading(placeholder)
                .showImageForEmptyUri(placeholder)
                .showImageOnFail(placeholder)
                .build();
    }

    /**
     * As defaultDisplayImageOptions(int), and the decoded image is marked as drawn for the given
     * density (for example 240, DENSITY_HIGH), so it is shown at that density's size on any
     * screen.
     */
    public static DisplayImageOptions defaultDisplayImageOptionsWithDensity(int placeholderResId, int density) {
        BitmapFactory.Options decodingOptions = new BitmapFactory.Options();
        // Only inDensity is set; every other decoding field keeps its default.
        decodingOptions.inDensity = density;
        return defaultBuilder()
                .showImageOnLoading(placeholderResId)
                .showImageForEmptyUri(placeholderResId)
                .showImageOnFail(placeholderResId)
                .decodingOptions(decodingOptions)
                .build();
    }

    /**
     * Reads the picture file at pictureUrl (a file path), upright according to its EXIF
     * orientation and scaled down to fit maxWidth x maxHeight. The timestamp of the shot is not
     * needed to read the file. Returns null when the file cannot be decoded.
     */
    public static Bitmap getPictureTaken(Context context, String pictureUrl, double timestamp, int maxWidth, int maxHeight) {
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        // Bounds-only pass: no pixels are allocated, only outWidth and outHeight are filled, and
        // they are -1 when the file cannot be decoded.
        BitmapFactory.decodeFile(pictureUrl, bounds);

        int rotation = 0;
        try {
            // A missing tag reads as ORIENTATION_NORMAL. Mirrored and other values also leave
            // rotation at 0.
            int orientation = new ExifInterface(pictureUrl).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            if (orientation == ExifInterface.ORIENTATION_ROTATE_90) {
                rotation = 90;
            } else if (orientation == ExifInterface.ORIENTATION_ROTATE_180) {
                rotation = 180;
            } else if (orientation == ExifInterface.ORIENTATION_ROTATE_270) {
                rotation = 270;
            }
        } catch (IOException e) {
            // An unreadable EXIF block leaves rotation at 0, and the picture is still decoded.
            e.printStackTrace();
        }

        // Sides as they will be once the picture is upright.
        int width = rotation % 180 == 0 ? bounds.outWidth : bounds.outHeight;
        int height = rotation % 180 == 0 ? bounds.outHeight : bounds.outWidth;

        // Decoding at a power-of-two sample size keeps memory low; the exact fit comes after.
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = 1;
        // Doubles while both sides would still be at least the target. Example: upright 4000x3000
        // with max 1000x1000 gives 2 (2000x1500); 4 would give 1000x750, and 750 is below 1000.
        while (width / (options.inSampleSize * 2) >= maxWidth && height / (options.inSampleSize * 2) >= maxHeight) {
            options.inSampleSize *= 2;
        }
        // Decoded in its stored orientation; rotation comes afterwards, through the matrix.
        Bitmap decoded = BitmapFactory.decodeFile(pictureUrl, options);
        if (decoded == null) {
            return null;
        }

        Matrix matrix = new Matrix();
        matrix.postRotate(rotation);
        // Swapped like width and height, because decoded is still in its stored orientation.
        int decodedWidth = rotation % 180 == 0 ? decoded.getWidth() : decoded.getHeight();
        int decodedHeight = rotation % 180 == 0 ? decoded.getHeight() : decoded.getWidth();
        // Never above 1, so small pictures are not enlarged. For the 2000x1500 example: min(1,
        // min(0.5, 0.667)) = 0.5, giving 1000x750.
        float scale = Math.min(1f, Math.min((float) maxWidth / decodedWidth, (float) maxHeight / decodedHeight));
        matrix.postScale(scale, scale);

        // Nothing to rotate or scale, so the decoded bitmap is returned without a copy.
        if (rotation == 0 && scale == 1f) {
            return decoded;
        }
        // Rotation and scale are applied in one copy, with filtering on for smoother pixels.
        Bitmap result = Bitmap.createBitmap(decoded, 0, 0, decoded.getWidth(), decoded.getHeight(), matrix, true);
        // createBitmap can return its source when the matrix changes nothing, so decoded is
        // recycled only when a new bitmap was made.
        if (result != decoded) {
            decoded.recycle();
        }
        return result;
    }

    /**
     * Returns a copy whose longer side is at most maxSize, keeping the proportions. A bitmap that
     * already fits is returned as it is.
     */
    public static Bitmap shrinkBitmap(Bitmap bitmap, int maxSize) {
        // Example: 3000x2000 with maxSize 1000 gives scale 1/3, so the result is 1000x667.
        int longer = Math.max(bitmap.getWidth(), bitmap.getHeight());
        if (longer <= maxSize) {
            return bitmap;
        }
        float scale = (float) maxSize / longer;
        return Bitmap.createScaledBitmap(bitmap, Math.round(bitmap.getWidth() * scale), Math.round(bitmap.getHeight() * scale), true);
    }

    /**
     * Asks the media scanner to add the picture file at pictureUrl (a file path) to the gallery.
     */
    public static void addPictureToGallery(Context context, String pictureUrl) {
        Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        mediaScanIntent.setData(Uri.fromFile(new File(pictureUrl)));
        // The broadcast only asks the scanner to look at the file; the scan runs later, outside
        // this call.
        context.sendBroadcast(mediaScanIntent);
    }
}
