/*
 * Takes a request to pack selected drive entries into a ZIP file in a target folder and runs the
 * work in the background. The service method checks the target and the file name, then registers a
 * ZipTask with ProgressManager and returns its id. The task's getConflict first settles any clash
 * with an existing file of that name by using the user's resolutions, then scans the selection.
 * The scan collects the ids of readable files and reports unreadable entries as conflicts. Only
 * when no conflicts remain does it create or reuse the ZIP entry, lock it if it supports locking,
 * and stream the selection into it. A null result means done or cancelled, and a returned
 * ConflictEvent carries this method's name, the request data and the polling id back to the
 * client.
 */
package com.inet.drive.webgui.server.actions.zip;

import com.inet.drive.DrivePlugin;
import com.inet.drive.api.DataEntry;
import com.inet.drive.api.Drive;
import com.inet.drive.api.DriveEntry;
import com.inet.drive.api.DriveOperationConflictException;
import com.inet.drive.api.DriveUtils;
import com.inet.drive.api.feature.Content;
import com.inet.drive.api.feature.Folder;
import com.inet.drive.api.feature.Lock;
import com.inet.drive.api.permission.PermissionChecker;
import com.inet.drive.webgui.pluginapi.ResolveRenameHandler;
import com.inet.drive.webgui.server.DriveHolder;
import com.inet.drive.webgui.server.data.SingleIDData;
import com.inet.drive.webgui.server.events.ConflictEvent;
import com.inet.drive.webgui.server.events.DriveEventSender;
import com.inet.drive.webgui.server.model.CachedDriveEntry;
import com.inet.drive.webgui.server.state.ProgressManager;
import com.inet.drive.webgui.server.state.SessionRegistry;
import com.inet.drive.webgui.server.utils.DriveEntryHelper;
import com.inet.drive.webgui.server.utils.EntryLabels;
import com.inet.http.ClientMessageException;
import com.inet.lib.util.IOFunctions;
import com.inet.remote.gui.angular.ServiceMethod;
import com.inet.thread.ServerLock;
import com.inet.usersandgroups.api.user.UserManager;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.attribute.FileTime;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipArchiveOutputStream;

public class ZipEntryAction extends ServiceMethod<ZipRequestData, SingleIDData>
{

    /**
     * Starts the creation of a ZIP file.
     * 
     * Checks that the target is a writable folder and that a file name was given.
     * <p>
     * If the user aborted the conflict dialogue, nothing is done. Otherwise the dialogue of the source task is
     * closed and a background task is started that scans the selection and writes the ZIP file.
     * 
     * @param request http request
     * @param response http response
     * @param zipRequestData the passed data
     * @return task id for updates / long running operations, null if aborted
     * @throws IOException if the service could not be called
     */
    public SingleIDData startZip( HttpServletRequest request, HttpServletResponse response,
                                  ZipRequestData zipRequestData ) throws IOException
    {
        Drive drive = DriveHolder.getDrive();

        // check parent must be a folder and writable
        DriveEntry targetEntry = drive.resolve( zipRequestData.getTargetID() );
        // A target id that no longer resolves is reported to the client as a message, not as a
        // conflict.
        if( targetEntry == null )
        {
            throw new ClientMessageException( DrivePlugin.MSG_CLIENT.getMsg( "drive.gui.error.targetMissing" ) );
        }
        // Only an entry with the folder feature can receive the new child entry.
        if( !targetEntry.hasFeature( DriveEntry.FOLDER ) )
        {
            throw new ClientMessageException( DrivePlugin.MSG.getMsg( "zip.error.parentnotfolder",
                                                                      targetEntry.getName() ) );
        }
        // The user needs EDITOR permission on the target folder, because the ZIP file is created
        // inside it.
        if( !drive.getPermissionChecker().hasPermission( targetEntry.getID(), false, "EDITOR" ) )
        {
            throw new ClientMessageException( DrivePlugin.MSG.getMsg( "zip.error.parentnotwritable",
                                                                      targetEntry.getName() ) );
        }

        // we need a name
        if( zipRequestData.getZipFileName() == null || zipRequestData.getZipFileName().isBlank() )
        {
            // isBlank also rejects a name made only of whitespace, such as "  ".
            throw new ClientMessageException( DrivePlugin.MSG_CLIENT.getMsg( "drive.gui.zip.error.noname" ) );
        }

        // abort if the user aborted
        if( zipRequestData.toAPIResolutionsMap() != null
            && zipRequestData.toAPIResolutionsMap().get( null ) != null )
        {
            // A resolution stored under the null key marks an aborted conflict dialogue, so no
            // task is started and the client gets no task id.
            return null;
        }

        // close the conflict dialogue of the previous task
        String taskId = zipRequestData.getSourceTaskID();
        if( taskId != null )
        {
            // A source task id is only present when this request answers an earlier task's
            // conflict dialogue, and that dialogue is closed before the new task starts.
            SessionRegistry.getInstance().sendToUser( null, DriveEventSender.RESOLVE_CLOSE, taskId );
        }

        // start task
        ZipTask zipTask = new ZipTask( targetEntry, zipRequestData, drive );
        // The task is registered for the current user account with the client's polling id, and
        // the returned id is wrapped so the client can follow the progress.
        String id = ProgressManager.getInstance().startProgress( zipTask,
                                                                 UserManager.getInstance().getCurrentUserAccountID(),
                                                                 zipRequestData.getPollingID() );
        return new SingleIDData( id );
    }

