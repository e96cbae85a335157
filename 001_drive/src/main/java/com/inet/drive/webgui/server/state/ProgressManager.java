package com.inet.drive.webgui.server.state;

import com.inet.drive.DrivePlugin;
import com.inet.drive.api.DriveEntry;
import com.inet.drive.api.feature.Content;
import com.inet.drive.webgui.server.events.ConflictEvent;
import com.inet.drive.webgui.server.events.DriveEventSender;
import com.inet.drive.webgui.server.events.ProgressConflictEvent;
import com.inet.drive.webgui.server.events.ProgressDoneEvent;
import com.inet.drive.webgui.server.events.ProgressEvent;
import com.inet.drive.webgui.server.events.ProgressEvent.STATE;
import com.inet.drive.webgui.server.events.ProgressStartEvent;
import com.inet.id.GUID;
import com.inet.lib.util.StringFunctions;
import com.inet.thread.BaseRunnableSession;
import com.inet.thread.ThreadPool;
import com.inet.usersandgroups.api.user.UserAccountScope;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Manages Progresses.
 */
public class ProgressManager {

  /**
   * The holder class creates the instance on the first getInstance call, lazily and thread-safely
   * through class initialization.
   */
  private static class InstanceHolder {
    private static ProgressManager INSTANCE = new ProgressManager();
  }

  /**
   * A task with progress information.
   */
  public static interface ProgressTask {

    /**
     * @return the label of long running operation
     */
    String getDisplayName();

    /**
     * Returns a human readable string describing the kind of operation currently running.
     *
     * @param entry the entry for the description
     * @param totalFiles total files that are processed already
     * @param totalFolders total folders that are processed already
     * @return the label
     */
    @Nonnull
    String getLabel( @Nullable DriveEntry entry, int totalFiles, int totalFolders );

    /**
     * Returns a human readable string describing the current task status.
     *
     * @param entry the entry for the description
     * @param totalFiles total files that are processed already
     * @param totalFolders total folders that are processed already
     * @return the description
     */
    @Nonnull
    String getDescription( @Nullable DriveEntry entry, int totalFiles, int totalFolders );

    /**
     * Returns the total amount of work units this task will process.
     *
     * @return the amount of total work units.
     */
    int getTotal();

    /**
     * Cancels this operation.
     */
    void cancel();

    /**
     * Whether the current operation was canceled.
     *
     * @return true, if canceled, false otherwise
     */
    boolean isCanceled();

    /**
     * Returns a conflict that has to be resolved by the user.
     * @return the conflict or null if there is none.
     * @throws Throwable on conflict analyzing error
     */
    ConflictEvent getConflict() throws Throwable;

    /**
     * Lets this attach a progress listener
     * @param listener the listener to attach
     */
    void attachListener( ProgressListener listener );

    /**
     * Gets an optional title for the progress's operation.
     * @return the title or null
     */
    String getTitle();

    /**
     * Only used internally
     * @param progressId the new progress ID
     */
    void setProgressId( String progressId );

  }

  public static interface ProgressListener {
    /**
     * Indicates that a new entry has been processed.
     * @param driveEntry the entry
     */
    public void onEntry( DriveEntry driveEntry );

    /**
     * Indicates that some progress has been made that is not associated with a specific entry.
     * @param operation the title of the operation
     * @param description the description of the operation
     * @param estimate does this progress have a unknown final total?
     */
    public void onProgress( String operation, String description, boolean estimate );
  }

  /**
   * A concurrent map, because request threads add runners and cancel them while worker threads
   * remove them in run's finally block.
   */
  private Map<String, ProgressRunner> runners = new ConcurrentHashMap<>();

  /**
   * Get the singleton instance.
   *
   * @return the instance
   */
  public static ProgressManager getInstance() {
    return InstanceHolder.INSTANCE;
  }

