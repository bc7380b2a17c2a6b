// Small working replacement for the image cropper library's crop activity (the library is not
// served here): without a source it offers the gallery and the camera, then crops the image it gets
// by the padding ratio, with no crop window to drag.
package com.theartofdev.edmodo.cropper;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;

import com.getcapacitor.plugin.camera.CameraUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class CropImageActivity extends Activity {

    private static final int PICK_IMAGE = 1;

    private Uri captured;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Uri source = getIntent().getParcelableExtra(CropImage.EXTRA_SOURCE);
        if (source != null) {
            crop(source);
        } else if (savedInstanceState == null) {
            Intent pick = new Intent(Intent.ACTION_GET_CONTENT);
            pick.setType("image/*");
            Intent chooser = Intent.createChooser(pick, null);
            try {
                captured = FileProvider.getUriForFile(this, getPackageName() + ".fileprovider",
                        CameraUtils.createImageFile(this, false));
                chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[]{new Intent(MediaStore.ACTION_IMAGE_CAPTURE)
                        .putExtra(MediaStore.EXTRA_OUTPUT, captured).addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION)});
            } catch (IOException e) {
                // With no file for a photo, only the gallery is offered.
            }
            startActivityForResult(chooser, PICK_IMAGE);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK && data != null && data.getData() != null) {
            crop(data.getData());
        } else if (resultCode == RESULT_OK && captured != null) {
            crop(captured);
        } else {
            setResult(RESULT_CANCELED);
            finish();
        }
    }

    private void crop(Uri source) {
        Intent result = new Intent();
        try {
            Bitmap image;
            try (InputStream in = getContentResolver().openInputStream(source)) {
                image = BitmapFactory.decodeStream(in);
            }
            if (image == null) {
                throw new IOException("Cannot read image " + source);
            }
            // The library uses this ratio only to place the starting crop window, which the user
            // then moves. Here it fixes the final crop: a ratio of 0.1 on a 1000x800 image gives
            // left 100 and top 80 and keeps the 800x640 middle. No EXIF rotation is applied,
            // unlike the library.
            float ratio = getIntent().getFloatExtra(CropImage.EXTRA_PADDING_RATIO, 0f);
            int left = (int) (image.getWidth() * ratio);
            int top = (int) (image.getHeight() * ratio);
            Bitmap cropped = Bitmap.createBitmap(image, left, top,
                    image.getWidth() - 2 * left, image.getHeight() - 2 * top);
            File file = File.createTempFile("cropped", ".jpg", getCacheDir());
            try (OutputStream out = new FileOutputStream(file)) {
                cropped.compress(Bitmap.CompressFormat.JPEG, 90, out);
            }
            result.putExtra(CropImage.EXTRA_RESULT_URI, Uri.fromFile(file));
            setResult(RESULT_OK, result);
        } catch (Exception e) {
            result.putExtra(CropImage.EXTRA_RESULT_ERROR, e);
            setResult(CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE, result);
        }
        finish();
    }
}
