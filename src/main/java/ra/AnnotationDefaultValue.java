package ra;

import kotlin.jvm.internal.DefaultConstructorMarker;

public abstract class AnnotationDefaultValue {
    /**
     * Only the marker constructor below is reachable from outside.
     */
    private AnnotationDefaultValue() {
    }

    public AnnotationDefaultValue(DefaultConstructorMarker defaultConstructorMarker) {
        this();
    }
}
