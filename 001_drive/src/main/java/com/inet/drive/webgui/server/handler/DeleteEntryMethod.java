/*
 * Handles the drive.deleteentry call by sending a RESOLVE_CLOSE event for any source task id, then
 * starting a DeleteEntryTask in the ProgressManager and returning the id of the started progress.
 * The task resolves the selected entries when it is built. If that throws a conflict exception, it
 * keeps the conflicts and stores no entries. getConflict does the actual deletion. It deletes each
 * entry not marked skip or skipAll, passes each selected entry it starts on to the attached
 * listener, and gathers every delete conflict into one ConflictEvent, or returns null when there
 * is nothing to report.
 */
package com.inet.drive.webgui.server.handler;

import static com.inet.drive.api.DriveOperationConflictException.RESOLUTION.skip;
import static com.inet.drive.api.DriveOperationConflictException.RESOLUTION.skipAll;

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
import com.inet.drive.webgui.server.state.SessionRegistry;
import com.inet.drive.webgui.server.utils.EntryLabels;
import com.inet.remote.gui.angular.ServiceMethod;
import com.inet.usersandgroups.api.user.UserManager;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;

public class DeleteEntryMethod extends ServiceMethod<MultipleEntriesRequest, SingleIDData>
{
    /**
     * Delete method.
     *
     * @param request the http request
     * @param response the http response
     * @param req request that contains the entries that should be deleted
     * @return the id of the started progress
     * @throws IOException a io error
     */
    public SingleIDData deleteEntries( HttpServletRequest request, HttpServletResponse response,
                                             MultipleEntriesRequest req )
            throws IOException
    {
        // When the request carries a source task id, a RESOLVE_CLOSE event with that id is sent
        // before the new progress is started.
        String conflictID = req.getSourceTaskID();
        if( conflictID != null )
        {
            SessionRegistry.getInstance().sendToUser(null, DriveEventSender.RESOLVE_CLOSE, conflictID);
        }
        // The progress runs under the current user's account id and the request's polling id, and
        // its id is wrapped for the client.
        return new SingleIDData( ProgressManager.getInstance().startProgress( new DeleteEntryTask( req ),
                                                                              UserManager.getInstance().getCurrentUserAccountID(),
                                                                              req.getPollingID() ) );
    }

    @Override
    public String getMethodName()
    {
        return "drive.deleteentry";
    }

    @Override
    public short getMethodType()
    {
        // Type 1 is shared with the other handlers here that return a data object; the handlers
        // that write straight to the response use type 2.
        return 1;
    }

    @Override
    public SingleIDData invoke( HttpServletRequest request, HttpServletResponse response, MultipleEntriesRequest input )
            throws IOException
    {
        return deleteEntries( request, response, input );
    }

    /**
     * Progress task that deletes entries with description and progress feedback during the deletion.
     * 
     */
    private static class DeleteEntryTask implements ProgressTask
    {
        /**
         * Stays null when resolving the selection threw a conflict exception; getDisplayName and
         * getConflict both check for that.
         */
        private List<DriveEntry> selectedEntries;

        /**
         * Set from the size of the last set passed to operateElements, so getTotal reports 0 until
         * a delete has reported the elements it works on.
         */
        private int operatedCount;

        /**
         * Volatile so that a cancel from another thread is seen by the loop in getConflict.
         */
        private volatile boolean cancelled;

        /**
         * Must be attached before getConflict runs, because startOperationFor calls it without a
         * null check.
         */
        private ProgressListener listener;

        private MultipleEntriesRequest request;

        /**
         * Set by setProgressId and handed to the ConflictEvent, so it must be set before
         * getConflict runs.
         */
        private String sessionID;

        @Nonnull
        private List<@Nonnull SingleEntryConflict> conflicts;

        /**
         * Create a new progress task that deletes the selected entries.
         * 
         * @param req holding selected entries and the selected resolution method
         */
        private DeleteEntryTask( MultipleEntriesRequest req )
        {
            this.request = req;
            try
            {
                selectedEntries = req.getSelectedEntries( false, false );
            }
            catch( DriveOperationConflictException e )
            {
                // Keeps the conflicts so that getConflict can report them without deleting
                // anything.
                conflicts = e.getConflicts();
            }
        }

        @Override
        public String getDisplayName()
        {
            // An unresolved or empty selection gets the plain heading, because there is no
            // selection to build a label from.
            if( selectedEntries == null || selectedEntries.isEmpty() )
            {
                return DrivePlugin.MSG.getMsg( "action.delete.heading.empty" );
            }
            return DrivePlugin.MSG.getMsg( "action.delete.heading", EntryLabels.getSelectionLabel( selectedEntries ) );
        }

