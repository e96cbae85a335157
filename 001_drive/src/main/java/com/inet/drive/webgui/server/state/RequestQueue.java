package com.inet.drive.webgui.server.state;

import com.inet.cache.MemoryStoreMap;
import com.inet.drive.DrivePlugin;
import com.inet.drive.webgui.server.events.DriveEventSender;
import com.inet.http.ClientMessageException;
import com.inet.id.GUID;
import com.inet.lib.util.StringFunctions;
import com.inet.thread.BaseRunnableSession;
import com.inet.thread.RunnableSession;
import com.inet.thread.SessionLocator;
import com.inet.thread.ThreadPool;
import com.inet.usersandgroups.api.user.UserAccountScope;
import com.inet.usersandgroups.api.user.UserManager;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.function.BooleanSupplier;

/**
 * Manages incoming requests for {@link SessionRegistry.ClientSession}s, by either enqueueing long-running requests or discarding redundant ones.
 */
public class RequestQueue {

  private MemoryStoreMap<String, RequestQueue.PollingQueue> pollingQueues = new MemoryStoreMap<>( 60 * 15, true );

  /**
   * The singleton instance.
   */
  private static RequestQueue INSTANCE = new RequestQueue();

  /**
   * Returns the singleton instance.
   * @return the instance
   */
  public static RequestQueue getInstance() {
    return INSTANCE;
  }

  /**
   * Cancels all pending requests for a session.
   * @param pollingID the PollingID that identifies a session
   */
  public void cancelPending( String pollingID ) {
    RequestQueue.PollingQueue queue = pollingQueues.get( pollingID );
    if( queue == null ) {
      return;
    }
    queue.cancelAll();
    // After removal, the next enqueue for this ID creates a fresh queue.
    pollingQueues.remove( pollingID );
  }

  /**
   * Adds a request to the request queue. If the handler has a filter, this might cancel some pending requests for the
   * same session.
   *
   * @param pollingID the polling ID of the request. This ID also identifies a {@link SessionRegistry.ClientSession}.
   * @param handler the handler that will process the request
   * @param request the request content
   * @param <Req> the type of the request
   * @param <Resp> the type of the response
   */
  public <Req, Resp> void enqueue( String pollingID, DriveEventSender.EventDefinition<Req, Resp> handler, Req request ) {
    // Double-checked creation: the lock is taken only when no queue exists. The map is re-read
    // inside the lock so two threads with the same pollingID share one queue.
    RequestQueue.PollingQueue queue = pollingQueues.get( pollingID );
    if( queue == null ) {
      synchronized( pollingQueues ) {
        queue = pollingQueues.get( pollingID );
        if( queue == null ) {
          queue = new RequestQueue.PollingQueue( pollingID );
          pollingQueues.put( pollingID, queue );
        }
      }
    }
    queue.submit( handler, request );
  }

  /**
   * A queue for one pollingID (identifying a user session). Each queue processes up to 3 requests at a time, all additional
   * requests are queued.
   */
  private static class PollingQueue {

    private int activeWorkers = 0;

    private LinkedList<QueuedRequest<?, ?>> pending = new LinkedList<>();

    private String pollingID;

    public PollingQueue( String pollingID ) {
      this.pollingID = pollingID;
    }

    /**
     * Synchronized with takeNext and cancelAll, so filtering, the pending list and the worker
     * count change under one lock.
     */
    public synchronized <Req, Resp> void submit( DriveEventSender.EventDefinition<Req, Resp> handler, Req request ) {
      QueuedRequest<Req, Resp> job = new QueuedRequest<>( handler, request );
      // remove all elements that are filtered out.
      if( handler.hasFilter() ) {
        Iterator<QueuedRequest<?, ?>> iterator = pending.iterator();
        while( iterator.hasNext() ) {
          QueuedRequest<?, ?> b = iterator.next();
          if( !b.isValid ) {
            // drop requests that are no longer valid
            iterator.remove();
            continue;
          }
          if( b.handler == handler ) {
            // only check requests of the same handler
            if( handler.filter( (Req)b.request, request ) ) {
              // the pending request is superseded by the new one
              b.invalidate();
              iterator.remove();
            }
          }

        }
      }
      // At most 3 workers per queue. Further jobs wait in pending until a worker picks them up
      // through takeNext.
      if( activeWorkers < 3 ) {
        activeWorkers++;
        RunnableSession session;
        // Reuses the caller's session when there is one, otherwise a session for the current user
        // account.
        if( SessionLocator.exists() ) {
          session = SessionLocator.getCurrent();
        } else {
          //TODO would anyone want to finish a request if her session has been deleted?
          session = new BaseRunnableSession( UserManager.getInstance().getCurrentUserAccountID() );
        }

        if( UserManager.PRIVILEGED_ACCOUNT_ID.equals( UserManager.getInstance().getCurrentUserAccountID() ) ) {
          // the current account is not expected to be the privileged account here
        }

        // The job goes into pending marked running, so takeNext skips it. It stays there until the
        // worker marks it invalid and a later takeNext removes it.
        job.running = true;
        pending.add( job );
        ThreadPool.DEFAULT.startSubThread( new QueueWorker( this, job ), session );
      } else {
        pending.add( job );
      }
    }

