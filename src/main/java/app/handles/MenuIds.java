/*
 * Holds one fixed int constant, first, inlined wherever it is read.
 */
package app.handles;

public final class MenuIds {
    public static final int first = 2131361901;
}
