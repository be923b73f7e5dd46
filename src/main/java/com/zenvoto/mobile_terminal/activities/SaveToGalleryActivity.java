/*
 * Saves a receipt image from the intent to a folder on external storage, then closes itself.
 * onCreate reads "receipt_image_file" as bytes and "receipt_file_name", decodes the bytes to a
 * bitmap, and calls checkPermissionAndSave. If the write permission is already granted, the save
 * runs at once. Otherwise the request returns through onRequestPermissionsResult with request code
 * 132, which saves or shows a restriction message. Each of these paths shows a toast and then
 * calls finish.
 */
package com.zenvoto.mobile_terminal.activities;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Environment;
import android.widget.Toast;

import com.polsat.stacjeneso.R;

import app.util.Preferences;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

public class SaveToGalleryActivity extends AppCompatActivity {

    /**
     * Path relative to the external storage root. It is static but assigned in onCreate before any
     * save can run.
     */
    private static String galleryFolder;

    private Bitmap receiptBitmap;
    private String receiptFileName;

    /**
     * The permission request and its handler share request code 132. The activity stays open until
     * that result arrives.
     */
    private void checkPermissionAndSave() {

        int writePermission = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);

        if (writePermission != PackageManager.PERMISSION_GRANTED) {
            // The result arrives in onRequestPermissionsResult with request code 132.
            ActivityCompat.requestPermissions(this, new String[]{
                    Manifest.permission.WRITE_EXTERNAL_STORAGE,
            }, 132);
        }
        else {
            if(saveReceiptToGallery())
                Toast.makeText(this, getResources().getString(R.string.receipt_saved_into_gallery), Toast.LENGTH_SHORT).show();
            else
                Toast.makeText(this, getResources().getString(R.string.receipt_save_failed), Toast.LENGTH_SHORT).show();

            finish();
        }
    }

    /**
     * Reads receiptArray.length, so the array must not be null. BitmapFactory returns null for
     * bytes it cannot decode, and that later makes the save report failure.
     */
    private Bitmap decodeReceipt(byte[] receiptArray) {
        return BitmapFactory.decodeByteArray(receiptArray, 0, receiptArray.length);
    }

    private boolean saveReceiptToGallery() {

        if(receiptFileName == null)
            return false;

        // mkdirs' return value is ignored. If the folder cannot be created, opening the stream
        // throws an IOException, which is caught and gives false.
        File dir = new  File(android.os.Environment.getExternalStorageDirectory(), galleryFolder);
        FileOutputStream out = null;
        dir.mkdirs();
        File file = new File(dir, receiptFileName);
        try {
            // Refuses file names that resolve outside the folder. For example, with dir
            // /sdcard/EXAMPLE STATIONS/Receipts, the name "../a.jpg" resolves to /sdcard/EXAMPLE
            // STATIONS/a.jpg and is rejected. The appended separator keeps a sibling such as
            // "Receipts2" from passing the prefix test.
            if (!file.getCanonicalPath().startsWith(dir.getCanonicalPath() + File.separator))
                return false;
            out = new FileOutputStream(file);
            if(receiptBitmap != null) {
                // Writes JPEG at quality 100, the highest setting.
                receiptBitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);

                out.flush();
                out.close();

                return true;
            }
            return false;
        } catch (IOException ioException) {
            ioException.printStackTrace();
        } finally {
            // Closes the stream on every path. A second close after the explicit one has no effect
            // on a closed stream.
            try { if (out != null) out.close(); } catch (IOException ignored) { }
        }
        return false;
    }

    @SuppressLint("SourceLockedOrientationActivity")
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setRequestedOrientation(Preferences.getBoolean(this, "is_mobile_device_key") ? ActivityInfo.SCREEN_ORIENTATION_PORTRAIT : ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        setContentView(R.layout.activity_save_to_gallery);

        galleryFolder = "EXAMPLE STATIONS/Receipts";


        byte[] receiptStream;
        Intent intent = getIntent();

        receiptStream = intent.getByteArrayExtra("receipt_image_file");
        receiptFileName = intent.getStringExtra("receipt_file_name");

        receiptBitmap = decodeReceipt(receiptStream);

        checkPermissionAndSave();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (requestCode == 132) {
            // An empty grantResults array counts as a denial.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                if(saveReceiptToGallery())
                    Toast.makeText(this, getResources().getString(R.string.receipt_saved_into_gallery), Toast.LENGTH_SHORT).show();
                else
                    Toast.makeText(this, getResources().getString(R.string.receipt_save_failed), Toast.LENGTH_SHORT).show();
            }
            else {

                Toast.makeText(this, getResources().getString(R.string.receipt_save_restricted), Toast.LENGTH_LONG).show();
            }
            // Finishes only for request code 132. Other codes leave the activity open.
            finish();
        }
    }
}
