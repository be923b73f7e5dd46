/*
 * Checks the finder-pattern matching of AbstractRssReader through a minimal subclass. Its
 * decodeRow ignores the row and answers the index of the pattern that the current finder counters
 * match.
 */
package app.barcode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import com.google.zxing.NotFoundException;
import com.google.zxing.Result;
import com.google.zxing.common.BitArray;

import java.util.Map;

import org.junit.Test;

public class AbstractRssReaderTest {
    /**
     * Two four-element patterns; index 1 is 3, 5, 5, 1.
     */
    private static final int[][] FINDER_PATTERNS = {{3, 8, 2, 1}, {3, 5, 5, 1}};

    private static final class Reader extends AbstractRssReader {
        @Override
        public Result decodeRow(int rowNumber, BitArray row, Map hints) throws NotFoundException {
            int[] counters = getDecodeFinderCounters();
            int found = findFinderPattern(counters, FINDER_PATTERNS);
            return new Result(String.valueOf(found), null, null, null);
        }
    }

    @Test
    public void finderCountersMatchAFinderPatternOrFail() throws Exception {
        Reader reader = new Reader();
        int[] counters = reader.getDecodeFinderCounters();
        // The data character counters have eight slots.
        assertEquals(8, reader.getDataCharacterCounters().length);
        // 6, 10, 10, 2 is twice 3, 5, 5, 1, so it matches pattern 1 when scaled; 1, 1, 1, 1 fits
        // neither pattern, and findFinderPattern throws NotFoundException.
        System.arraycopy(new int[] {6, 10, 10, 2}, 0, counters, 0, 4);
        assertEquals("1", reader.decodeRow(0, null, null).getText());
        System.arraycopy(new int[] {1, 1, 1, 1}, 0, counters, 0, 4);
        assertThrows(NotFoundException.class, () -> reader.decodeRow(0, null, null));
    }
}
