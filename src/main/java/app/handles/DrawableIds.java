/*
 * Holds one fixed int constant, first, inlined wherever it is read.
 */
package app.handles;

public final class DrawableIds {
    public static final int first = 2131558450;
}
