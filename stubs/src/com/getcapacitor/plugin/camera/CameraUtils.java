// Stand-in for Capacitor's camera plugin helpers (Capacitor's Android runtime is not served here).
package com.getcapacitor.plugin.camera;

import android.app.Activity;
import android.os.Environment;

import java.io.File;
import java.io.IOException;

public class CameraUtils {

    /**
     * A new empty .jpg in the app's external Pictures files folder.
     */
    public static File createImageFile(Activity activity, boolean saveToGallery) throws IOException {
        // saveToGallery is ignored, whereas Capacitor uses the shared Pictures folder when it is
        // true.
        File storageDir = activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        storageDir.mkdirs();
        return File.createTempFile("JPEG_" + System.currentTimeMillis() + "_", ".jpg", storageDir);
    }
}
