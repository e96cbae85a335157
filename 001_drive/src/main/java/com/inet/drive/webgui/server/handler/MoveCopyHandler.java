/*
 * Validates a move or copy request from the web client, resolves the target folder and queues a
 * MoveCopyTask in the TaskQueue, returning the queued task's ID to the client. Before queuing, the
 * handler cancels an earlier task named by sourceTaskID and returns null when every selected ID is
 * marked skip. The task later drops skipped entries, calls Drive move or copy with a progress
 * listener, and turns a DriveOperationConflictException into a ConflictEvent. A ConflictEvent
 * returned from run carries the original request, so the client can send it again with
 * resolutions. Cancellation is a volatile flag, checked each time the drive starts on another
 * entry.
 */
package com.inet.drive.webgui.server.handler;

import com.inet.drive.DrivePlugin;
import com.inet.drive.api.Drive;
import com.inet.drive.api.DriveEntry;
import com.inet.drive.api.DriveOperationConflictException;
import com.inet.drive.api.DriveOperationConflictException.RESOLUTION;
import com.inet.drive.api.OperationProgressListener;
import com.inet.drive.api.feature.UploadListener;
import com.inet.drive.webgui.server.data.MoveCopyEntriesRequest;
import com.inet.drive.webgui.server.data.SingleIDData;
import com.inet.drive.webgui.server.events.ConflictEvent;
import com.inet.drive.webgui.server.events.DriveEventType;
import com.inet.drive.webgui.server.state.PollingStateManager;
import com.inet.drive.webgui.server.state.TaskQueue;
import com.inet.drive.webgui.server.utils.EntryNameUtils;
import com.inet.http.ClientMessageException;
import com.inet.remote.gui.angular.ServiceMethod;
import com.inet.usersandgroups.api.user.UserManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CancellationException;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

/**
 * Moves or copies drive entries into a target folder.
 * 
 * <p><b>Service Method:</b> <code>drive.copy</code> and <code>drive.move</code></p>
 */
public class MoveCopyHandler extends ServiceMethod<MoveCopyEntriesRequest, SingleIDData>
{

    /**
     * Selects both the service method name and whether the queued task moves or copies, so one
     * instance serves only one of the two methods.
     */
    private boolean move;

    /**
     * Create a new MoveCopyHandler
     * 
     * @param move true if the operation is move otherwise copy
     */
    public MoveCopyHandler( boolean move )
    {
        this.move = move;
    }

    /**
     * Moves or copies drive entries into a target folder.
     * 
     * @param request The HTTP servlet request.
     * @param response The HTTP servlet response.
     * @param data the request from the client
     * @return the response for the client
     * @throws IOException if something went wrong
     */
    public SingleIDData moveOrCopy( HttpServletRequest request, HttpServletResponse response, MoveCopyEntriesRequest data )
        throws IOException
    {
        Drive drive = Drive.getInstance();
        String targetID = data.getTargetID();
        if( targetID == null || targetID.isEmpty() )
        {
            throw new ClientMessageException( DrivePlugin.MSG_CLIENT.getMsg( "drive.gui.error.targetMissing" ) );
        }
        if( "RootID".equals( targetID ) )
        { // "RootID" stands for the root folder, whose ID is the empty string
            targetID = "";
        }
        // A null result and an entry that no longer exists both give the same targetMissing error
        // as an empty ID.
        DriveEntry newParent = drive.resolve( targetID );
        if( newParent == null || !newParent.exists() )
        {
            throw new ClientMessageException( DrivePlugin.MSG_CLIENT.getMsg( "drive.gui.error.targetMissing" ) );
        }
        if( !newParent.hasFeature( DriveEntry.FOLDER ) )
        {
            throw new ClientMessageException(
                                              DrivePlugin.MSG_CLIENT.getMsg( "drive.gui.error.targetNotFolder", newParent.getName() ) );
        }
        final String sourceTaskID = data.getSourceTaskID();
        // A CANCEL event carrying the earlier task's ID goes out through PollingStateManager
        // before the new task is queued.
        if( sourceTaskID != null )
        {
            PollingStateManager.getInstance().sendToUser( null, DriveEventType.CANCEL, sourceTaskID );
        }
        // Return early when all entries should be skipped
        Map<String, RESOLUTION> conflictResolution = data.toAPIResolutionsMap();
        // Only IDs in data.getIds() are checked: with ids {a, b}, a=skip and b=overwrite, the loop
        // breaks at b and the task is queued; with both skip, null is returned and no task ID
        // reaches the client. An empty ID set with a non-empty map also returns null.
        if( conflictResolution != null && !conflictResolution.isEmpty() )
        {
            Set<String> ids = data.getIds();
            boolean allSkipped = true;
            for( String id : ids )
            {
                RESOLUTION resolution = conflictResolution.get( id );
                if( resolution == null || resolution != RESOLUTION.skip )
                {
                    allSkipped = false;
                    break;
                }
            }
            if( allSkipped )
            {
                return null;
            }
        }
        // The task is queued under the current user's account and the client's polling ID.
        String user = UserManager.getInstance().getCurrentUserAccountID();
        return new SingleIDData(
                                 TaskQueue.getInstance().enqueue( new MoveCopyTask( move, newParent, data ), user, data.getPollingID() ) );
    }

    @Override
    public String getMethodName()
    {
        return "drive." + ( move ? "move" : "copy" );
    }

    @Override
    public short getMethodType()
    {
        return 1;
    }

    @Override
    public Object invoke( HttpServletRequest request, HttpServletResponse response, Object data ) throws IOException
    {
        // The cast fails with a ClassCastException if the payload is not a MoveCopyEntriesRequest.
        return moveOrCopy( request, response, (MoveCopyEntriesRequest)data );
    }