    /**
     * Takes the next pending job. Will return a QueuedRequest that is valid and not running, removing all invalid elements found on the way
     * @return the next request or null if non can be done
     */
    private synchronized QueuedRequest<?, ?> takeNext() {
      Iterator<QueuedRequest<?, ?>> iterator = pending.iterator();
      while( iterator.hasNext() ) {
        QueuedRequest<?, ?> next = iterator.next();
        if( next.isValid ) {
          if( !next.running ) {
            next.running = true;
            return next;
          }
        } else {
          // invalid requests are removed when found
          iterator.remove();
          continue;
        }
      }
      // No runnable job left: the worker ends, and the count drops under the lock so the next
      // submit starts a new worker.
      activeWorkers--;
      return null;
    }

    /**
     * Cancels all requests in this queue.
     */
    public synchronized void cancelAll() {
      while( !pending.isEmpty() ) {
        // Each request is also marked invalid, so a worker that has not started it skips it.
        // Running requests see the flag through their BooleanSupplier.
        pending.poll().isValid = false;
      }
    }

  }

  private static class QueuedRequest<Req, Resp> implements BooleanSupplier {

    private DriveEventSender.EventDefinition<Req, Resp> handler;

    private Req request;

    private volatile boolean isValid = true;

    private boolean running = false;

    public QueuedRequest( DriveEventSender.EventDefinition<Req, Resp> handler, Req request ) {
      this.handler = handler;
      this.request = request;
    }

    /**
     * The request is handed to sendEvent as this supplier, reporting whether it is still wanted.
     */
    @Override
    public boolean getAsBoolean() {
      return isValid;
    }

    public void invalidate() {
      this.isValid = false;
    }

    @Override
    public String toString() {
      return this.handler + " - " + this.request;
    }
  }

  private static class QueueWorker implements Runnable {
    private QueuedRequest<?, ?> item;

    private DriveEventSender eventSender;

    private RequestQueue.PollingQueue queue;

    private GUID userAccountID;

    public QueueWorker( RequestQueue.PollingQueue queue, QueuedRequest<?, ?> item ) {
      this.queue = queue;
      // Captured in the constructor, on the submitting thread, so the worker runs under the
      // submitter's account.
      this.userAccountID = UserManager.getInstance().getCurrentUserAccountID();
      this.item = item;
      this.eventSender = new DriveEventSender( queue.pollingID );
    }

    @Override
    @SuppressWarnings( "unchecked" )
    public void run() {
      try( UserAccountScope scope = UserAccountScope.create( userAccountID ) ) {
        // The first job may have been superseded or canceled between submit and start; it is then
        // skipped.
        if( item.isValid ) {
          try {
            eventSender.sendEvent( (DriveEventSender.EventDefinition)item.handler, item.request, item );
          } catch (Throwable ex) {
            if( ex instanceof ClientMessageException ) {
              DrivePlugin.LOGGER.debug( ex );
            } else {
              DrivePlugin.LOGGER.warn( ex );
            }
            // The failure is reported to the client as an ERROR event with a supplier that always
            // returns true.
            try {
              eventSender.sendEvent( DriveEventSender.ERROR, StringFunctions.getUserFriendlyErrorMessage( ex ), () -> true );
            } catch (Throwable ex2) {
              DrivePlugin.LOGGER.warn( ex2 );
            }
          }
          // Marking it invalid lets takeNext remove it from pending.
          item.isValid = false;
        }
        item = queue.takeNext();
        while( item != null ) {
          try {
            eventSender.sendEvent( (DriveEventSender.EventDefinition)item.handler, item.request, item );
          } catch (Throwable ex) {
            DrivePlugin.LOGGER.warn( ex );
            try {
              eventSender.sendEvent( DriveEventSender.ERROR, StringFunctions.getUserFriendlyErrorMessage( ex ), () -> true );
            } catch (Throwable ex2) {
              DrivePlugin.LOGGER.warn( ex2 );
            }
          }
          item.isValid = false;
          item = queue.takeNext();
        }
      }
    }

  }
}
