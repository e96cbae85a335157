package com.inet.drive.webgui.server.actions.zip;

import com.inet.drive.DrivePlugin;
import com.inet.drive.api.DataEntry;
import com.inet.drive.api.Drive;
import com.inet.drive.api.DriveEntry;
import com.inet.drive.api.DriveOperationConflictException;
import com.inet.drive.api.DriveOperationConflictException.RESOLUTION;
import com.inet.drive.api.feature.Content;
import com.inet.drive.api.feature.Folder;
import com.inet.drive.webgui.pluginapi.ResolveRenameHandler;
import com.inet.drive.webgui.server.DriveHolder;
import com.inet.drive.webgui.server.data.SingleIDData;
import com.inet.drive.webgui.server.events.ConflictEvent;
import com.inet.drive.webgui.server.events.DriveEventSender;
import com.inet.drive.webgui.server.model.CachedDriveEntry;
import com.inet.drive.webgui.server.state.ProgressManager;
import com.inet.drive.webgui.server.state.ProgressManager.ProgressListener;
import com.inet.drive.webgui.server.state.ProgressManager.ProgressTask;
import com.inet.drive.webgui.server.state.SessionRegistry;
import com.inet.drive.webgui.server.utils.DriveEntryHelper;
import com.inet.drive.webgui.server.utils.EntryLabels;
import com.inet.http.ClientMessageException;
import com.inet.lib.io.FastBufferedInputStream;
import com.inet.lib.util.IOFunctions;
import com.inet.remote.gui.angular.ServiceMethod;
import com.inet.usersandgroups.api.user.UserAccountScope;
import com.inet.usersandgroups.api.user.UserManager;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nonnull;

import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipArchiveInputStream;

/**
 * Unzip actions that unzips a given zip file into the target folder of the request.
 */
public class UnzipAction extends ServiceMethod<UnzipRequestData, SingleIDData>
{

