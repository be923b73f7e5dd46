/*
 * Immutable result holding a decoded value, its element counts and two finder points on one scan
 * row y. Equality and hashing use only the value, so pairs found at different positions count as
 * duplicates.
 */
package app.barcode;

import com.google.zxing.ResultPoint;

public final class RssPair {

    private final int value;
    private final ResultPoint[] finderPatterns;
    private final int[] counts;

    public RssPair(int value, int[] counts, int leftX, int rightX, int y) {
        this.value = value;
        // Stores the caller's array itself, so later changes by the caller show through
        // getCounts().
        this.counts = counts;
        this.finderPatterns = new ResultPoint[]{
                new ResultPoint(leftX, y),
                new ResultPoint(rightX, y)
        };
    }

    public ResultPoint[] getFinderPatterns() {
        return finderPatterns;
    }

    public int[] getCounts() {
        return counts;
    }

    public int getValue() {
        return value;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof RssPair)) {
            return false;
        }
        RssPair that = (RssPair) o;
        return value == that.value;
    }

    @Override
    public int hashCode() {
        // Returning value keeps the hash consistent with equals, which compares only value.
        return value;
    }
}
