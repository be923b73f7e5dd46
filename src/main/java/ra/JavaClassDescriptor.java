package ra;

import kotlin.reflect.jvm.internal.impl.descriptors.ClassDescriptor;

/**
 * Adds no members of its own to ClassDescriptor.
 */
public interface JavaClassDescriptor extends ClassDescriptor {
}
