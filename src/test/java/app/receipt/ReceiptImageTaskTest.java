/*
 * Checks that receipts become JPEG images in the app's cache directory, handed back as content
 * URIs. Robolectric runs with native graphics so the drawn pixels can be decoded and read. The
 * first test passes three receipts, waits on the main looper for the task's callback, and then
 * measures the first image row by row. The second test calls the background step directly with no
 * context and expects nothing to be written.
 */
package app.receipt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;

import androidx.core.content.FileProvider;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.polsat.stacjeneso.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;

import app.model.Receipt;
import app.testing.Backend;

/** Receipts rendered to shareable images. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ReceiptImageTaskTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void eachReceiptWithTextBecomesAnImageWithEveryLineInside() throws IOException {
        // The middle receipt has a status but no receipt text, so only two images are expected.
        // Each file is named from allocationDateTime, e.g. A1 gives receipt_A1.jpg.
        List<Receipt> receipts = new Gson().fromJson("[{receipt:'STATION\\nTOTAL 12.50',allocationDateTime:'A1'},"
                + "{status:'Aborted',allocationDateTime:'A2'},{receipt:'SECOND',allocationDateTime:'A3'}]", new TypeToken<List<Receipt>>() { }.getType());
        // Clears FileProvider's static per-authority cache through reflection, so the path lookup
        // is built again from this test's application context.
        ReflectionHelpers.<Map<?, ?>>getStaticField(FileProvider.class, "sCache").clear();
        // A one-element array lets the lambda hand out the callback's list, since a lambda can
        // only capture effectively final locals.
        Object[] images = new Object[1];
        new ReceiptImageTask(uris -> images[0] = uris, context).execute(receipts);
        // Idles the main looper until the callback has stored its list, and fails after 10
        // seconds.
        Backend.await(() -> images[0] != null);

        List<Uri> uris = (List<Uri>) images[0];
        assertEquals("content://com.polsat.stacjeneso.fileprovider/images/receipt_A1.jpg", uris.get(0).toString());
        assertEquals(2, uris.size());
        byte[] jpeg = Files.readAllBytes(new File(context.getCacheDir(), "images/receipt_A1.jpg").toPath());
        Bitmap image = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
        int lineHeight = context.getResources().getDimensionPixelSize(R.dimen.receipt_line_height);
        // The receipt text has two lines, so the image is exactly two line heights tall. For
        // example, a 40 px line height gives an 80 px image.
        assertEquals(2 * lineHeight, image.getHeight());
        // hasInk checks the half-open rows [0, lineHeight) and [lineHeight, 2 * lineHeight), so
        // each text line must land in its own band.
        assertTrue("first line drawn inside its row", hasInk(image, 0, lineHeight));
        assertTrue("second line drawn inside its row", hasInk(image, lineHeight, 2 * lineHeight));
    }

    @Test
    public void taskWhoseContextIsGoneWritesNoImage() {
        List<Receipt> receipts = new Gson().fromJson("[{receipt:'STATION',allocationDateTime:'A1'}]", new TypeToken<List<Receipt>>() { }.getType());
        // With both the listener and the context null, doInBackground returns an empty list
        // instead of writing a file.
        assertEquals(0, new ReceiptImageTask(null, null).doInBackground(receipts).size());
    }

    /**
     * Scans every pixel from row top (inclusive) to row bottom (exclusive) across the full width.
     * Any pixel whose red channel is below 100 counts as ink, i.e. dark text on a light
     * background. An empty range (top >= bottom) returns false.
     */
    private static boolean hasInk(Bitmap image, int top, int bottom) {
        for (int y = top; y < bottom; y++) {
            for (int x = 0; x < image.getWidth(); x++) {
                if (Color.red(image.getPixel(x, y)) < 100) return true;
            }
        }
        return false;
    }
}
