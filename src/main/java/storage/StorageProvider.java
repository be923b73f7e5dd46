package storage;

/**
 * Empty final class implementing StorageKey, with no state or methods.
 */
public final class StorageProvider implements StorageKey {
}
