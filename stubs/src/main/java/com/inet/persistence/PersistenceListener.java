// Stand-in for the host platform: receives the events that are sent with Persistence.sendEvent.
package com.inet.persistence;

import javax.annotation.Nonnull;

/**
 * Receives persistence events.
 * @param <T> the type of the events this listener is meant for
 */
public interface PersistenceListener<T>
{
    /**
     * Called for every event sent through the persistence (also for the sender's own events).
     * @param event the event
     */
    void eventReceived( @Nonnull Object event );
}