  /**
   * Start unzipping the zip file as a progress task. A polling ID is then used to manage the state information
   * during the unzip.
   * 
   * @param request the ServletRequest
   * @param response the ServletResponse
   * @param requestData the request with the ID and the parent ID
   * @return the resulting unzip task ID
   * @throws IOException if the unzip failed
   */
  public SingleIDData startUnzip( @Nonnull HttpServletRequest request, @Nonnull HttpServletResponse response,
                                                 UnzipRequestData requestData ) throws IOException
  {
    Drive drive = DriveHolder.getDrive();
    DriveEntry parentEntry = drive.resolve( requestData.getTargetID() );
    // The target is checked here so that a missing target or a non-folder is reported to the
    // client at once, not later inside the progress task.
    if( parentEntry == null )
    {
      throw new ClientMessageException( DrivePlugin.MSG_CLIENT.getMsg( "drive.gui.error.targetMissing" ) );
    }
    if( !parentEntry.hasFeature( DriveEntry.FOLDER ) )
    {
      throw new ClientMessageException(
                                        DrivePlugin.MSG.getMsg( "zip.error.parentnotfolder", parentEntry.getName() ) );
    }
    DriveEntry zipEntry = drive.resolve( requestData.getId() );
    // The zip must have content because the task reads its stream twice, once to scan for
    // conflicts and once to extract.
    if( zipEntry == null || !zipEntry.hasFeature( DriveEntry.CONTENT ) )
    {
      throw new ClientMessageException( DrivePlugin.MSG.getMsg( "zip.error.nocontent",
                                                                zipEntry != null ? zipEntry.getName()
                                                                                 : requestData.getId() ) );
    }

    String conflictTaskID = requestData.getSourceTaskID();
    // When this request answers an earlier conflict prompt, the resolve dialog of that earlier
    // task is closed first.
    if( conflictTaskID != null )
    {
      SessionRegistry.getInstance().sendToUser( null, DriveEventSender.RESOLVE_CLOSE, conflictTaskID );
    }
    // The work runs as a progress task, and the returned ID lets the client follow its state.
    String taskID = ProgressManager.getInstance().startProgress( new UnzipTask( parentEntry, zipEntry, requestData,
                                                                                                        drive ),
                                                                 UserManager.getInstance().getCurrentUserAccountID(),
                                                                 requestData.getPollingID() );
    return new SingleIDData( taskID );
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public String getMethodName()
  {
    return "drive.unzipentry";
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public short getMethodType()
  {
    return 1;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public SingleIDData invoke( @Nonnull HttpServletRequest request, @Nonnull HttpServletResponse response,
                                                 UnzipRequestData requestData ) throws IOException
  {
    return startUnzip( request, response, requestData );
  }

  /**
   * A task that unzips a zip file into the target entry
   */
  private static class UnzipTask implements ProgressTask
  {

    @Nonnull
    private DriveEntry parentEntry;

    @Nonnull
    private DriveEntry zipEntry;

    @Nonnull
    private UnzipRequestData requestData;

    /**
     * Only the extraction loop checks this flag, between zip entries; the conflict scan ignores
     * it, and entries created before cancellation are kept.
     */
    private volatile boolean cancelled;

    @Nonnull
    private Drive drive;

    private ProgressListener progress;

    /**
     * Set through setProgressId and put into every ConflictEvent, so that an answer to a conflict
     * can refer back to this task.
     */
    private String taskID;

    /**
     * Create a new task
     *
     * @param parentEntry where to unzip
     * @param zipEntry the zip file to unzip
     * @param requestData the user request
     * @param drive the drive
     */
    public UnzipTask( @Nonnull DriveEntry parentEntry, @Nonnull DriveEntry zipEntry,
                      @Nonnull UnzipRequestData requestData, @Nonnull Drive drive )
    {
      this.parentEntry = parentEntry;
      this.zipEntry = zipEntry;
      this.requestData = requestData;
      this.drive = drive;
    }

    @Override
    public void attachListener( ProgressListener progress )
    {
      this.progress = progress;
    }

    @Override
    public String getTitle()
    {
      return DrivePlugin.MSG.getMsg( "action.unzip.title" );
    }

    @Override
    public String getDisplayName()
    {
      String name = requestData.getNewParentName();
      // A blank or missing new folder name falls back to the label of the target folder.
      if( name == null || name.isBlank() )
      {
        name = EntryLabels.getEntryLabel( parentEntry );
      }
      return DrivePlugin.MSG.getMsg( "action.unzip.heading", zipEntry.getName(), name );
    }

    @Override
    public @Nonnull String getLabel( DriveEntry context, int items, int itemsSkipped )
    {
      if( context != null )
      {
        return DrivePlugin.MSG.getMsg( "action.unzip.label", EntryLabels.getEntryLabel( context ) );
      }
      return DrivePlugin.MSG.getMsg( "action.unzip.title" );
    }

    @Override
    public String getDescription( DriveEntry context, int items, int itemsSkipped )
    {
      // The description stays empty until at least one entry was processed or skipped.
      if( items + itemsSkipped > 0 )
      {
        return EntryLabels.buildCounterText( items, itemsSkipped ) + " "
               + DrivePlugin.MSG.getMsg( "action.unzip.passive" );
      }
      return "";
    }

    @Override
    public int getTotal()
    {
      // The archive is only read as a stream, so the number of entries is not known before
      // extraction.
      return -1;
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

    @Override
    public ConflictEvent getConflict() throws Throwable
    {
      // Returns null when the unzip finished or was skipped as a whole. A non-null event means the
      // user must resolve conflicts and send the request again with resolutions. The zip is read
      // once to collect conflicts and a second time to extract.
      Map<String, RESOLUTION> resolutions = requestData.toAPIResolutionsMap();
      Folder parentFolder = parentEntry.getFeature( Folder.class );
      if( parentFolder == null )
      {
        throw new IllegalStateException(
                                         "Entry '" + parentEntry.getDislayName() + "' must be a folder to unzip to" );
      }

      List<DriveEntry> createdEntries = new ArrayList<>();
      // When false, only the newly created parent folder is in the rollback list, and the
      // extracted entries are not added to it.
      boolean cleanup = true;
      // check if a new parent folder shall be created
      String name = requestData.getNewParentName();
      DriveEntry targetEntry = parentEntry;
      // The conflict scan is only needed when content goes into a folder that already existed; a
      // freshly created folder has nothing to collide with.
      boolean reworkZip = true;
      if( name != null && !name.isBlank() )
      {
        // This local variable hides the field: it is the existing child that has the requested new
        // folder name.
        DriveEntry parentEntry = DriveEntryHelper.findChildByName( parentFolder, name );
        if( parentEntry != null )
        {
          // A file already holds the folder name. Overwrite deletes it, skip cancels the whole
          // unzip, and with no resolution the user is asked.
          if( !parentEntry.hasFeature( Folder.class ) )
          {
            RESOLUTION resolution = resolutions.get( parentEntry.getID() );
            if( resolution == RESOLUTION.overwrite )
            {
              try
              {
                // After the delete, targetEntry still equals the field, so the folder is created
                // below.
                parentEntry.delete( null );
              }
              catch( DriveOperationConflictException ex )
              {
                ConflictEvent conflictEvent = new ConflictEvent( "drive.unzipentry", requestData, taskID );
                conflictEvent.addConflicts( ex );
                return conflictEvent;
              }
            }
            else if( resolution == RESOLUTION.skip )
            {
              // we can skip the whole unzip
              return null;
            }
            else
            {
              ConflictEvent conflictEvent = new ConflictEvent( "drive.unzipentry", requestData, taskID );
              // The proposed folder is described with size 0 and the current time.
              conflictEvent.addOverwriteConflict( new CachedDriveEntry( parentEntry, false ),
                                                  new CachedDriveEntry( name, 0, new Date().getTime(), true ) );
              return conflictEvent;
            }
          }
          else
          {
            targetEntry = parentEntry;
          }
        }
        // This is an identity check: it is true when no folder with this name exists or a file
        // with the name was just deleted. An existing folder is reused, and the conflict scan
        // still runs on it.
        if( targetEntry == this.parentEntry )
        {
          try
          {
            targetEntry = parentFolder.createChild( name );
          }
          catch( DriveOperationConflictException ex )
          {
            ConflictEvent conflictEvent = new ConflictEvent( "drive.unzipentry", requestData, taskID );
            conflictEvent.addConflicts( ex, name, -1, new Date().getTime(), true );
            return conflictEvent;
          }
          createdEntries.add( targetEntry );
          reworkZip = false;
          cleanup = false;
        }
      }
      if( reworkZip )
      {
        // collect all conflicts or return if all conflicts are resolved
        Map<String, ConflictEvent> conflicts = new HashMap<>();
        // Entry names from the zip are appended directly to this path to resolve them.
        String path = targetEntry.getPath();
        // The empty key collects conflicts of files at the top level of the zip, outside any
        // directory.
        conflicts.put( "", new ConflictEvent( "drive.unzipentry", requestData, taskID ) );
        Set<String> skippedEntries = new HashSet<>();
        // The last constructor argument allows stored entries with a data descriptor, and unicode
        // extra fields are not used.
        try (ZipArchiveInputStream zis = new ZipArchiveInputStream( zipEntry.getFeature( Content.class )
                                                                            .getInputStream(),
                                                                    null, false, true ))
        {
          ZipArchiveEntry zipEntry = null;
          while( ( zipEntry = zis.getNextEntry() ) != null )
          {
            if( zipEntry.isDirectory() )
            {
              continue;
            }
            String entryName = zipEntry.getName();
            // A leading slash is removed so that the name resolves relative to the target path.
            if( entryName.startsWith( "/" ) )
            {
              entryName = entryName.substring( 1 );
            }
            // check if conflicts always continue because the resolution is set for that
            ConflictEvent conflictEvent = null;
            // the name of the top level entry, might be null
            String topEntry = null;
            int sepIndex = entryName.indexOf( '/' );
            // Entries inside a directory are grouped by their top-level name, so one decision can
            // cover the whole subtree.
            if( sepIndex > 0 )
            {
              topEntry = entryName.substring( 0, sepIndex );
              if( skippedEntries.contains( topEntry ) )
              {
                // The entry's data is consumed before the loop moves on to the next entry.
                IOFunctions.readBytes( zis );
                continue;
              }
              if( !conflicts.containsKey( topEntry ) )
              {
                DriveEntry conflictEntry = drive.resolve( path + topEntry );
                if( conflictEntry != null && conflictEntry.exists() )
                {
                  // Any resolution for an existing top-level entry skips its whole subtree in this
                  // scan; the resolution is applied during extraction.
                  if( resolutions.get( conflictEntry.getID() ) != null )
                  {
                    skippedEntries.add( topEntry );
                    IOFunctions.readBytes( zis );
                    continue;
                  }
                  conflictEvent = new ConflictEvent( "drive.unzipentry", requestData, taskID );
                  conflicts.put( topEntry, conflictEvent );
                  // no additional add test
                  if( !conflictEntry.hasFeature( Folder.class ) )
                  {
                    conflictEvent.addTypeConflict( new CachedDriveEntry( conflictEntry, false ) );
                    skippedEntries.add( topEntry );
                  }
                }
                else
                {
                  // to avoid additional add test for unused rootEntry
                  conflicts.put( topEntry, null );
                }
              }
              // A null value means the top-level entry does not exist yet, so nothing below it can
              // collide and the check below skips it.
              conflictEvent = conflicts.get( topEntry );
            }
            else
            {
              conflictEvent = conflicts.get( "" );
            }
            if( conflictEvent == null )
            {
              continue;
            }
            DriveEntry entry = drive.resolve( path + entryName );
            boolean existed = true;
            // An entry the user cannot see is resolved with privileges. existed=false records that
            // the user could not see it.
            if( entry == null )
            {
              // it might be that the user cannot see the file yet because it is in a directory which will be created
              // later within the unzip process
              try (UserAccountScope tempPriv = UserAccountScope.createPrivileged())
              {
                entry = drive.resolve( path + entryName );
                existed = false;
              }
            }
            if( entry != null && entry.exists() )
            {
              RESOLUTION resolution = resolutions.get( entry.getID() );
              if( resolution == null )
              {
                // check write protection and add for overwrite if possible
                IOFunctions.readBytes( zis );
                // Without EDITOR permission the file cannot be overwritten. Top-level files are
                // listed directly. For nested files, the whole group is replaced by one overwrite
                // prompt for the top-level entry, and its subtree is skipped.
                if( !drive.getPermissionChecker().hasPermission( entry.getID(), false, "EDITOR" ) )
                {
                  // no overwrite or a write protected folder in the path
                  if( topEntry == null )
                  {
                    // root entries are added directly in the conflict list
                    conflictEvent.addWriteProtectionConflict( new CachedDriveEntry( entry, false ), existed );
                  }
                  else
                  {
                    // all child entries are handles like a overwrite give the user one prompt with the top element
                    // that might be a directory
                    skippedEntries.add( topEntry );
                    conflictEvent = new ConflictEvent( "drive.unzipentry", requestData, taskID );
                    conflictEvent.addOverwriteConflict( new CachedDriveEntry( drive.resolve( path + topEntry ), false ),
                                                        -1, zipEntry.getTime() );
                    // This replaces the event for the group, so conflicts collected earlier for
                    // the same top-level entry are dropped.
                    conflicts.put( topEntry, conflictEvent );
                  }
                }
                else
                {
                  // An editable existing file is offered for overwrite and described with the size
                  // and modification time of the zip entry.
                  CachedDriveEntry conflictDrive = new CachedDriveEntry( entry.getName(), zipEntry.getSize(),
                                                                         zipEntry.getLastModifiedTime().toMillis(),
                                                                         false );
                  conflictEvent.addOverwriteConflict( new CachedDriveEntry( entry, false ), conflictDrive );
                }
              }
            }
          }
        }
        // All groups are merged into one event; null values mark groups that have nothing to
        // resolve.
        ConflictEvent conflictEvent = new ConflictEvent( "drive.unzipentry", requestData, taskID );
        // add all conflicts to the event
        for( ConflictEvent c : conflicts.values() )
        {
          if( c != null )
          {
            conflictEvent.addConflicts( c );
          }
        }
        if( conflictEvent.hasConflicts() )
        {
          return conflictEvent;
        }
      }
      // no conflicts so unzip it, for single conflicts we might need to create new entries where the name is extended
      // to prevent a override
      ConflictEvent conflictEvent = new ConflictEvent( "drive.unzipentry", requestData, taskID );
      // Extraction is only reached when the scan found no conflicts or did not run.
      Folder folder = targetEntry.getFeature( Folder.class );
      // maps orig to new DriveEntry where the name is different to something free while creating
      Map<DriveEntry, DriveEntry> fixedEntries = new HashMap<>();
      try (ZipArchiveInputStream zis = new ZipArchiveInputStream( zipEntry.getFeature( Content.class )
                                                                          .getInputStream(),
                                                                  null, false, true ))
      {
        ZipArchiveEntry zipEntry = null;
        while( ( zipEntry = zis.getNextEntry() ) != null && !cancelled )
        {
          String[] parts = ( zipEntry.getName().startsWith( "/" ) ? zipEntry.getName().substring( 1 ) : zipEntry.getName() ).split( "/" );
          Folder currentFolder = folder;
          DriveEntry currentEntry = targetEntry;
          // create directory structure if it does not exist
          for( int i = 0; i < parts.length; i++ )
          {
            String childName = parts[i];
            DriveEntry entry = DriveEntryHelper.findChildByName( currentFolder, childName );
            RESOLUTION resolution = null;
            if( entry != null )
            {
              // conflict resolve needs to be done during unzip
              resolution = resolutions.get( entry.getID() );
              // Skip leaves the path loop, so the file, or everything below a skipped folder, is
              // not extracted.
              if( resolution == RESOLUTION.skip )
              {
                // skipp unziping
                IOFunctions.readBytes( zis );
                break;
              }
            }
            // Only the last name part of a file entry creates content; directory entries and
            // earlier parts only create folders.
            if( i == parts.length - 1 && !zipEntry.isDirectory() )
            {
              // try write: here we check for conflict resolution when the target name is a different to the entry's
              // name when the entry must be added to new name or overwritten before. If a conflict occurs it must be
              // collected
              if( entry != null )
              {
                if( resolution != null )
                {
                  if( resolution == RESOLUTION.overwrite )
                  {
                    // just overwrite
                    try
                    {
                      entry.delete( null );
                    }
                    catch( DriveOperationConflictException ex )
                    {
                      conflictEvent.addConflicts( ex );
                    }
                  }
                  else if( resolution == RESOLUTION.rename )
                  {
                    // add with new name
                    parts[i] = ResolveRenameHandler.getRenameName( childName, currentEntry );
                  }
                  else
                  {
                    // Any other resolution keeps the existing file. Because this is the last part,
                    // continue moves on to the next zip entry.
                    progress.onEntry( entry );
                    continue; // no change
                  }
                }
                else
                {
                  // no resolution so add a conflict
                  CachedDriveEntry conflictDrive = new CachedDriveEntry( entry.getName(), zipEntry.getSize(),
                                                                         zipEntry.getLastModifiedTime().toMillis(),
                                                                         false );
                  // The conflict is recorded, and creating the entry below is still attempted.
                  conflictEvent.addOverwriteConflict( new CachedDriveEntry( entry, false ), conflictDrive );
                }
              }
              // create entry
              FastBufferedInputStream is = new FastBufferedInputStream( zis )
              {
                // createChild must not close the shared zip stream, which still has to deliver the
                // entries that follow.
                @Override
                public void close() throws IOException
                {
                  // ignore
                }
              };

              // on a exception this exception will be thrown
              DriveEntry childEntry = currentFolder.createChild( new DataEntry( parts[i], is ) );
              progress.onEntry( childEntry );
              // Entries are only tracked when the content does not go into a newly created parent
              // folder.
              if( cleanup )
              {
                createdEntries.add( childEntry );
              }
            }
            else
            {
              // nothing to do so just create all missing folders
              if( entry == null )
              {
                entry = currentFolder.createChild( childName );
                if( cleanup )
                {
                  createdEntries.add( entry );
                }
              }
              else
              {
                // resolve folder links
                DriveEntry fixEntry = fixedEntries.get( entry );
                if( fixEntry != null )
                {
                  entry = fixEntry;
                }
                else if( resolution == RESOLUTION.rename )
                {
                  // add with new name
                  fixEntry = currentFolder.createChild( ResolveRenameHandler.getRenameName( childName, currentEntry ) );
                  fixedEntries.put( entry, fixEntry );
                  entry = fixEntry;

                  if( cleanup )
                  {
                    createdEntries.add( entry );
                  }
                }
                else if( resolution == RESOLUTION.overwrite && !entry.hasFeature( Folder.class ) )
                {
                  // a file holds the folder name, replace it with a folder
                  entry.delete( null );
                  entry = currentFolder.createChild( childName );
                  if( cleanup )
                  {
                    createdEntries.add( entry );
                  }
                }
              }
              // The next name part is resolved inside this folder.
              currentFolder = entry.getFeature( Folder.class );
              currentEntry = entry;
            }
          }
        }
        if( conflictEvent.hasConflicts() )
        {
          return conflictEvent;
        }
        return null;
      }
      catch( DriveOperationConflictException ex )
      {
        // conflicts while creating the entries are reported as conflict event
        conflictEvent.addConflicts( ex );
        // Entries created before the conflict are kept; only an IOException triggers the rollback
        // below.
        return conflictEvent;
      }
      catch( IOException e )
      {
        // cleanup
        Collections.reverse( createdEntries );
        createdEntries.forEach( entry -> {
          try
          {
            entry.delete( null );
          }
          catch( DriveOperationConflictException ex )
          {
            DrivePlugin.LOGGER.warn( ex );
          }
        } );
        throw e;
      }
    }

    @Override
    public void setProgressId( String id )
    {
      // This ID is passed into every ConflictEvent this task creates.
      this.taskID = id;
    }
  }
}
