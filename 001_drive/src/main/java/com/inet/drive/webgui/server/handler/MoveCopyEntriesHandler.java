/*
 * Moves or copies the selected entries into a target folder as a background progress task. One
 * class serves both operations: the constructor flag chooses between them and also decides the
 * method name, "drive.move" or "drive.copy". invoke validates the target synchronously, then hands
 * a MoveCopyTask to ProgressManager and returns its task ID. The task filters out skipped entries
 * once and runs a single drive.move or drive.copy call over the rest with the client's conflict
 * resolutions. It turns a conflict exception into a ConflictEvent, and cancellation is checked as
 * each element starts.
 */
package com.inet.drive.webgui.server.handler;

import com.inet.drive.DrivePlugin;
import com.inet.drive.api.Drive;
import com.inet.drive.api.DriveEntry;
import com.inet.drive.api.DriveOperationConflictException;
import com.inet.drive.api.DriveOperationConflictException.RESOLUTION;
import com.inet.drive.api.DriveOperationConflictException.SingleEntryConflict;
import com.inet.drive.api.OperationProgressListener;
import com.inet.drive.api.feature.UploadListener;
import com.inet.drive.webgui.server.data.MoveCopyEntriesRequest;
import com.inet.drive.webgui.server.data.SingleIDData;
import com.inet.drive.webgui.server.events.ConflictEvent;
import com.inet.drive.webgui.server.events.DriveEventSender;
import com.inet.drive.webgui.server.state.ProgressManager;
import com.inet.drive.webgui.server.state.ProgressManager.ProgressListener;
import com.inet.drive.webgui.server.state.ProgressManager.ProgressTask;
import com.inet.drive.webgui.server.state.StateManager;
import com.inet.drive.webgui.server.utils.CounterMessages;
import com.inet.http.ClientMessageException;
import com.inet.remote.gui.angular.ServiceMethod;
import com.inet.usersandgroups.api.user.UserManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CancellationException;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

/**
 * Handler to move or copy entries into a target folder.
 */
public class MoveCopyEntriesHandler extends ServiceMethod<MoveCopyEntriesRequest, SingleIDData>
{

  /**
   * Constant names are spliced into message keys, e.g. Operation.move yields "action.move.title".
   */
  private enum Operation
  {
    check, copy, move
  }

  /**
   * Fixed per instance; it selects both the method name and the drive call.
   */
  private boolean move;



  /**
   * @param move true to move the entries, false to copy them
   */
  public MoveCopyEntriesHandler( boolean move )
  {
    this.move = move;
  }

  @Override
  public SingleIDData invoke( HttpServletRequest request, HttpServletResponse response, MoveCopyEntriesRequest data )
    throws IOException
  {
    Drive drive = Drive.getInstance();
    String targetID = data.getTargetID();
    if( targetID == null || targetID.isEmpty() )
    {
      throw new ClientMessageException( DrivePlugin.MSG_CLIENT.getMsg( "drive.gui.error.targetMissing") );
    }
    // The "RootID" placeholder is replaced by the empty ID, so that literal string is never passed
    // to resolve.
    if( "RootID".equals( targetID ) )
    {
      targetID = "";
    }
    DriveEntry targetEntry = drive.resolve( targetID );

    // The target must resolve, still exist and have the folder feature. All three checks run
    // before any task is started, so a bad target never reaches ProgressManager.
    if( targetEntry == null || !targetEntry.exists() )
    {
      throw new ClientMessageException( DrivePlugin.MSG_CLIENT.getMsg( "drive.gui.error.targetMissing") );
    }
    if( !targetEntry.hasFeature( DriveEntry.FOLDER ) )
    {
      throw new ClientMessageException( DrivePlugin.MSG_CLIENT.getMsg( "drive.gui.error.targetNotFolder", targetEntry.getName() ) );
    }

    // A request that answers an earlier conflict names that task, and its resolve dialog is closed
    // before the retry starts.
    String resolveID = data.getSourceTaskID();
    if( resolveID != null )
    {
      StateManager.getInstance().sendEvent( null, DriveEventSender.resolveCloseHandler, resolveID );
    }
    String actionID = ProgressManager.getInstance().startTask( new MoveCopyTask( move, targetEntry, data ),
                                                      UserManager.getInstance().getCurrentUserAccountID(), data.getPollingID() );
    return new SingleIDData( actionID );
  }

  @Override
  public String getMethodName()
  {
    return "drive." + (move ? "move" : "copy");
  }

  @Override
  public short getMethodType()
  {
    return 1;
  }

  /**
   * Helper class to run the move or copy operation with progress.
   */
  private static class MoveCopyTask implements ProgressTask
  {
    private MoveCopyEntriesRequest request;

    private DriveEntry targetEntry;

    private Operation operation;

    private boolean move;

    private volatile boolean cancelled;

    private ProgressListener progress;

