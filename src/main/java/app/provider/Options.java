/*
 * Carries two flags, isCreatedAtStart and override, with value equality; override has a getter and
 * isCreatedAtStart does not.
 */
package app.provider;

import kotlin.jvm.internal.DefaultConstructorMarker;

public final class Options {
    private boolean isCreatedAtStart;
    private boolean override;

    public Options() {
        this(false, false, 3, null);
    }

    public Options(boolean isCreatedAtStart, boolean override) {
        this.isCreatedAtStart = isCreatedAtStart;
        this.override = override;
    }

    /**
     * Kotlin-style defaults constructor: bit 1 of mask resets isCreatedAtStart to false and bit 2
     * resets override, so the mask of 3 from the no-argument constructor gives both false.
     */
    public Options(boolean isCreatedAtStart, boolean override, int mask, DefaultConstructorMarker defaultConstructorMarker) {
        this((mask & 1) != 0 ? false : isCreatedAtStart, (mask & 2) != 0 ? false : override);
    }

    public final boolean getOverride() {
        return this.override;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (other instanceof Options) {
            Options options = (Options) other;
            return this.isCreatedAtStart == options.isCreatedAtStart && this.override == options.override;
        }
        return false;
    }

    @Override
    public int hashCode() {
        // Each flag combination gets its own hash: 0 for both false, 1 for override only, 31 for
        // isCreatedAtStart only and 32 for both.
        return (this.isCreatedAtStart ? 1 : 0) * 31 + (this.override ? 1 : 0);
    }

    @Override
    public String toString() {
        return "Options(isCreatedAtStart=" + this.isCreatedAtStart + ", override=" + this.override + ")";
    }
}