    @Override
    public String getMethodName()
    {
        return "drive.zipentry";
    }

    @Override
    public short getMethodType()
    {
        return 1;
    }

    @Override
    public SingleIDData invoke( HttpServletRequest req, HttpServletResponse resp, ZipRequestData data ) throws IOException
    {
        // The service entry point delegates directly to startZip.
        return startZip( req, resp, data );
    }

    /**
     * Task to be run in background
     */
    private static class ZipTask implements ProgressManager.ProgressTask
    {

        /**
         * The folder that receives the ZIP file, and the parent in which getConflict looks up or
         * creates it.
         */
        private DriveEntry targetEntry;

        /**
         * Supplies the file name, the selection and the conflict resolutions, and is passed back
         * into every ConflictEvent.
         */
        private ZipRequestData requestData;

        /**
         * Volatile so that a cancel() made while the archive is being written is seen by the
         * writeEntries loop, which checks it before each entry.
         */
        private volatile boolean cancelled;

        private Drive drive;

        /**
         * getConflict and writeEntries call this listener without a null check, so attachListener
         * must run before getConflict.
         */
        private ProgressManager.ProgressListener progress;

        /** to keep track of the entries that really get inserted */
        private int fileCount = 0;

        /** to keep track of the entry that we created */
        private DriveEntry zipEntry;

        /**
         * Stored by setProgressId and handed to each ConflictEvent so that the client can match
         * the conflict to its polling.
         */
        private String pollingId;

        /**
         * New instance
         *
         * @param targetEntry the folder in which the ZIP file is created
         * @param requestData the request data to gather the folders that should be zipped.
         * @param drive the drive
         */
        public ZipTask( DriveEntry targetEntry, ZipRequestData requestData, Drive drive )
        {
            this.targetEntry = targetEntry;
            this.requestData = requestData;
            this.drive = drive;
        }

        @Override
        public void setProgressId( String pollingId )
        {
            this.pollingId = pollingId;
        }

        @Override
        public void attachListener( ProgressManager.ProgressListener progress )
        {
            this.progress = progress;
        }

        @Override
        public String getTitle()
        {
            return DrivePlugin.MSG.getMsg( "action.zip.title" );
        }

        @Override
        public String getDisplayName()
        {
            // The heading combines the requested ZIP file name with the label of the target
            // folder.
            return DrivePlugin.MSG.getMsg( "action.zip.heading", requestData.getZipFileName(),
                                           EntryLabels.getEntryLabel( targetEntry ) );
        }

        @Override
        public String getLabel( DriveEntry entry, int entries, int folders )
        {
            if( entry != null )
            {
                // With a current entry the label names it, and without one the generic title is
                // shown.
                return DrivePlugin.MSG.getMsg( "action.zip.label", EntryLabels.getEntryLabel( entry ) );
            }
            else
            {
                return DrivePlugin.MSG.getMsg( "action.zip.title" );
            }
        }

        @Override
        public String getDescription( DriveEntry entry, int entries, int folders )
        {
            // Text appears only once something has been counted, for example 3 entries and 1
            // folder give the counter text followed by the passive zip wording; at zero the
            // description is empty.
            if( entries + folders > 0 )
            {
                return EntryLabels.buildCounterText( entries, folders ) + " "
                       + DrivePlugin.MSG.getMsg( "action.zip.passive" );
            }
            return "";
        }

        @Override
        public int getTotal()
        {
            // Stays at zero until the scan in getConflict has run, after which it holds the number
            // of files that will be written.
            return fileCount;
        }

