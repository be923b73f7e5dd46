/*
 * Base for ZXing one-dimensional readers that decode RSS-style symbols. It gives each instance
 * fixed scratch arrays for finder counts, data-character counts, odd and even counts and their
 * rounding errors. Subclasses fill and reuse these through the getters. Static helpers nudge a
 * count at the index of the extreme rounding error, check the proportions of four finder counts,
 * and match counts against a pattern table.
 */
package app.barcode;

import com.google.zxing.oned.OneDReader;

import com.google.zxing.NotFoundException;

public abstract class AbstractRssReader extends OneDReader {
  /**
   * The getters return these arrays themselves, not copies, so each decode overwrites what the
   * last one left.
   */
  private final int[] decodeFinderCounters = new int[4];
  private final int[] dataCharacterCounters = new int[8];
  private final float[] oddRoundingErrors = new float[4];
  private final float[] evenRoundingErrors = new float[4];
  /**
   * Half the length of dataCharacterCounters: 8 / 2 = 4 entries.
   */
  private final int[] oddCounts = new int[dataCharacterCounters.length / 2];
  private final int[] evenCounts = new int[dataCharacterCounters.length / 2];

  protected AbstractRssReader() {
  }

  protected final int[] getDecodeFinderCounters() {
    return decodeFinderCounters;
  }

  protected final int[] getDataCharacterCounters() {
    return dataCharacterCounters;
  }

  protected final float[] getOddRoundingErrors() {
    return oddRoundingErrors;
  }

  protected final float[] getEvenRoundingErrors() {
    return evenRoundingErrors;
  }

  protected final int[] getOddCounts() {
    return oddCounts;
  }

  protected final int[] getEvenCounts() {
    return evenCounts;
  }

    /**
     * Requires a non-empty array and an errors array at least as long. Ties keep the earliest
     * index because the comparison is strict.
     */
    protected static void decrementMin(int[] array, float[] errors) {
        int min = 0;
        float minError = errors[0];
        for (int i = 1; i < array.length; i++) {
            if (errors[i] < minError) {
                minError = errors[i];
                min = i;
            }
        }
        // Example: errors {0.2, -0.1, -0.1, 0.3} picks index 1, so array[1] drops by one.
        array[min]--;
    }

    /**
     * Mirror of decrementMin. With errors {0.1, 0.4, 0.4, 0.0}, index 1 is incremented.
     */
    protected static void incrementMax(int[] array, float[] errors) {
        int max = 0;
        float maxError = errors[0];
        for (int i = 1; i < array.length; i++) {
            if (errors[i] > maxError) {
                maxError = errors[i];
                max = i;
            }
        }
        array[max]++;
    }

    protected static boolean isValidFinderRatio(int[] counts) {
        int total = counts[0] + counts[1];
        // Example: counts {5, 5, 1, 1} give 10 / 12 ≈ 0.833, which is inside the accepted range.
        float ratio = (float) total / (total + counts[2] + counts[3]);
        if (!(ratio >= 0.79166669f && ratio <= 0.89285713f)) {
            return false;
        }

        int max = Integer.MIN_VALUE;
        int min = Integer.MAX_VALUE;
        for (int c : counts) {
            if (c > max) {
                max = c;
            }
            if (c < min) {
                min = c;
            }
        }
        // Rejects the counts when the widest element is ten or more times the narrowest; {5, 5, 1,
        // 1} passes because 5 < 10.
        if (max >= 10 * min) {
            return false;
        }
        return true;
    }

    /**
     * @param counts   observed counts
     * @param patterns patterns to match
     * @return index of the pattern that matches
     * @throws NotFoundException if no pattern is matched
     */
    protected static int findFinderPattern(int[] counts, int[][] patterns) throws NotFoundException {
        // OneDReader.patternMatchVariance allows 0.45 variance per element. The first pattern
        // whose overall variance is under 0.2 wins, so the table order settles near ties.
        for (int i = 0; i < patterns.length; i++) {
            int[] pattern = patterns[i];
            float diff = patternMatchVariance(counts, pattern, 0.45f);
            if (diff < 0.2f) {
                return i;
            }
        }
        throw NotFoundException.getNotFoundInstance();
    }
}
