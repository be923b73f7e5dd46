/*
 * Lets implementers resolve dependencies through one shared Koin: the default getKoin ignores the
 * instance and returns KoinHolder's Koin.
 */
package app.di;

import org.koin.core.Koin;

import org.koin.core.KoinComponent;

public interface ServiceModule extends KoinComponent {

    @Override
    default Koin getKoin() {
        return DefaultProvider.getKoin(this);
    }

    final class DefaultProvider {
        public static Koin getKoin(ServiceModule instance) {
            return KoinHolder.INSTANCE.getKoin();
        }
    }
}
