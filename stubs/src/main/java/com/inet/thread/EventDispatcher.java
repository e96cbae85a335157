// Stand-in for the host platform: keeps listeners and hands events to them, either at once on the calling thread or
// in order on one background thread of the dispatcher.
package com.inet.thread;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

import javax.annotation.Nonnull;

import com.inet.logging.LogManager;

/**
 * Listeners and event delivery.
 * @param <L> the listener type
 */
public class EventDispatcher<L>
{
    private final List<L>         listeners = new CopyOnWriteArrayList<>();

    private final boolean         async;

    private ExecutorService       executor;

    /**
     * Creates a dispatcher that delivers in the background.
     */
    public EventDispatcher()
    {
        this( true );
    }

    /**
     * @param async true: deliver in order on a background thread; false: deliver at once on the calling thread
     */
    public EventDispatcher( boolean async )
    {
        this.async = async;
    }

    /**
     * @param listener the listener to add
     */
    public void registerListener( @Nonnull L listener )
    {
        listeners.add( listener );
    }

    /**
     * @param listener the listener to remove
     */
    public void unregisterListener( L listener )
    {
        listeners.remove( listener );
    }

    /**
     * @return a copy of the registered listeners
     */
    @Nonnull
    public List<L> getListeners()
    {
        return new ArrayList<>( listeners );
    }

    /**
     * Hands an event to every registered listener. Errors of a listener are logged.
     * @param event called once per listener
     */
    public void dispatchEvent( @Nonnull Consumer<L> event )
    {
        run( () -> {
            for( L listener : listeners )
            {
                try
                {
                    event.accept( listener );
                }
                catch( Throwable th )
                {
                    LogManager.getApplicationLogger().error( th );
                }
            }
        } );
    }

    /**
     * Runs a task in the order of the events of this dispatcher (in the background if the dispatcher is async).
     * @param task the task
     */
    public void dispatchEvent( @Nonnull Runnable task )
    {
        run( () -> {
            try
            {
                task.run();
            }
            catch( Throwable th )
            {
                LogManager.getApplicationLogger().error( th );
            }
        } );
    }

    private void run( Runnable task )
    {
        if( !async )
        {
            task.run();
            return;
        }
        synchronized( this )
        {
            if( executor == null )
            {
                executor = Executors.newSingleThreadExecutor( r -> {
                    Thread thread = new Thread( r, "EventDispatcher" );
                    thread.setDaemon( true );
                    return thread;
                } );
            }
        }
        executor.execute( task );
    }
}
