package app.di;

import ed.Koin;

import ed.KoinComponent;

public interface ServiceModule extends KoinComponent {

    final class DefaultProvider {
        /**
         * The argument is ignored; every module gets the container from KoinHolder.
         */
        public static Koin getKoin(ServiceModule instance) {
            return KoinHolder.instance.getKoin();
        }
    }
}
