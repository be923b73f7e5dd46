/*
 * Repository view model that holds the EventManager given to its constructor and has no other
 * state.
 */
package repository;

import events.EventManager;

public final class Repository extends RepositoryViewModel {
    private final EventManager eventManager;

    public Repository(EventManager eventManager) {
        this.eventManager = eventManager;
    }
}
