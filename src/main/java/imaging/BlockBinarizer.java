/*
 * Turns a grayscale luminance image into a black-and-white BitMatrix by giving each 8x8 pixel
 * block its own threshold. calculateBlackPoints first computes one black point per block,
 * thresholdBlocks then averages those over a 5x5 block neighbourhood, and fillBlock marks every
 * pixel at or below that average as black. getBlackMatrix runs this pipeline once and caches the
 * result in matrix. Images under 40 pixels on either side use the inherited global-histogram
 * method instead.
 */
package imaging;

import com.google.zxing.Binarizer;
import com.google.zxing.LuminanceSource;
import com.google.zxing.NotFoundException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.common.GlobalHistogramBinarizer;

public final class BlockBinarizer extends GlobalHistogramBinarizer {

    private static final int BLOCK_SIZE_POWER = 3;
    /**
     * Blocks are 8x8, so 64 pixels each, which is why the block sum is later divided with a shift
     * by 6.
     */
    private static final int BLOCK_SIZE = 1 << BLOCK_SIZE_POWER;

    /**
     * Cached result of the first getBlackMatrix call. Later calls return it without recomputing.
     */
    private BitMatrix matrix;

    public BlockBinarizer(LuminanceSource source) {
        super(source);
    }

    /**
     * Fills the grid in row-major order, so the blocks above and to the left of the current block
     * already hold their black points when the low-contrast branch reads them.
     */
    private static int[][] calculateBlackPoints(byte[] pixels, int subWidth, int subHeight, int width, int height) {
        // A block whose max minus min is at most 24 counts as flat.
        int minDynamicRange = 24;

        // The last block in a row or column is shifted back so its 8x8 window stays inside the
        // image. With width 45, subWidth is 6 and block 5 would start at 40, but maxXOffset is 37,
        // so it starts at 37 and overlaps block 4.
        int maxYOffset = height - BLOCK_SIZE;
        int maxXOffset = width - BLOCK_SIZE;
        int[][] blackPoints = new int[subHeight][subWidth];
        for (int y = 0; y < subHeight; y++) {
            int yoffset = y << BLOCK_SIZE_POWER;
            if (yoffset > maxYOffset) {
                yoffset = maxYOffset;
            }
            for (int x = 0; x < subWidth; x++) {
                int xoffset = x << BLOCK_SIZE_POWER;
                if (xoffset > maxXOffset) {
                    xoffset = maxXOffset;
                }
                int sum = 0;
                int min = 255;
                int max = 0;
                int i = yoffset * width + xoffset;
                int k = 0;
                while (k < BLOCK_SIZE) {
                    for (int l = 0; l < BLOCK_SIZE; l++) {
                        // Masking with 255 turns the signed byte into a 0..255 value.
                        int pixel = pixels[i + l] & 255;
                        sum += pixel;
                        if (pixel < min) {
                            min = pixel;
                        }
                        if (pixel > max) {
                            max = pixel;
                        }
                    }
                    // Once the block has enough contrast, only the sum of the remaining rows is needed
                    if (max - min > minDynamicRange) {
                        // After this inner loop k equals BLOCK_SIZE, so the k++ below pushes it
                        // past the bound and the outer loop ends.
                        k++;
                        i += width;
                        while (k < BLOCK_SIZE) {
                            for (int l = 0; l < BLOCK_SIZE; l++) {
                                sum += pixels[i + l] & 255;
                            }
                            k++;
                            i += width;
                        }
                    }
                    k++;
                    i += width;
                }
                int average = sum >> 6;
                // Low-contrast block: derive the black point from the minimum and the neighbouring blocks
                if (max - min <= minDynamicRange) {
                    // A flat block gets half its minimum. With min 200 this is 100, which is below
                    // every pixel in the block, unless the neighbours raise it.
                    average = min / 2;
                    if (y > 0 && x > 0) {
                        // The left neighbour counts twice, so the weights add up to 4. For
                        // example, above 120, left 80 and upper-left 100 give (120+160+100)/4 =
                        // 95. A min of 90 then raises the black point to 95.
                        int averageNeighborBlackPoint = (((blackPoints[y - 1][x] + (blackPoints[y][x - 1] * 2)) + blackPoints[y - 1][x - 1]) / 4);
                        if (min < averageNeighborBlackPoint) {
                            average = averageNeighborBlackPoint;
                        }
                    }
                }
                blackPoints[y][x] = average;
            }
        }
        return blackPoints;
    }

