/*
 * Empty final class with no state; it implements EventBusKey.
 */
package device;

public final class EventBus implements EventBusKey {
}
