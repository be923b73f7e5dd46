package com.zenvoto.mobile_terminal.activities.fragments.scanner;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.provider.MediaStore;

import androidx.appcompat.app.AppCompatActivity;

import java.io.ByteArrayOutputStream;

/**
 * Takes a photo of the odometer's barcode with the device's camera app and returns it as PNG bytes in
 * extra "Bitmap" (RESULT_OK). RESULT_ERROR when no camera app or no photo is there; RESULT_CANCELED when
 * the user leaves the camera.
 */
public class ScannerActivity extends AppCompatActivity {
    public static final int RESULT_ERROR = 204;
    private static final int REQUEST_PHOTO = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null) {
            try {
                startActivityForResult(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), REQUEST_PHOTO);
            } catch (ActivityNotFoundException e) {
                setResult(RESULT_ERROR);
                finish();
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != REQUEST_PHOTO)
            return;
        Bitmap photo = resultCode == RESULT_OK && data != null && data.getExtras() != null
                ? (Bitmap) data.getExtras().get("data") : null;
        if (photo != null) {
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            photo.compress(Bitmap.CompressFormat.PNG, 100, png);
            setResult(RESULT_OK, new Intent().putExtra("Bitmap", png.toByteArray()));
        } else {
            setResult(resultCode == RESULT_CANCELED ? RESULT_CANCELED : RESULT_ERROR);
        }
        finish();
    }
}
