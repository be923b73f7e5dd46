/*
 * Holds three fixed int constants, first to third, inlined at use.
 */
package app.handles;

public final class StringIds {
    public static final int first = 2131952335;
    public static final int second = 2131952336;
    public static final int third = 2131952337;
}
