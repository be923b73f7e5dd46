/*
 * Hands out its value once: the first take returns it and marks it taken, and later takes return
 * null.
 */
package app.di;

public class SingleShot<T> {
    private boolean taken;
    private final T value;

    public SingleShot(T value) {
        this.value = value;
    }

    public final T take() {
        if (taken) return null;
        taken = true;
        return value;
    }

    public final boolean isTaken() {
        return taken;
    }
}
