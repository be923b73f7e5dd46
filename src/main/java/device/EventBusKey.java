package device;

/**
 * Marker interface with no members; EventBus implements it.
 */
public interface EventBusKey {
}
