package com.minoto.tripr.utilities;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Static helpers for taking a photo with the camera or picking one from the gallery.
 */
public class TakePhotoHelper {

    private static final String TAG = TakePhotoHelper.class.getSimpleName();

    /**
     * Whether the device has the given system feature, e.g. PackageManager.FEATURE_CAMERA.
     */
    public static boolean isFeatureAvailable(Context context, String feature) {
        return context.getPackageManager().hasSystemFeature(feature);
    }

    /**
     * Creates a new, empty, timestamped JPEG file in the public pictures directory for the camera
     * to write into. The public directory lets galleryAddPic show the photo in the gallery.
     */
    public static File createImageFile() throws IOException {
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
        String imageFileName = "JPEG_" + timeStamp + "_";
        File storageDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        if (!storageDir.exists() && !storageDir.mkdirs()) {
            throw new IOException("could not create directory " + storageDir.getAbsolutePath());
        }
        return File.createTempFile(imageFileName, ".jpg", storageDir);
    }

    /**
     * Announces the photo at photoPath to the media scanner so it appears in the gallery.
     */
    public static void galleryAddPic(Context context, String photoPath) {
        Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        mediaScanIntent.setData(Uri.fromFile(new File(photoPath)));
        context.sendBroadcast(mediaScanIntent);
    }

    /**
     * Returns the local file path of a picked image: the MediaStore DATA column for a content
     * Uri, or the Uri's own path for a file Uri or when the column can't be read.
     */
    public static String getRealPathFromURI(Context context, Uri contentUri) {
        if ("file".equals(contentUri.getScheme())) {
            return contentUri.getPath();
        }
        String path = null;
        String[] projection = {MediaStore.Images.Media.DATA};
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(contentUri, projection, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                int columnIndex = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
                path = cursor.getString(columnIndex);
            }
        } catch (Exception e) {
            Log.e(TAG, "could not read the path of " + contentUri + ": " + e.getMessage());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return path != null ? path : contentUri.getPath();
    }
}
