package storage;

/**
 * Empty interface with no methods; StorageProvider implements it.
 */
public interface StorageKey {
}
