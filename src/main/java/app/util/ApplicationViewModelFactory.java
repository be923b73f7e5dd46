/*
 * Creates a view model by reflection, picking a public constructor whose parameter count equals
 * the number of stored arguments and whose every parameter accepts the argument in its place. For
 * example, an AndroidViewModel with a constructor taking an Application matches a factory built
 * with the Application. A failing reflective call is wrapped in a RuntimeException, and a class
 * with no matching constructor raises IllegalArgumentException.
 */
package app.util;

import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;

import java.lang.reflect.Constructor;

/**
 * Builds view models through the constructor that takes the given arguments, e.g. the
 * Application of an AndroidViewModel.
 */
public class ApplicationViewModelFactory implements ViewModelProvider.Factory {
    private final Object[] args;

    public ApplicationViewModelFactory(Object... args) {
        this.args = args;
    }

    @Override
    public <T extends ViewModel> T create(Class<T> modelClass) {
        // Only public constructors are examined. When several match, the first one in the returned
        // array is used.
        for (Constructor<?> constructor : modelClass.getConstructors()) {
            Class<?>[] types = constructor.getParameterTypes();
            if (types.length != args.length) continue;
            boolean matches = true;
            for (int i = 0; i < types.length; i++) {
                // A null argument is accepted for any parameter type; any other argument must be
                // an instance of that parameter's type.
                matches &= args[i] == null || types[i].isInstance(args[i]);
            }
            if (matches) {
                try {
                    // An exception thrown inside the constructor arrives wrapped as
                    // InvocationTargetException and is rethrown below.
                    return modelClass.cast(constructor.newInstance(args));
                } catch (ReflectiveOperationException e) {
                    throw new RuntimeException("Cannot create " + modelClass.getName(), e);
                }
            }
        }
        throw new IllegalArgumentException("No constructor of " + modelClass.getName() + " takes these arguments");
    }
}
