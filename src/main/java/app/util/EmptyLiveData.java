package app.util;

import androidx.lifecycle.LiveData;

/**
 * LiveData that starts out holding null.
 */
public final class EmptyLiveData<T> extends LiveData<T> {

    /**
     * Factory for the EmptyLiveData class.
     */
    public static final EmptyLiveDataFactory FACTORY = new EmptyLiveDataFactory();

    /**
     * Private constructor, so instances come only through FACTORY.create(), which builds a new one
     * on every call.
     */
    private EmptyLiveData() {
        postValue(null);
    }

    public static final class EmptyLiveDataFactory {

        private EmptyLiveDataFactory() {

        }

        public final <T> LiveData<T> create() {
            return new EmptyLiveData<>();
        }
    }
}
