/*
 * Queues drive events per polling ID and sends them on thread pool threads, running at most three
 * workers per queue. dispatch finds or creates the PollingQueue for an ID and hands it the
 * request. enqueue first drops queued requests of the same event type that the type reports as
 * superseded, then either starts a QueueWorker or parks the request in the list. Each worker sends
 * its own request, then keeps taking unstarted requests through pollNext until none is left, which
 * gives its slot back.
 */
package com.inet.drive.webgui.server.state;

import com.inet.cache.MemoryStoreMap;
import com.inet.drive.DrivePlugin;
import com.inet.drive.webgui.server.data.SingleStringData;
import com.inet.drive.webgui.server.events.DriveEventSender;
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
 * This class has the responsibility to manage and send drive events. It makes sure no more than
 * three request are running parallel and multiple request of the same type are called once.
 */
public class PollingEventCache {

  private MemoryStoreMap<String, PollingQueue> pollingQueues = new MemoryStoreMap<>(900, true);
  private static PollingEventCache instance = new PollingEventCache();

  public static PollingEventCache getInstance() {
    return instance;
  }

  /**
   * Pending requests are marked invalid before the queue leaves the map, so workers already
   * running for it find nothing more to send.
   */
  public void removeQueue( String pollingID ) {
    PollingQueue collection = pollingQueues.get( pollingID );
    if( collection == null ) {
      return;
    }
    collection.cancelAll();
    pollingQueues.remove( pollingID );
  }

  public <Req, Resp> void dispatch( String pollingID, DriveEventSender.EventType<Req,Resp> eventType, Req request ) {
    PollingQueue pollingQueue = pollingQueues.get(pollingID);
    if( pollingQueue == null ) {
      // Re-reading under the map lock keeps two concurrent first calls for one ID from creating
      // two separate queues.
      synchronized (pollingQueues) {
        pollingQueue = pollingQueues.get(pollingID);
        if(pollingQueue == null) {
          pollingQueue = new PollingQueue(pollingID);
          pollingQueues.put(pollingID,pollingQueue);
        }
      }
    }
    pollingQueue.enqueue(eventType,request);
  }

  private static class PollingQueue {

    private int activeWorkers = 0;
    private LinkedList<QueuedRequest<?,?>> requests = new LinkedList<>();
    private String pollingID;

    public PollingQueue(String pollingID) {
      this.pollingID = pollingID;
    }

    /**
     * Runs under the queue lock, shared with pollNext and cancelAll, so the worker count and the
     * request list change together.
     */
    public synchronized <Req, Resp> void enqueue(DriveEventSender.EventType<Req,Resp> handler, Req request) {
      QueuedRequest<Req,Resp> queuedRequest = new QueuedRequest<>(handler,request);
      if(handler.hasChangeCheck()) {
        // Remove redundant requests
        Iterator<QueuedRequest<?,?>> iterator = requests.iterator();
        while (iterator.hasNext()) {
          QueuedRequest<?,?> next = iterator.next();
          if(!next.isValid) {
            iterator.remove();
            continue;
          }
          // Identical handler objects imply the stored request has type Req, which makes the cast
          // below hold; shouldSend(old, new) returning true drops the older request.
          if(next.handler == handler) {
            if (handler.shouldSend((Req) next.request, request)) {
              next.invalidate();
              iterator.remove();
            }
          }
        }
      }

      // With three workers busy, a fourth request is only listed unstarted; the first worker that
      // finishes its request picks it up through pollNext.
      if(activeWorkers < 3) {
        activeWorkers++;
      } else {
        requests.add(queuedRequest);
        return;
      }

      // The caller's session is reused when one exists so the pool thread runs in it; otherwise a
      // session is built for the current user account.
      RunnableSession session;
      if(SessionLocator.exists()) {
        session = SessionLocator.getCurrent();
      } else {
        session = new BaseRunnableSession(UserManager.getInstance().getCurrentUserAccountID());
      }
      if(UserManager.PRIVILEGED_ACCOUNT_ID.equals(UserManager.getInstance().getCurrentUserAccountID())) {

      }
      // The started request is still listed so pollNext skips it and a later enqueue of the same
      // type can invalidate it.
      queuedRequest.started = true;
      requests.add(queuedRequest);
      ThreadPool.DEFAULT.startSubThread( new QueueWorker(this,queuedRequest), session);
    }

