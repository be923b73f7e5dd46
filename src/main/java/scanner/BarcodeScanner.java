package scanner;

import android.content.Context;
import android.graphics.Bitmap;
import android.widget.Toast;

import androidx.core.util.Consumer;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.RGBLuminanceSource;
import com.polsat.stacjeneso.R;

import java.util.Collections;
import java.util.Map;

import imaging.BlockBinarizer;

/**
 * Reads the barcode on a photo (the odometer's barcode the mileage screen scans) with ZXing.
 */
public class BarcodeScanner {
    private static BarcodeScanner instance;

    private final MultiFormatReader reader = new MultiFormatReader();
    private final Map<DecodeHintType, Object> hints = Collections.singletonMap(DecodeHintType.TRY_HARDER, Boolean.TRUE);

    public static synchronized BarcodeScanner getInstance(Context context) {
        if (instance == null)
            instance = new BarcodeScanner();
        return instance;
    }

    /**
     * Hands the text of the barcode on the photo to callback. Without a readable barcode it tells the user
     * and hands on an empty text, so the caller's waiting state ends either way.
     */
    public void decodeBarcode(Bitmap photo, Consumer<String> callback, Context context) {
        String text = "";
        if (photo != null) {
            int width = photo.getWidth();
            int height = photo.getHeight();
            int[] pixels = new int[width * height];
            photo.getPixels(pixels, 0, width, 0, 0, width, height);
            BinaryBitmap image = new BinaryBitmap(new BlockBinarizer(new RGBLuminanceSource(width, height, pixels)));
            try {
                text = reader.decode(image, hints).getText();
            } catch (NotFoundException e) {
                text = "";
            }
        }
        if (text.isEmpty())
            Toast.makeText(context, R.string.barcode_not_found, Toast.LENGTH_SHORT).show();
        callback.accept(text);
    }
}