  /**
   * Returns all running progress tasks for one user.
   * @param userID the user
   * @return all running progress tasks for one user
   */
  public List<ProgressStartEvent> getStartEventsForUser( GUID userID ) {
    // Only runners still registered are listed, so a finished, failed or conflicted progress no
    // longer appears.
    List<ProgressStartEvent> allEvents = new ArrayList<>();
    for( ProgressRunner runner : runners.values() ) {
      if( userID.equals( runner.userID ) ) {
        allEvents.add( runner.getStartEvent() );
      }
    }
    return allEvents;
  }

  /**
   * Executes a ProgressTask in a separate thread and publishes its progress data to the given user.
   *
   * @param task the task to execute
   * @param userID the user to publish to
   * @param pollingID the pollingID the user used to request this, so its session can set its conflicts.
   * @return a progress ID that can be used to query the progress and obtain detailed data
   */
  public String startProgress( ProgressTask task, GUID userID, String pollingID ) {
    // Generates new IDs until one is not used by a registered runner.
    String id = GUID.generateNew().toString();
    while( runners.containsKey( id ) ) {
      id = GUID.generateNew().toString();
    }
    ProgressRunner runner = new ProgressRunner( task, userID, pollingID, id );
    // Registered before the thread starts, so cancelProgress and getStartEventsForUser find it as
    // soon as the ID is returned. The task receives its ID before it runs.
    runners.put( id, runner );
    task.setProgressId( id );
    ThreadPool.DEFAULT.startSubThread( runner, new BaseRunnableSession() );
    return id;
  }

  /**
   * Cancels an ongoing Progress. If no progress with the provided ID is in progress, this will do nothing.
   *
   * @param progressId the progressID associated with the ProgressTask or null.
   */
  public void cancelProgress( String progressId ) {
    // A null ID is accepted and ignored.
    if( progressId == null ) {
      return;
    }
    ProgressRunner runner = runners.get( progressId );
    if( runner != null ) {
      runner.requestCancel();
    }
  }

  private class ProgressRunner implements ProgressListener, Runnable {

    private int fileCount;

    private int otherCount;

    private GUID userID;

    private String pollingID;

    private long lastUpdateTime = 0;

    private DriveEntry currentEntry;

    private ProgressTask task;

    private String progressId;

    private ProgressEvent lastEvent;

    @Nonnull
    private String label;

    /**
     * Publishing happens in the constructor, so PROGRESS_START reaches the user before the task
     * thread starts.
     */
    public ProgressRunner( @Nonnull ProgressTask task, @Nonnull GUID userID, String pollingID, @Nonnull String progressId ) {
      this.task = task;
      this.userID = userID;
      this.pollingID = pollingID;
      this.progressId = progressId;
      publishStart();
    }

    public void publishStart() {
      ProgressStartEvent event = new ProgressStartEvent( progressId, task.getTitle(), task.getDisplayName(), "", "", task.getTotal(),
          pollingID );
      SessionRegistry.getInstance().sendToUser( userID, DriveEventSender.PROGRESS_START, event );
      lastEvent = event;
    }

    /**
     * Runs the task, checks for conflicts and publishes a ProgressConflictEvent or a ProgressDoneEvent if no conflict exists.
     */
    @Override
    public void run() {
      // The task runs inside the user's account scope, which is closed when run ends.
      try( UserAccountScope scope = UserAccountScope.create( userID ) ) {
        // The listener must be attached before getConflict, since that is the only call that
        // drives the task here. Progress callbacks made during it go to this runner.
        task.attachListener( this );
        ConflictEvent conflict = task.getConflict();
        SessionRegistry.ClientSession session = SessionRegistry.getInstance().getSession( pollingID );
        // With a conflict, no done event is sent. The polling session, if it still exists, records
        // the conflict, and the user gets a ProgressConflictEvent instead.
        if( conflict != null ) {
          if( session != null ) {
            session.onConflict( conflict );
          }
          SessionRegistry.getInstance().sendToUser( userID, DriveEventSender.PROGRESS, new ProgressConflictEvent( progressId, conflict ) );
          return;
        }
        if( session != null ) {
          // Clears a conflict left on the session from earlier.
          session.onConflict( null );
        }
        publishDone();
      } catch( Throwable e ) {
        if( DrivePlugin.LOGGER.isError() ) {
          DrivePlugin.LOGGER.error( e );
        }
        publishError( currentEntry, e );
      } finally {
        // Runs on every path: success, conflict or error.
        runners.remove( progressId );
      }
    }

