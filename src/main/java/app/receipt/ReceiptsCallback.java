/*
 * Receives the content URIs that ReceiptImageTask produced, on the main thread.
 */
package app.receipt;

import android.net.Uri;

import java.util.List;

public interface ReceiptsCallback {
    void onImagesReady(List<Uri> images);
}
