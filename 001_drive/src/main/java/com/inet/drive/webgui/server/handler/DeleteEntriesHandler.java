/*
 * Deletes the entries selected in a request as a background task registered with ProgressManager,
 * so the call returns a task ID at once while the deletion runs afterwards. DeleteEntriesTask
 * captures the selection when it is constructed, deletes entry by entry and reports each one to
 * the ProgressListener. It gathers conflicts into a ConflictEvent, which it returns only when at
 * least one occurred. Requests may carry per-entry resolutions from an earlier conflict, which let
 * specific entries be skipped on a retry.
 */
package com.inet.drive.webgui.server.handler;

import com.inet.drive.DrivePlugin;
import com.inet.drive.api.DriveEntry;
import com.inet.drive.api.DriveOperationConflictException;
import com.inet.drive.api.DriveOperationConflictException.RESOLUTION;
import com.inet.drive.api.DriveOperationConflictException.SingleEntryConflict;
import com.inet.drive.api.OperationProgressListener;
import com.inet.drive.api.feature.UploadListener;
import com.inet.drive.webgui.server.data.MultipleEntriesRequest;
import com.inet.drive.webgui.server.data.SingleIDData;
import com.inet.drive.webgui.server.events.ConflictEvent;
import com.inet.drive.webgui.server.events.DriveEventSender;
import com.inet.drive.webgui.server.state.ProgressManager;
import com.inet.drive.webgui.server.state.ProgressManager.ProgressListener;
import com.inet.drive.webgui.server.state.ProgressManager.ProgressTask;
import com.inet.drive.webgui.server.state.StateManager;
import com.inet.drive.webgui.server.utils.CounterMessages;
import com.inet.remote.gui.angular.ServiceMethod;
import com.inet.usersandgroups.api.user.UserManager;

import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

/**
 * Handle delete of remote drive entry with multiple files.
 */
public class DeleteEntriesHandler extends ServiceMethod<MultipleEntriesRequest, SingleIDData>
{

  @Override
  public String getMethodName()
  {
    return "drive.deleteentry";
  }

  @Override
  public short getMethodType()
  {
    return 1;
  }

  @Override
  public SingleIDData invoke( HttpServletRequest request, HttpServletResponse response, MultipleEntriesRequest data )
    throws IOException
  {
    // A request that answers an earlier conflict names that task, and a close event for its
    // resolve dialog is sent before the new task starts.
    String resolveID = data.getSourceTaskID();
    if( resolveID != null )
    {
      StateManager.getInstance().sendEvent( null, DriveEventSender.resolveCloseHandler, resolveID );
    }

    // The task runs under the current user's account ID and the request's polling ID; the returned
    // action ID identifies the started task.
    String actionID = ProgressManager.getInstance().startTask( new DeleteEntriesTask( data ),
                                                      UserManager.getInstance().getCurrentUserAccountID(), data.getPollingID() );
    return new SingleIDData( actionID );
  }

  /**
   * Helper class that executes the delete operation with progress.
   *
   */
  private static class DeleteEntriesTask implements ProgressTask
  {
    /**
     * Resolved once in the constructor; every other method reads this list.
     */
    private List<DriveEntry> entries;

    /**
     * volatile so that a write in cancel from another thread is seen by the loop in execute, which
     * checks it before each entry.
     */
    private volatile boolean cancelled;

    /**
     * Set through setProgress and setSessionID; both must be set before execute, which calls
     * progress.onEntry and passes taskId into the ConflictEvent.
     */
    private ProgressListener progress;

    private String taskId;

    private MultipleEntriesRequest request;

    private DeleteEntriesTask( MultipleEntriesRequest request )
    {
      this.request = request;
      entries = request.getSelectedEntries( false );
    }

    @Override
    public String getDisplayName()
    {
      if( entries.isEmpty() )
      {
        return DrivePlugin.MSG.getMsg( "action.delete.heading.empty" );
      }
      else
      {
        return DrivePlugin.MSG.getMsg( "action.delete.heading", CounterMessages.getCounterText( entries ) );
      }
    }

    @Override
    public String getEntryMessage( DriveEntry entry, int nbError, int max )
    {
      if( entry != null )
      {
        return DrivePlugin.MSG.getMsg( "action.delete.label", entry.getName() );
      }
      return DrivePlugin.MSG.getMsg( "action.delete.title" );
    }

    /**
     * Empty when both counts are zero, e.g. nbError 0 and max 0; otherwise the formatted counts
     * followed by the passive delete wording.
     */
    @Override
    public String getStatusMessage( DriveEntry entry, int nbError, int max )
    {
      int nr = nbError + max;
      if( nr == 0 )
      {
        return "";
      }
      return CounterMessages.formatCounts( nbError, max ) + " " + DrivePlugin.MSG.getMsg( "action.delete.passive" );
    }

    /**
     * Returns the element count last reported through operateElements, which stays 0 until the
     * drive reports one.
     */
    @Override
    public int getProgressPercent()
    {
      return operationCount;
    }

    private int operationCount;

    @Override
    public void cancel()
    {
      cancelled = true;
    }

    @Override
    public boolean isCanceled()
    {
      return cancelled;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public ConflictEvent execute() throws Throwable
    {
      // Resolutions are keyed by entry ID; an entry whose resolution is skip or skipAll is left
      // out of this run.
      Map<String, SingleEntryConflict> resolutions = request.toAPIResolutionsMap();
      ConflictEvent conflictEvent = new ConflictEvent( "drive.deleteentry", request, taskId );
      Map<String, DriveEntry> entriesById = new HashMap<>();
      entries.forEach( e -> entriesById.put( e.getID(), e ) );
      // The listener relays only IDs found in entriesById to progress and ignores any other ID.
      // operateElements records how many element IDs the drive reports.
      OperationProgressListener listener = new OperationProgressListener()
      {
        @Override
        public void operateElements( HashSet<String> idList )
        {
          operationCount = idList.size();
        }

        @Override
        public UploadListener getUploadListener()
        {
          return null;
        }

        @Override
        public void startOperationFor( String entryID )
        {
          DriveEntry entry = entriesById.get( entryID );
          if( entry != null )
          {
            progress.onEntry( entry );
          }
        }
      };
      for( DriveEntry entry : entries )
      {
        // Cancelling returns null, which drops any conflicts already collected in this run.
        if( cancelled )
        {
          return null;
        }
        SingleEntryConflict singleConfict = resolutions.get( entry.getID() );
        if( singleConfict != null
          && (singleConfict.getResolution() == RESOLUTION.skip || singleConfict.getResolution() == RESOLUTION.skipAll) )
        {
          continue;
        }
        try
        {
          progress.onEntry( entry );
          entry.delete( listener );
        }
        catch( DriveOperationConflictException e )
        {
          // conflict found, show to the user
          conflictEvent.addConflicts( e );
          // A conflict on one entry does not stop the loop. The event is also marked not executed
          // whenever the drive reports that the operation did not run.
          if( !e.isOperationExecuted() )
          {
            conflictEvent.setNotExecuted();
          }
        }
      }
      return conflictEvent.hasConflicts() ? conflictEvent : null;
    }

    @Override
    public void setProgress( ProgressListener progress )
    {
      this.progress = progress;
    }

    @Override
    public String getTitle()
    {
      return DrivePlugin.MSG.getMsg( "action.delete.title" );
    }

    @Override
    public void setSessionID( String taskId )
    {
      this.taskId = taskId;
    }
  }

}
