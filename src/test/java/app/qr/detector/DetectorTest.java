/*
 * Draws a Data Matrix symbol into a larger bitmap and checks that Detector reads back the same
 * module grid and finds the four corners within three pixels. It also checks that an empty bitmap
 * ends in NotFoundException.
 */
package app.qr.detector;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.NotFoundException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.common.DetectorResult;
import com.google.zxing.datamatrix.DataMatrixWriter;

import org.junit.Test;

public class DetectorTest {

    @Test
    public void findsTheCornersAndGridOfADrawnSymbol() throws Exception {
        // With a requested size of zero, the matrix has one bit per module, which is what the
        // read-back grid is compared with.
        BitMatrix symbol = new DataMatrixWriter().encode("PUMP 7", BarcodeFormat.DATA_MATRIX, 0, 0);
        int scale = 6;
        int margin = 30;
        // Each module becomes a 6 by 6 block with a 30 pixel blank border. For example, a
        // 10-module symbol gives a 120 pixel square image.
        BitMatrix image = new BitMatrix(symbol.getWidth() * scale + 2 * margin, symbol.getHeight() * scale + 2 * margin);
        for (int y = 0; y < symbol.getHeight(); y++) {
            for (int x = 0; x < symbol.getWidth(); x++) {
                if (symbol.get(x, y)) {
                    image.setRegion(margin + x * scale, margin + y * scale, scale, scale);
                }
            }
        }
        DetectorResult result = new Detector(image).detect();
        assertEquals(symbol, result.getBits());
        int near = margin;
        int far = margin + symbol.getWidth() * scale;
        // The expected order of points is top-left, bottom-left, bottom-right, top-right, as x and
        // y pairs.
        float[][] corners = {{near, near}, {near, far}, {far, far}, {far, near}};
        for (int i = 0; i < 4; i++) {
            // The tolerance of 3 pixels is half a module at this scale.
            assertEquals(corners[i][0], result.getPoints()[i].getX(), 3);
            assertEquals(corners[i][1], result.getPoints()[i].getY(), 3);
        }
    }

    @Test
    public void emptyImageHasNoSymbol() {
        // A 60 by 60 bitmap with no set bits has nothing to find.
        assertThrows(NotFoundException.class, () -> new Detector(new BitMatrix(60, 60)).detect());
    }
}
