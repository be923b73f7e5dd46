package repository;

/**
 * Empty interface that declares no methods and no constants.
 */
public interface PwaHostKey {
}
