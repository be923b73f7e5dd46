/*
 * Checks that BlockBinarizer turns a 64×64 luminance image into a black matrix whose set bits are
 * exactly a dark 32×32 square at 16 to 47 on both axes. The rest of the image is light at 230 and
 * the square is dark at 20. A second getBlackMatrix call must return the same instance.
 */
package imaging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.common.BitMatrix;

import java.util.Arrays;

import org.junit.Test;

public class BlockBinarizerTest {

    @Test
    public void darkSquareIsBlackAndTheRestWhite() throws Exception {
        int size = 64;
        byte[] pixels = new byte[size * size];
        // (byte) 230 stores -26 in Java, and ZXing's luminance source reads it back unsigned as
        // 230.
        Arrays.fill(pixels, (byte) 230);
        for (int y = 16; y < 48; y++) {
            // Row y fills offsets y*64+16 up to y*64+48, exclusive, which is columns 16 to 47.
            Arrays.fill(pixels, y * size + 16, y * size + 48, (byte) 20);
        }
        BlockBinarizer binarizer = new BlockBinarizer(new PlanarYUVLuminanceSource(pixels, size, size, 0, 0, size, size, false));
        BitMatrix matrix = binarizer.getBlackMatrix();
        for (int y = 0; y < size; y++) {
            for (int x = 0; x < size; x++) {
                assertEquals("pixel " + x + "," + y, x >= 16 && x < 48 && y >= 16 && y < 48, matrix.get(x, y));
            }
        }
        assertSame(matrix, binarizer.getBlackMatrix());
    }
}