        @Override
        public void setProgressId( String sessionID )
        {
            this.sessionID = sessionID;
        }

        @Override
        public String getTitle()
        {
            return DrivePlugin.MSG.getMsg( "action.delete.title" );
        }

        @Override
        public void attachListener( ProgressListener listener )
        {
            this.listener = listener;
        }

        @Override
        public String getLabel( DriveEntry entry, int i, int remainingNow )
        {
            if( entry != null )
            {
                return DrivePlugin.MSG.getMsg( "action.delete.label", EntryLabels.getEntryLabel( entry ) );
            }
            // Without an entry the label falls back to the task title.
            return DrivePlugin.MSG.getMsg( "action.delete.title" );
        }

        @Override
        public String getDescription( DriveEntry entry, int done, int remaining )
        {
            // With done 0 and remaining 0 no counter is shown; done 2 and remaining 3 gives the
            // counter text followed by the passive phrase.
            if( done + remaining == 0 )
            {
                return "";
            }
            return EntryLabels.buildCounterText( done, remaining ) + " " + DrivePlugin.MSG.getMsg( "action.delete.passive" );
        }

        @Override
        public int getTotal()
        {
            return operatedCount;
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

        /**
         * Start the deletion.
         * 
         * @return a event that informs the client about all entries that could not be deleted. Or null if all entries
         *         can be deleted without problems or the task was canceled.
         */
        @Override
        public ConflictEvent getConflict() throws Throwable
        {
            // One event collects the conflicts from the constructor and from every failed delete,
            // and carries the method name, the request and the progress id.
            ConflictEvent conflictEvent = new ConflictEvent( "drive.deleteentry", request, sessionID );
            if( conflicts != null )
            {
                conflictEvent.addConflicts( new DriveOperationConflictException( false, conflicts ) );
            }

            // With no resolved entries there is nothing to delete, so only the constructor's
            // conflicts, if any, are returned.
            if( selectedEntries == null )
            {
                return conflictEvent.hasConflicts() ? conflictEvent : null;
            }

            // map of resolution the user has selected
            Map<String, RESOLUTION> resolutions = request.toAPIResolutionsMap();

            // map of entry id to entry
            Map<String, DriveEntry> entryMap = new HashMap<>();
            // Keyed by entry id; if two selected entries share an id, only the later one stays in
            // the map.
            selectedEntries.forEach( entry -> entryMap.put( entry.getID(), entry ) );

            OperationProgressListener progressListener = new OperationProgressListener()
            {
                @Override
                public void collectElements( int numOfElement, long totalSize, @Nonnull String startElement )
                {
                    // nothing to calculate before delete
                }

                @Override
                public void operateElements( @Nonnull HashSet<String> operatingElements )
                {
                    // the count of entries that are operated during delete
                    operatedCount = operatingElements.size();
                }

                @Override
                public void startOperationFor( String entryID )
                {
                    DriveEntry entry = entryMap.get( entryID );
                    // Only ids found in entryMap, the selected entries, reach the listener; other
                    // element ids reported during a delete are ignored.
                    if( entry != null )
                    {
                        listener.onEntry( entry );
                    }
                }

                @Override
                public UploadListener getUploadListener()
                {
                    // no upload listener needed for delete
                    return null;
                }

            };

            for( DriveEntry entry : selectedEntries )
            {
                // Cancel is checked between entries, not during one delete; a cancelled run
                // returns null and drops any conflicts already collected.
                if( cancelled )
                {
                    return null;
                }
                // An entry whose id maps to skip or skipAll is left alone; an id with no
                // resolution, or any other resolution, is deleted.
                RESOLUTION resolution = resolutions.get( entry.getID() );
                if( resolution == skip || resolution == skipAll )
                {
                    continue;
                }

                try
                {
                    // A conflict on one entry does not stop the loop, so the remaining entries are
                    // still deleted.
                    entry.delete( progressListener );
                }
                catch( DriveOperationConflictException e )
                {
                    conflictEvent.addConflicts( e );
                    // One delete that reports it was not executed flags the whole event as not
                    // executed, even when other entries were deleted.
                    if( !e.isOperationExecuted() )
                    {
                        conflictEvent.setNotExecuted();
                    }
                }
            }

            return conflictEvent.hasConflicts() ? conflictEvent : null;
        }

    }
}