    /**
     * Returns the first valid unstarted request, marking it started, and prunes invalid entries on
     * the way; when none remains the worker's slot is released under the same lock.
     */
    private synchronized QueuedRequest<?,?> pollNext() {
      Iterator<QueuedRequest<?, ?>> iterator = requests.iterator();
      while (iterator.hasNext()) {
        QueuedRequest<?,?> next = iterator.next();
        if (next.isValid) {
          if(!next.started) {
            next.started=true;
            return next;
          }
        } else {
          iterator.remove();
        }
      }
      activeWorkers--;
      return null;
    }

    public synchronized void cancelAll() {
      while (!requests.isEmpty()) {
        QueuedRequest<?,?> poll = requests.poll();
        poll.isValid=false;
      }
    }
  }

  /**
   * Non-blocking, asynchronous consumer that executes the request with a thread from a thread pool.
   */
  private static class QueueWorker implements Runnable {

    private QueuedRequest<?,?> queuedRequest;
    private DriveEventSender dispatcher;
    private PollingQueue queue;
    private GUID userID;

    public QueueWorker( PollingQueue queue, QueuedRequest<?,?> request) {
      this.queue = queue;
      // The user is read on the enqueuing thread because run executes later on a pool thread.
      userID = UserManager.getInstance().getCurrentUserAccountID();
      queuedRequest = request;
      dispatcher = new DriveEventSender( queue.pollingID );
    }

    @Override
    public void run() {
      try( UserAccountScope scope = UserAccountScope.create( userID ) ) {
        if(queuedRequest.isValid) {
          try {
            // The request itself is passed as the BooleanSupplier, so send can see whether it was
            // invalidated meanwhile.
            dispatcher.send(queuedRequest.handler, queuedRequest.request, queuedRequest);
          } catch( Throwable ex ) {
            DrivePlugin.LOGGER.error( ex );
            try {
              // Failures are reported to the client through the error event, with a supplier that
              // always answers true.
              dispatcher.send(DriveEventSender.errorHandler, new SingleStringData(StringFunctions.getUserFriendlyErrorMessage(ex)), () -> true );
            } catch( Throwable ex2 ) {
              DrivePlugin.LOGGER.error( ex2 );
            }
          }
          // Marked done even after an error, so the next pollNext removes it from the list.
          queuedRequest.isValid = false;
        }
        QueuedRequest<?,?> next = queue.pollNext();
        while(next != null) {
          try {
            dispatcher.send(next.handler, next.request, next);
          } catch( Throwable ex ) {
            DrivePlugin.LOGGER.error( ex );
            try {
              dispatcher.send(DriveEventSender.errorHandler, new SingleStringData(StringFunctions.getUserFriendlyErrorMessage(ex)), () -> true );
            } catch( Throwable ex2 ) {
              DrivePlugin.LOGGER.error( ex2 );
            }
          }
          next.isValid = false;
          next = queue.pollNext();
        }
      }
    }
  }

  /**
   * Helper class that manages request data.
   */
  private static class QueuedRequest<Req, Resp> implements BooleanSupplier {

    private DriveEventSender.EventType<Req,Resp> handler;
    private Req request;
    /**
     * Volatile because worker threads read and write it without holding the queue lock.
     */
    private volatile boolean isValid = true;
    /**
     * Only changed while the queue lock is held, in enqueue and pollNext.
     */
    private boolean started = false;

    public QueuedRequest( DriveEventSender.EventType<Req,Resp> handler, Req request ) {
      this.handler = handler;
      this.request = request;
    }

    @Override
    public boolean getAsBoolean() {
      return isValid;
    }

    public void invalidate() {
      isValid = false;
    }

    @Override public String toString() {
      return handler+" - "+request;
    }
  }

}