    private String taskId;

    private List<DriveEntry> entries;

    /**
     * -1 until the drive reports the element set through operateElements, then the number of
     * element IDs it reported.
     */
    private int operationCount = -1;

    /**
     * @param move the operation, true for move else copy
     * @param targetEntry the target drive entry
     * @param request the request command
     */
    public MoveCopyTask( boolean move, DriveEntry targetEntry, MoveCopyEntriesRequest request )
    {
      this.move = move;
      this.targetEntry = targetEntry;
      this.request = request;
      this.operation = move ? Operation.move : Operation.copy;
      entries = new ArrayList<>();

      // Only entries whose resolution is exactly skip are dropped here; of three selected entries
      // with one marked skip, two remain. The full resolution list is still passed to the drive
      // later in execute.
      Map<String, RESOLUTION> skippedEntries = request.toAPIResolutionsMap();
      for( DriveEntry entry : request.getSelectedEntries( false ) )
      {
        RESOLUTION resolution = skippedEntries.get( entry.getID() );
        if( resolution == RESOLUTION.skip )
        {
          continue;
        }
        entries.add( entry );
      }
    }

    @Override
    public void setSessionID( String sessionID )
    {
      this.taskId = sessionID;
    }

    @Override
    public void setProgress( ProgressListener progress )
    {
      this.progress = progress;
    }

    @Override
    public ConflictEvent execute() throws Throwable
    {
      // The drive call receives every resolution from the request, and its boolean argument is
      // true exactly when that list is non-empty.
      List<SingleEntryConflict> resolutions = request.toAPIResolutions();
      OperationProgressListener listener;
      try
      {
        Drive drive = Drive.getInstance();
        listener = new OperationProgressListener()
        {
          @Override
          public void operateElements( HashSet<String> idList )
          {
            operationCount = idList.size();
          }

          @Override
          public void startOperationFor( String entryID )
          {
            // Every element ID is resolved through the drive for the progress report, not only the
            // selected ones. The cancel check runs after reporting, so cancellation takes effect
            // only as an element starts, as a CancellationException thrown from inside the drive
            // call.
            DriveEntry entry = drive.resolve( entryID );
            progress.onEntry( entry );
            if( cancelled )
            {
              throw new CancellationException( "Cancelled by user" );
            }
          }

          @Override
          public UploadListener getUploadListener()
          {
            return null;
          }
        };

        List<String> moved;
        if( move )
        {
          moved = drive.move( entries, targetEntry, resolutions, !resolutions.isEmpty(), listener );
        }
        else
        {
          moved = drive.copy( entries, targetEntry, resolutions, !resolutions.isEmpty(), listener );
        }
      }
      catch( DriveOperationConflictException e )
      {
        // conflict found, show to the user
        ConflictEvent conflictEvent = new ConflictEvent( "drive." + (move ? "move" : "copy"), request, taskId );
        // One conflict exception ends the whole task. The event is tagged with the same method
        // name as getMethodName and with the session ID from setSessionID, and marked not executed
        // when the drive reports that the operation did not run.
        conflictEvent.addConflicts( e );
        if( !e.isOperationExecuted() )
        {
          conflictEvent.setNotExecuted();
        }
        return conflictEvent;
      }
      return null;
    }

    @Override
    public String getDisplayName()
    {
      // With no entries left after skipping, the ".heading.empty" key still names the target. For
      // example, copying three entries into "Docs" uses "action.copy.heading" with the counter
      // text and "Docs".
      if( entries.isEmpty() )
      {
        return DrivePlugin.MSG.getMsg( "action." + operation.toString() + ".heading.empty", targetEntry.getName() );
      }
      else
      {
        return DrivePlugin.MSG.getMsg( "action." + operation.toString() + ".heading", CounterMessages.getCounterText( entries ),
                                       targetEntry.getName() );
      }
    }

    @Override
    public String getEntryMessage( DriveEntry entry, int nbError, int max )
    {
      if( entry != null )
      {
        return DrivePlugin.MSG.getMsg( "action." + operation.toString() + ".label", entry.getName() );
      }
      else
      {
        return DrivePlugin.MSG.getMsg( "action." + operation.toString() + ".title" );
      }
    }

    @Override
    public String getStatusMessage( DriveEntry entry, int nbError, int max )
    {
      // Empty when both counts are zero; otherwise the formatted counts followed by the passive
      // wording for move or copy.
      int nr = nbError + max;
      if( nr == 0 )
      {
        return "";
      }
      return CounterMessages.formatCounts( nbError, max ) + " "
        + DrivePlugin.MSG.getMsg( "action." + operation.toString() + ".passive" );
    }

    @Override
    public String getTitle()
    {
      return DrivePlugin.MSG.getMsg( "action." + operation.toString() + ".title" );
    }

    @Override
    public int getProgressPercent()
    {
      return operationCount;
    }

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
  }
}
