/*
 * Holds an optional onClose function and gives the holder value equality, hashing and text based
 * on that function alone.
 */
package app.provider;

import kotlin.Unit;

import kotlin.jvm.functions.Function1;

import kotlin.jvm.internal.DefaultConstructorMarker;

import kotlin.jvm.internal.Intrinsics;

public final class Callbacks<T> {
    private final Function1<T, Unit> onClose;

    public Callbacks() {
        this(null, 1, null);
    }

    public Callbacks(Function1<? super T, Unit> onClose) {
        this.onClose = (Function1<T, Unit>) onClose;
    }

    /**
     * Kotlin-style defaults constructor: when bit 1 of mask is set, onClose is replaced by null,
     * which is how the no-argument constructor gets a null callback.
     */
    public Callbacks(Function1 onClose, int mask, DefaultConstructorMarker defaultConstructorMarker) {
        this((mask & 1) != 0 ? null : onClose);
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        // Two instances are equal when their functions are equal by equals, or both are null.
        return (other instanceof Callbacks) && Intrinsics.areEqual(this.onClose, ((Callbacks) other).onClose);
    }

    @Override
    public int hashCode() {
        return this.onClose != null ? this.onClose.hashCode() : 0;
    }

    @Override
    public String toString() {
        return "Callbacks(onClose=" + this.onClose + ")";
    }
}
