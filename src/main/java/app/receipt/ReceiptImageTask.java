/*
 * Background task that draws each receipt's text onto a white bitmap and writes it as JPEG into
 * the cache's images folder. It turns each file into a FileProvider content URI and hands the list
 * to the callback on the main thread. The Context is held weakly. If it is gone, no images are
 * made and an empty list is delivered.
 */
package app.receipt;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;

import androidx.core.content.FileProvider;

import com.polsat.stacjeneso.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.model.Receipt;

/**
 * Generates receipt images.
 */
public class ReceiptImageTask extends AsyncTask<List<Receipt>, Void, List<Uri>> {

    private final WeakReference<Context> contextRef;

    private final ReceiptsCallback callback;

    /**
     * Length in characters of the longest line, or 0 for an empty list.
     */
    private static int maxLength(List<String> lines) {
        int maxLen = 0;
        for (String line : lines) {
            if (line.length() > maxLen) {
                maxLen = line.length();
            }
        }
        return maxLen;
    }

    /**
     * In a monospace typeface every character has the same width, so measuring this many spaces
     * gives the pixel width of the longest line.
     */
    private static String spaces(int width) {
        StringBuilder sb = new StringBuilder(width);
        for (int i = 0; i < width; i++) {
            sb.append(" ");
        }
        return sb.toString();
    }

    public ReceiptImageTask(ReceiptsCallback callback, Context context) {
        this.callback = callback;
        contextRef = new WeakReference<>(context);
    }

    @SafeVarargs
    @Override
    protected final List<Uri> doInBackground(List<Receipt>... lists) {
        Context context = contextRef.get();
        // Only the first list passed to execute is used.
        List<Receipt> receipts = lists[0];
        List<Uri> result = new ArrayList<>();
        if (receipts != null) {
            receipts.size();
            for (Receipt receipt : receipts) {
                // Without a Context (collected meanwhile) nothing is rendered.
                final Bitmap bitmap = context != null ? renderTextToBitmap(receipt.getReceipt()) : null;
                if (bitmap != null && context != null) {
                    // Receipts with the same allocation time map to the same file; the later one
                    // overwrites it.
                    String imgName = "/receipt_" + receipt.getAllocationDateTime() + ".jpg";
                    File imagePath;
                    try {
                        imagePath = new File(context.getCacheDir(), "images");
                        imagePath.mkdirs();
                        // The leading slash in imgName supplies the separator after the folder
                        // path.
                        FileOutputStream stream = new FileOutputStream(imagePath + imgName);
                        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream);
                        stream.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                        // A failed write skips this receipt, so no URI is added for it.
                        continue;
                    }
                    imagePath = new File(context.getCacheDir(), "images");
                    // Resolves to the same file written above, as a child of the images folder.
                    File newFile = new File(imagePath, imgName);
                    // FileProvider accepts the file only if this authority and the cache images
                    // path are configured for it; otherwise it throws IllegalArgumentException.
                    Uri contentUri = FileProvider.getUriForFile(context, "com.polsat.stacjeneso.fileprovider", newFile);
                    result.add(contentUri);
                }
            }
        }
        return result;
    }

    public Bitmap renderTextToBitmap(String dataString) {
        // A receipt without text (an aborted transaction) gives no image and is left out.
        if (dataString == null) return null;
        List<String> splitData = Arrays.asList(dataString.split("\n"));
        final Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setTextSize(14f);
        paint.setColor(Color.BLACK);
        paint.setTextAlign(Paint.Align.LEFT);
        paint.setTypeface(Typeface.create("serif-monospace", Typeface.BOLD));
        // Example: a longest line of 32 characters, each 8 px wide, gives a width of 256.
        int width = (int) paint.measureText(spaces(maxLength(splitData)));
        Context context = contextRef.get();
        int lineHeight = context.getResources().getDimensionPixelSize(R.dimen.receipt_line_height);
        // drawText takes the baseline: each line sits at the foot of its own row, its descent inside.
        float baseline = lineHeight - paint.descent();
        int height = lineHeight * splitData.size();
        // lineHeight is used as both the left margin (the x in drawText) and the right margin.
        // With a line height of 20 px, 256 becomes 296 px wide, and 10 lines make 200 px high.
        final Bitmap bmp = Bitmap.createBitmap(width + 2 * lineHeight, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bmp);
        canvas.drawColor(Color.WHITE);
        for (String line : splitData) {
            canvas.drawText(line, lineHeight, baseline, paint);
            baseline += lineHeight;
        }
        return bmp;
    }

    @Override
    protected void onPostExecute(List<Uri> receiptImages) {
        // Without a callback the URIs are dropped.
        if (callback != null) {
            callback.onImagesReady(receiptImages);
        }
    }
}
