package app.util;

import android.content.Context;
import android.graphics.Bitmap;

public class DimensionUtils {

    public static int dpToPx(Context context, int dp) {
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }

    /**
     * Scales the bitmap to the given width, keeping its aspect ratio.
     */
    public static Bitmap scaleBitmap(Bitmap bitmap, int width) {
        int height = Math.round((float) bitmap.getHeight() * width / bitmap.getWidth());
        return Bitmap.createScaledBitmap(bitmap, width, Math.max(height, 1), true);
    }
}