        @Override
        public void cancel()
        {
            // Only sets the flag: writing stops at the next entry that is checked, and getConflict
            // also calls this when the user skipped the existing ZIP file.
            cancelled = true;
        }

        @Override
        public boolean isCanceled()
        {
            return cancelled;
        }

        /**
         * Collects the IDs of all readable files below the given entries and reports unreadable entries as conflicts.
         */
        private void checkEntries( List<DriveEntry> entries,
                                   Map<String, DriveOperationConflictException.RESOLUTION> apiResolutions,
                                   ConflictEvent conflictEvent,
                                   PermissionChecker permissionChecker, Set<String> myOwnEntries )
        {
            for( DriveEntry driveEntry : entries )
            {
                String entryId = driveEntry.getID();
                // Resolutions are looked up by entry id, so a resolution applies to exactly the
                // entry it was given for.
                DriveOperationConflictException.RESOLUTION resolution = apiResolutions.get( entryId );
                // A skipped entry is neither reported nor descended into, so a skipped folder
                // drops its whole subtree.
                if( resolution == DriveOperationConflictException.RESOLUTION.skip )
                {
                    // skip entry
                    continue;
                }

                // check can be read
                if( !driveEntry.exists() || !permissionChecker.hasPermission( entryId, false, "VIEWER" ) )
                {
                    // A missing or unviewable entry becomes a cannot-read conflict and is not
                    // descended into, which keeps its children out of the ID set.
                    conflictEvent.addCannotReadConflict( new CachedDriveEntry( driveEntry, false ) );
                }
                else
                {
                    // Children of a readable folder are checked with the same rules, so the ID set
                    // ends up holding readable files at any depth.
                    if( driveEntry.hasFeature( Folder.class ) )
                    {
                        Folder folder = driveEntry.getFeature( Folder.class );
                        checkEntries( folder.getChildren(), apiResolutions, conflictEvent, permissionChecker,
                                      myOwnEntries );
                    }
                    if( driveEntry.hasFeature( Content.class ) )
                    {
                        // Only files are collected; folders are written when their parent is
                        // reached, unless they are skipped or unreadable.
                        myOwnEntries.add( driveEntry.getID() );
                    }
                }
            }
        }

        /**
         * Writes the given entries recursively into the ZIP stream.
         */
        private void writeEntries( List<DriveEntry> entries, String path,
                                   ZipArchiveOutputStream zipArchiveOutputStream, Set<String> myOwnEntries )
            throws IOException
        {
            // The counter is new for each call, so duplicate names are numbered only within one
            // folder level of the archive.
            Map<String, Integer> dupNameCounter = new HashMap<>();
            for( DriveEntry driveEntry : entries )
            {
                // Returning here also ends the parent call at its next loop check, so a cancel
                // leaves a partial archive that writeArchive still closes and reports as finished
                // with null.
                if( cancelled )
                {
                    // stop here
                    return;
                }
                String entryId = driveEntry.getID();

                // don't include zip file itself
                if( entryId.equals( zipEntry.getID() ) )
                {
                    continue;
                }

                String name = driveEntry.getName();
                // Every entry is counted before the checks below, so files that end up not written
                // still use up a number for later duplicates.
                Integer count = countName( dupNameCounter, name );
                if( count > 1 )
                {
                    // in case of duplicate names we give them an increasing number
                    int pos = name.lastIndexOf( "." );
                    String append = " (" + count + ")";
                    // Without a dot, or with a dot at the end, the number is appended: "readme"
                    // becomes "readme (2)". Otherwise it goes before the extension: the second
                    // "a.txt" becomes "a (2).txt".
                    if( pos < 0 || pos >= (name.length() - 1) )
                    {
                        name = name + append;
                    }
                    else
                    {
                        name = name.substring( 0, pos ) + append + name.substring( pos );
                    }
                    // The generated name is registered as well, so a later entry really named "a
                    // (2).txt" is counted as 2 and becomes "a (2) (2).txt" instead of clashing.
                    countName( dupNameCounter, name );
                }

                // add file? Only if we found it previously
                if( driveEntry.hasFeature( Content.class ) )
                {
                    // Only ids found readable during the scan are written, so files that were
                    // skipped or unreadable, or that appeared after the scan, are left out.
                    if( !myOwnEntries.contains( entryId ) )
                    {
                        // this currently was not added, skip this now
                        continue;
                    }

                    Content content = driveEntry.getFeature( Content.class );
                    // The local ZipArchiveEntry hides the zipEntry field, and its name is the
                    // folder path built from "/"-terminated parts plus the possibly renumbered
                    // name.
                    ZipArchiveEntry zipEntry = new ZipArchiveEntry( path + name );
                    zipEntry.setLastModifiedTime( FileTime.fromMillis( driveEntry.getLastModified() ) );
                    // The size comes from the drive content before any data is copied.
                    zipEntry.setSize( content.getSize() );
                    zipArchiveOutputStream.putArchiveEntry( zipEntry );

                    // The input stream is closed after the copy and before the archive entry is
                    // closed.
                    try (InputStream in = content.getInputStream())
                    {
                        IOFunctions.copyData( in, zipArchiveOutputStream );
                    }
                    zipArchiveOutputStream.closeArchiveEntry();

                    // Progress is reported once per written file, matching the count that getTotal
                    // reports.
                    progress.onEntry( driveEntry );
                }
                if( driveEntry.hasFeature( Folder.class ) )
                {
                    // Folders are not in the collected ID set, so the skip resolution and the
                    // VIEWER permission are checked again here before a folder is written.
                    if( requestData.toAPIResolutionsMap().get( entryId ) == DriveOperationConflictException.RESOLUTION.skip
                        || !drive.getPermissionChecker().hasPermission( entryId, false, "VIEWER" ) )
                    {
                        continue;
                    }
                    Folder folder = driveEntry.getFeature( Folder.class );

                    // The directory entry ends in "/" and is written with no data before its
                    // children, so an empty folder still appears in the archive.
                    String newPath = path + name + "/";
                    ZipArchiveEntry zipEntry = new ZipArchiveEntry( newPath );
                    zipEntry.setLastModifiedTime( FileTime.fromMillis( driveEntry.getLastModified() ) );
                    zipArchiveOutputStream.putArchiveEntry( zipEntry );
                    zipArchiveOutputStream.closeArchiveEntry();

                    // this is a folder: include its contents
                    List<DriveEntry> children = folder.getChildren();
                    // The recursion gets its own name counter and the extended path.
                    writeEntries( children, newPath, zipArchiveOutputStream, myOwnEntries );
                }
            }
        }

