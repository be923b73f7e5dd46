package repository;

import events.EventManager;

public final class Repository extends ViewModelFactory {
    private final EventManager eventManager;

    public Repository(EventManager eventManager) {
        this.eventManager = eventManager;
    }
}
