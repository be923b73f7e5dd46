package ra;

import ka.j0_2;
import ka.n0_2;

public final class e_2 extends g_2 {
    /**
     * The setter flag is set only when setterMethod is non-null; other values come from
     * getterMethod and overriddenProperty.
     */
    public e_2(ka.e_2 ownerDescriptor, n0_2 getterMethod, n0_2 setterMethod, j0_2 overriddenProperty) {
        super(ownerDescriptor, kotlin.reflect.jvm.internal.impl.descriptors.annotations.g_2.c.b(), getterMethod.p(),
                getterMethod.h(), setterMethod != null, overriddenProperty.d(), getterMethod.x(), null,
                ka.b_2.a_2.DECLARATION, false, null);
    }
}