        /**
         * Returns how often the name has now been seen in this folder: 1 the first time, then 2, 3
         * and so on, storing the new count.
         */
        private Integer countName( Map<String, Integer> knownNames, String name )
        {
            Integer count = knownNames.get( name );
            if( count == null )
            {
                count = 1;
            }
            else
            {
                count = count + 1;
            }
            knownNames.put( name, count );
            return count;
        }

        @Override
        public ConflictEvent getConflict() throws Throwable
        {
            // check for the targetZipEntry for conflicts
            Map<String, DriveOperationConflictException.RESOLUTION> apiResolutions = requestData.toAPIResolutionsMap();
            // The ZIP file is looked up and created in the target folder, which startZip has
            // confirmed has the folder feature.
            Folder rootfolder = targetEntry.getFeature( Folder.class );
            String zipName = requestData.getZipFileName();
            zipEntry = DriveEntryHelper.findChildByName( rootfolder, zipName );

            // the ZIP file already exists: apply the user's resolution
            if( zipEntry != null && zipEntry.exists() )
            {
                // The clash is decided by the resolution stored under the existing file's id.
                DriveOperationConflictException.RESOLUTION resolution = apiResolutions.get( zipEntry.getID() );
                if( resolution == DriveOperationConflictException.RESOLUTION.skip )
                {
                    // user even aborted
                    cancel();
                    // Returning null with the cancelled flag set ends the task without a conflict
                    // and without writing.
                    return null;
                }
                else if( resolution == DriveOperationConflictException.RESOLUTION.rename )
                {
                    // A new free name is chosen in the target folder, and clearing zipEntry makes
                    // the code further down create a new entry under that name.
                    zipName = ResolveRenameHandler.getRenameName( zipName, targetEntry );
                    zipEntry = null; // new entry then
                }
                else if( resolution != DriveOperationConflictException.RESOLUTION.overwrite )
                {
                    // no resolution, return a conflict then:
                    ConflictEvent conflictEvent = new ConflictEvent( "drive.zipentry", requestData, pollingId );
                    // The proposed file is described by its name, a size of -1 and the current
                    // time.
                    conflictEvent.addOverwriteConflict( new CachedDriveEntry( zipEntry, false ),
                                                        new CachedDriveEntry( zipName, -1L,
                                                                              new Date().getTime(), false ) );
                    return conflictEvent;
                }
            }
            // A fresh event collects the conflicts found while gathering and scanning the
            // selection.
            ConflictEvent conflictEvent = new ConflictEvent( "drive.zipentry", requestData, pollingId );

            // gather all entries that need to be packaged in the zip
            List<DriveEntry> entries;
            try
            {
                // Conflicts raised while resolving the selection are returned at once, before any
                // scan or any file creation.
                entries = requestData.getSelectedEntries( false, false );
            }
            catch( DriveOperationConflictException e )
            {
                conflictEvent.addConflicts( e );
                return conflictEvent;
            }

            Set<String> myOwnEntries = new HashSet<>();

            // The scanning message is shown before the selection is walked.
            progress.onProgress( DrivePlugin.MSG.getMsg( "action.zip.scanning" ), "", true );

            PermissionChecker permissionChecker = drive.getPermissionChecker();

            // only add valid entries
            checkEntries( entries, apiResolutions, conflictEvent, permissionChecker, myOwnEntries );
            // The total is set before the conflict check, so it is also known when conflicts are
            // returned.
            fileCount = myOwnEntries.size();
            if( conflictEvent.hasConflicts() )
            {
                // if we still have conflicts (missing read features, etc.) return the conflict event
                return conflictEvent;
            }
            // The entry is created only after a conflict-free scan, so a scan that finds conflicts
            // never leaves a new empty ZIP file behind.
            if( zipEntry == null || !zipEntry.exists() )
            {
                try
                {
                    // this creates the entry with empty content
                    zipEntry = rootfolder.createChild( new DataEntry( zipName, new byte[0] ) );
                }
                catch( DriveOperationConflictException e )
                {
                    // A conflict while creating the file is reported together with the intended
                    // name, size -1 and the current time.
                    conflictEvent.addConflicts( e, zipName, -1L, new Date().getTime(), false );
                    return conflictEvent;
                }
            }

            try
            {
                // The ZIP operation type is set around the write and reset to null in the finally
                // block, even when writing throws.
                DriveUtils.startOperation( DriveUtils.OperationType.ZIP );
                return lockAndWrite( conflictEvent, entries, myOwnEntries );
            }
            finally
            {
                DriveUtils.startOperation( null );
            }
        }

