/*
 * Holds two fixed int constants, first and second, inlined at use.
 */
package app.handles;

public final class LayoutIds {
    public static final int first = 2131230926;
    public static final int second = 2131230927;
}
