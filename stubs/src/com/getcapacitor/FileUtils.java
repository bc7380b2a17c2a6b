// Stand-in for Capacitor's FileUtils (Capacitor's Android runtime is not served here).
package com.getcapacitor;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

/**
 * Finds the file path behind a uri.
 */
public class FileUtils {

    /**
     * The path of a file: uri, or the data column of a content: uri; null when there is none.
     */
    public static String getFileUrlForUri(Context context, Uri uri) {
        if ("file".equals(uri.getScheme())) {
            return uri.getPath();
        }
        // Capacitor also resolves document-provider uris. Here any content uri only queries the
        // DATA column.
        if ("content".equals(uri.getScheme())) {
            String[] projection = {MediaStore.MediaColumns.DATA};
            try (Cursor cursor = context.getContentResolver().query(uri, projection, null, null, null)) {
                if (cursor != null && cursor.moveToFirst()) {
                    return cursor.getString(0);
                }
            }
        }
        return null;
    }
}
