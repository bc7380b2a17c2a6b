/*
 * Turns content the user picked into something that can be uploaded: a file name, a copy in the
 * app's cache folder, or a JPEG re-encoding of an image file. The name from getFilenameFromUri can
 * be passed as the filename that createTempFileFromInputStream writes under. compressFile works on
 * plain paths instead of uris.
 */
package au.gov.welsarix.childsupport.utils;

import android.app.Activity;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * File helpers for content picked or captured by the user before it is uploaded.
 */
public class FileUtility {

    private static final String TAG = "FileUtility";

    /**
     * The display name the content provider gives, else the last segment of the uri.
     */
    public static String getFilenameFromUri(Activity activity, Uri uri) {
        String name = null;
        Cursor cursor = null;
        try {
            // Only DISPLAY_NAME is requested, so column 0 holds that name. A null cursor or one
            // without rows leaves name null.
            cursor = activity.getContentResolver().query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                name = cursor.getString(0);
            }
        } catch (Exception e) {
            // Any failure of the query is logged and treated as a missing name instead of being
            // thrown to the caller.
            Log.i(TAG, "No display name for " + uri);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        // Falls back to the uri's path for file uris and for providers without the column. For
        // example, a path ending in /docs/letter.pdf gives letter.pdf.
        return name != null ? name : uri.getLastPathSegment();
    }

    /**
     * Copies the content behind the uri into the cache folder under the given file name. Returns
     * the copy's uri, or null when the content can't be read.
     */
    public static Uri createTempFileFromInputStream(Activity activity, Uri uri, String filename) {
        // new File(filename).getName() keeps only the last path component, so "../../x.pdf" is
        // written as x.pdf inside the cache folder. A null name becomes "upload". An existing file
        // with the same name is overwritten.
        File file = new File(activity.getCacheDir(), filename != null ? new File(filename).getName() : "upload");
        try (InputStream in = activity.getContentResolver().openInputStream(uri);
             OutputStream out = new FileOutputStream(file)) {
            byte[] buffer = new byte[8192];
            int size;
            // Copies in 8 KiB chunks until read returns -1. If openInputStream gave null, the read
            // throws, is caught below, and the method returns null.
            while ((size = in.read(buffer)) != -1) {
                out.write(buffer, 0, size);
            }
            return Uri.fromFile(file);
        } catch (Exception e) {
            // try-with-resources has closed both streams by this point. A partly written file
            // stays in the cache folder.
            Log.e(TAG, "Failed to copy " + uri, e);
            return null;
        }
    }

    /**
     * Re-encodes the image at path as a JPEG of the given quality into file.
     */
    public static void compressFile(String path, File file, int quality) throws IOException {
        // decodeFile returns null for data it cannot decode as an image, so that case becomes an
        // IOException before compress is reached. quality follows Bitmap.compress's 0 to 100
        // scale.
        Bitmap bitmap = BitmapFactory.decodeFile(path);
        if (bitmap == null) {
            throw new IOException("Not an image: " + path);
        }
        // The target file is created or truncated here, even if compress later writes nothing.
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
        }
    }
}
