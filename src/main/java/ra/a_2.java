package ra;

import kotlin.jvm.internal.DefaultConstructorMarker;

public abstract class a_2 {
    /**
     * Only the marker constructor below is reachable from outside.
     */
    private a_2() {
    }

    public a_2(DefaultConstructorMarker defaultConstructorMarker) {
        this();
    }
}