    /**
     * Keeps state across TaskQueue calls: run uses progress inside the listener and pollingId in
     * the ConflictEvent, so setProgress and setPollingId must come before run. getDisplayName
     * reads the selectedEntries that run fills.
     */
    private static class MoveCopyTask implements TaskQueue.PollingTask
    {

        private MoveCopyEntriesRequest request;

        private DriveEntry targetFolder;

        private List<DriveEntry> selectedEntries;

        private ActionType actionType;

        private boolean move;

        /**
         * Volatile so that a write from cancel on another thread is seen by the listener while run
         * is in progress.
         */
        private volatile boolean cancelled;

        private TaskQueue.TaskProgress progress;

        private String pollingId;

        /**
         * Stays -1 until the drive reports through operateElements how many entries it will
         * handle, so getOperationCount returns -1 until then.
         */
        private int operationCount = -1;

        /**
         * Create a new task for move and the copy operation
         * 
         * @param move true if an move operation is done otherwise a copy operation
         * @param targetFolder the target folder where the entries should be moved or copied
         * @param data the message data from the client
         */
        public MoveCopyTask( boolean move, DriveEntry targetFolder, MoveCopyEntriesRequest data )
        {
            this.move = move;
            this.targetFolder = targetFolder;
            request = data;
            actionType = move ? ActionType.move : ActionType.copy;
        }

        @Override
        public void setPollingId( String id )
        {
            pollingId = id;
        }

        @Override
        public void setProgress( TaskQueue.TaskProgress progress )
        {
            this.progress = progress;
        }

        @Override
        public ConflictEvent run() throws Throwable
        {
            List<RESOLUTION> conflictResolution = request.toAPIResolutions();
            try
            {
                selectedEntries = new ArrayList<>();
                // Entries marked skip never reach the drive, while the full resolution list is
                // still passed along with them.
                Map<String, RESOLUTION> conflictResolultionMap = request.toAPIResolutionsMap();
                for( DriveEntry entry : request.getSelectedEntries( false, false ) )
                {
                    if( conflictResolultionMap.get( entry.getID() ) == RESOLUTION.skip )
                    {
                        continue; // Skip this entry
                    }
                    selectedEntries.add( entry );
                }
                Drive drive = Drive.getInstance();
                OperationProgressListener listener = new OperationProgressListener()
                {
                    @Override
                    public void operateElements( HashSet<String> entries )
                    {
                        // Set to the size of the set the drive reports, which may differ from the
                        // number of selected entries.
                        operationCount = entries.size();
                    }

                    @Override
                    public void startOperationFor( String entryID )
                    {
                        DriveEntry entry = drive.resolve( entryID );
                        // Progress shows the entry about to start before the cancel check, and the
                        // thrown CancellationException leaves run uncaught, since only conflict
                        // exceptions are handled here.
                        progress.setCurrentEntry( entry );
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
                if( move )
                {
                    // The fourth argument is true exactly when the client sent at least one
                    // resolution.
                    drive.move( selectedEntries, targetFolder, conflictResolution, !conflictResolution.isEmpty(), listener );
                }
                else
                {
                    drive.copy( selectedEntries, targetFolder, conflictResolution, !conflictResolution.isEmpty(), listener );
                }
            }
            catch( DriveOperationConflictException conflictException )
            {
                // The event carries the method name, the original request and the polling ID.
                ConflictEvent event = new ConflictEvent( "drive." + ( move ? "move" : "copy" ), request, pollingId );
                event.addConflicts( conflictException );
                // setNotExecuted marks the case where the drive reported that it carried out
                // nothing before the conflict.
                if( !conflictException.isOperationExecuted() )
                {
                    event.setNotExecuted();
                }
                return event;
            }
            return null;
        }

        @Override
        public String getDisplayName()
        {
            // With at least one entry the heading names the entries and the target folder; before
            // run or with everything skipped it names only the folder.
            if( selectedEntries != null && !selectedEntries.isEmpty() )
            {// at least one entry need a name
                return DrivePlugin.MSG.getMsg( "action." + actionType + ".heading",
                                               EntryNameUtils.formatNames( selectedEntries ), targetFolder.getName() );
            }
            else
            {// no entries at all
                return DrivePlugin.MSG.getMsg( "action." + actionType + ".heading.empty", targetFolder.getName() );
            }
        }

        @Override
        public String getLabel( DriveEntry entry, int success, int failed )
        {
            return entry != null ? DrivePlugin.MSG.getMsg( "action." + actionType + ".label", entry.getName() )
                            : DrivePlugin.MSG.getMsg( "action." + actionType + ".title" );
        }

        @Override
        public String getPassiveText( DriveEntry entry, int success, int failed )
        {
            // With zero successes and zero failures the text is empty rather than a zero count,
            // for example before any entry has finished.
            if( success + failed == 0 )
            {
                return "";
            }
            return EntryNameUtils.formatCounts( success, failed ) + " " + DrivePlugin.MSG.getMsg( "action." + actionType + ".passive" );
        }

        @Override
        public String getTitle()
        {
            return DrivePlugin.MSG.getMsg( "action." + actionType + ".title" );
        }

        @Override
        public int getOperationCount()
        {
            // Returns -1 until the listener's operateElements has run.
            return operationCount;
        }

        @Override
        public void cancel()
        {
            cancelled = true;
        }

        @Override
        public boolean isCancelled()
        {
            return cancelled;
        }

        private static enum ActionType
        {
            check, copy, move
        }

    }
}