    /**
     * Internal call by {@link ProgressManager#cancelProgress(String)}.
     */
    public void requestCancel() {
      task.cancel();
    }

    private int getProcessedCount() {
      return fileCount + otherCount;
    }

    @Override
    public void onEntry( DriveEntry entry ) {
      // Entries with Content count as files; all others count in otherCount.
      if( entry.hasFeature( Content.class ) ) {
        fileCount++;
      } else {
        otherCount++;
      }
      currentEntry = entry;
      long time = System.currentTimeMillis();
      // Sends at most one event per 500 ms. The counts above still update, so later events carry
      // full totals. With lastUpdateTime starting at 0, the first entry always sends. Entries at
      // 0, 200 and 600 ms send events at 0 and 600.
      if( time - lastUpdateTime < 500 ) {
        return;
      }
      lastUpdateTime = time;
      // The label is kept for the done event.
      this.label = task.getLabel( entry, fileCount, otherCount );
      String description = task.getDescription( entry, fileCount, otherCount );
      ProgressEvent event = new ProgressEvent( progressId, label, description, getProcessedCount(),
          task.getTotal(), STATE.running );
      SessionRegistry.getInstance().sendToUser( userID, DriveEventSender.PROGRESS, event );
      lastEvent = event;
    }

    @Override
    public void onProgress( String operation, String description, boolean estimate ) {
      long time = System.currentTimeMillis();
      // Uses the same 500 ms window as onEntry.
      if( time - lastUpdateTime < 500 ) {
        return;
      }
      lastUpdateTime = time;
      ProgressEvent event = new ProgressEvent( progressId, operation, description, getProcessedCount(),
          estimate ? -1 : task.getTotal(), STATE.running );
      SessionRegistry.getInstance().sendToUser( userID, DriveEventSender.PROGRESS, event );
      lastEvent = event;
    }

    private void publishDone() {
      String description = task.getDescription( currentEntry, fileCount, otherCount );
      STATE state = task.isCanceled() ? STATE.canceled : STATE.finished;
      int pg = getProcessedCount();
      // A cancel before any entry was processed reports -1 instead of 0.
      if( task.isCanceled() && pg == 0 ) {
        pg = -1;
      }
      // The processed count is passed as both value and total.
      ProgressDoneEvent event = new ProgressDoneEvent( progressId, this.label, description, pg, pg, fileCount, otherCount, state );
      SessionRegistry.getInstance().sendToUser( userID, DriveEventSender.PROGRESS, event );
      lastEvent = event;
    }

    private void publishError( DriveEntry currentEntry, Throwable e ) {
      // Without a user there is no one to send the error to.
      if( userID == null ) {
        return;
      }
      String error = StringFunctions.getUserFriendlyErrorMessage( e );
      String description = task.getDescription( this.currentEntry, fileCount, otherCount );
      ProgressEvent event = new ProgressEvent( progressId, error,
          description, getProcessedCount(), task.getTotal(), STATE.error );
      SessionRegistry.getInstance().sendToUser( userID, DriveEventSender.PROGRESS, event );
      lastEvent = event;
    }

    /**
     * Used to list running progresses: returns the last event when it is still the start event,
     * otherwise a start event built from the latest progress state.
     */
    public ProgressStartEvent getStartEvent() {
      if( lastEvent instanceof ProgressStartEvent ) {
        return (ProgressStartEvent)lastEvent;
      }
      return new ProgressStartEvent( lastEvent, task.getTitle(), task.getDisplayName() );
    }
  }
}
