/*
 * A final ViewModel, through CacheKey, that keeps the EventManager it is constructed with.
 */
package cache;

import events.EventManager;

public final class Cache extends CacheKey {
    private final EventManager eventManager;

    public Cache(EventManager eventManager) {
        this.eventManager = eventManager;
    }
}