        private ConflictEvent lockAndWrite( ConflictEvent conflictEvent, List<DriveEntry> entries,
                                            Set<String> myOwnEntries )
            throws Throwable
        {
            // An entry without a lock feature is written without locking.
            Lock lock = zipEntry.getFeature( DriveEntry.LOCK );
            if( lock != null )
            {
                // and we obtain the lock for the ZIP
                try (ServerLock l = lock.tryLock( 200 ))
                {
                    // A lock that cannot be obtained is reported as a locked conflict with an
                    // empty entry name, and nothing is written.
                    if( l == null )
                    {
                        // entry locked!
                        DriveOperationConflictException exception = DriveOperationConflictException
                            .createSingleConflictException( false, new DriveOperationConflictException.SingleEntryConflict(
                                                                                            "",
                                                                                            DriveOperationConflictException.CONFLICT.locked ) );
                        conflictEvent.addConflicts( exception );
                        return conflictEvent;
                    }
                    // The archive is written while the lock is held, and try-with-resources
                    // releases the lock after writing.
                    return writeArchive( conflictEvent, entries, myOwnEntries );
                }
            }
            return writeArchive( conflictEvent, entries, myOwnEntries );
        }

        private ConflictEvent writeArchive( ConflictEvent conflictEvent, List<DriveEntry> entries,
                                            Set<String> myOwnEntries )
            throws DriveOperationConflictException, IOException
        {
            // and get the output stream for the file.
            Content content = zipEntry.getFeature( Content.class );
            // Try-with-resources closes the archive stream, which completes the ZIP data in the
            // entry's output stream.
            try (ZipArchiveOutputStream zipArchiveOutputStream = new ZipArchiveOutputStream( content.getOutputStream() ))
            {
                writeEntries( entries, "", zipArchiveOutputStream, myOwnEntries );
                // Null tells the progress manager that there is no conflict and the archive is
                // complete.
                return null;
            }
            catch( DriveOperationConflictException e )
            {
                // A drive conflict raised while writing is returned as a conflict, and the partly
                // written entry is kept.
                conflictEvent.addConflicts( e );
                return conflictEvent;
            }
            catch( IOException e )
            {
                // delete zip entry if an IO Exception happend
                zipEntry.delete( null );
                // rethrow
                throw e;
            }
        }

    }

}
