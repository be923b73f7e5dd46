package ra;

import kotlin.reflect.jvm.internal.impl.descriptors.CallableMemberDescriptor;
import kotlin.reflect.jvm.internal.impl.descriptors.ClassDescriptor;
import kotlin.reflect.jvm.internal.impl.descriptors.PropertyDescriptor;
import kotlin.reflect.jvm.internal.impl.descriptors.SimpleFunctionDescriptor;
import kotlin.reflect.jvm.internal.impl.descriptors.annotations.Annotations;
import kotlin.reflect.jvm.internal.impl.load.java.descriptors.JavaPropertyDescriptor;

public final class JavaForKotlinOverridePropertyDescriptor extends JavaPropertyDescriptor {
    /**
     * The setter flag is set only when setterMethod is non-null; other values come from
     * getterMethod and overriddenProperty.
     */
    public JavaForKotlinOverridePropertyDescriptor(ClassDescriptor ownerDescriptor, SimpleFunctionDescriptor getterMethod, SimpleFunctionDescriptor setterMethod, PropertyDescriptor overriddenProperty) {
        super(ownerDescriptor, Annotations.Companion.getEMPTY(), getterMethod.getModality(),
                getterMethod.getVisibility(), setterMethod != null, overriddenProperty.getName(), getterMethod.getSource(),
                null, CallableMemberDescriptor.Kind.DECLARATION, false, null);
    }
}