    /**
     * Needs at least 5 blocks on each side for the 5x5 window. getBlackMatrix guarantees this by
     * requiring 40 pixels, since 40/8 = 5.
     */
    private static void thresholdBlocks(byte[] pixels, int subWidth, int subHeight, int width, int height, int[][] blackPoints, BitMatrix matrix) {
        int maxYOffset = height - BLOCK_SIZE;
        int maxXOffset = width - BLOCK_SIZE;
        for (int y = 0; y < subHeight; y++) {
            int yoffset = y << BLOCK_SIZE_POWER;
            if (yoffset > maxYOffset) {
                yoffset = maxYOffset;
            }
            // The window centre is clamped to 2..subHeight-3. Edge blocks therefore use the
            // nearest full 5x5 window rather than one centred on themselves.
            int top = clamp(y, 2, subHeight - 3);
            for (int x = 0; x < subWidth; x++) {
                int xoffset = x << BLOCK_SIZE_POWER;
                if (xoffset > maxXOffset) {
                    xoffset = maxXOffset;
                }
                int left = clamp(x, 2, subWidth - 3);
                int sum = 0;
                // Average the black points of the surrounding 5x5 blocks
                for (int z = -2; z <= 2; z++) {
                    int[] blackRow = blackPoints[top + z];
                    sum += blackRow[left - 2] + blackRow[left - 1] + blackRow[left] + blackRow[left + 1] + blackRow[left + 2];
                }
                int average = sum / 25;
                fillBlock(pixels, xoffset, yoffset, average, width, matrix);
            }
        }
    }

    private static int clamp(int value, int min, int max) {
        return value < min ? min : value > max ? max : value;
    }

    /**
     * set never clears a bit. Where shifted edge blocks overlap, a pixel ends up black if either
     * block's threshold marks it.
     */
    private static void fillBlock(byte[] pixels, int xoffset, int yoffset, int threshold, int stride, BitMatrix matrix) {
        int offset = yoffset * stride + xoffset;
        for (int y = 0; y < BLOCK_SIZE; y++) {
            for (int x = 0; x < BLOCK_SIZE; x++) {
                if ((pixels[offset + x] & 255) <= threshold) {
                    matrix.set(xoffset + x, yoffset + y);
                }
            }
            offset += stride;
        }
    }

    /**
     * The new instance starts with no cached matrix.
     */
    @Override
    public Binarizer createBinarizer(LuminanceSource source) {
        return new BlockBinarizer(source);
    }

    @Override
    public BitMatrix getBlackMatrix() throws NotFoundException {
        BitMatrix blackMatrix = this.matrix;
        if (blackMatrix != null) {
            return blackMatrix;
        }
        LuminanceSource source = getLuminanceSource();
        int width = source.getWidth();
        int height = source.getHeight();
        if (width >= 40 && height >= 40) {
            byte[] luminances = source.getMatrix();
            int subWidth = width >> BLOCK_SIZE_POWER;
            // Adds one block for a partial remainder, which rounds up. For example, 45 gives 5 + 1
            // = 6.
            if ((width & 7) != 0) {
                subWidth++;
            }
            int subHeight = height >> BLOCK_SIZE_POWER;
            if ((height & 7) != 0) {
                subHeight++;
            }
            int[][] blackPoints = calculateBlackPoints(luminances, subWidth, subHeight, width, height);
            BitMatrix newMatrix = new BitMatrix(width, height);
            thresholdBlocks(luminances, subWidth, subHeight, width, height, blackPoints, newMatrix);
            blackMatrix = newMatrix;
        } else {
            // The fallback result is cached too.
            blackMatrix = super.getBlackMatrix();
        }
        this.matrix = blackMatrix;
        return this.matrix;
    }
}
