package ra;

import java.util.List;

import kotlin.Pair;

import kotlin.reflect.jvm.internal.impl.descriptors.CallableDescriptor;
import kotlin.reflect.jvm.internal.impl.descriptors.CallableMemberDescriptor;
import kotlin.reflect.jvm.internal.impl.load.java.descriptors.ValueParameterData;
import kotlin.reflect.jvm.internal.impl.types.KotlinType;

public interface JavaCallableMemberDescriptor extends CallableMemberDescriptor {
    /**
     * All four arguments are needed to build the returned JavaCallableMemberDescriptor.
     */
    JavaCallableMemberDescriptor enhance(KotlinType firstType, List<ValueParameterData> parameters, KotlinType secondType, Pair<CallableDescriptor.UserDataKey<?>, ?> pair);
}
