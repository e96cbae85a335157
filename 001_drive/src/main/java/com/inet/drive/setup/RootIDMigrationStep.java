/*
 * Migration step that moves the old Drive persistence tree stored under "RootID" to "Drive" and
 * rewrites every parent reference to the new root ID. It runs only while the old entry exists and
 * the "Drive" entry lacks a readable, non-empty ".folder" ID set. After the move it gathers root
 * IDs from the root folder list, the user home folders and the link entries. Link files and
 * metadata that still name "RootID" as parent are rewritten, and a drive reset and asynchronous
 * reindex follow if any metadata changed. Errors are logged and reported as step warnings.
 */
package com.inet.drive.setup;

import com.inet.drive.DrivePlugin;
import com.inet.drive.api.DriveIDUtils;
import com.inet.drive.api.feature.MetaData;
import com.inet.drive.server.ServerDrive;
import com.inet.drive.server.persistence.DrivePersistenceUtils;
import com.inet.drive.server.persistence.PersistentRootFolder;
import com.inet.drive.webgui.server.DriveHolder;
import com.inet.lib.json.Bon;
import com.inet.lib.json.JsonException;
import com.inet.persistence.Persistence;
import com.inet.persistence.PersistenceEntry;
import com.inet.setupwizard.api.AutoSetupStep;
import com.inet.setupwizard.api.EmptyStepConfig;
import com.inet.setupwizard.api.InfoMessageGetter;
import com.inet.setupwizard.api.SetupLogger;
import com.inet.setupwizard.api.SetupStepPriority;
import com.inet.setupwizard.api.StepExecutionException;
import com.inet.setupwizard.api.StepExecutionWarnings;
import com.inet.setupwizard.api.StepKey;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Migration step to remove old parent IDs ("RootID") and replace them with the new root ID "Drive".
 */
public class RootIDMigrationStep extends AutoSetupStep
{

    /**
     * {@inheritDoc}
     */
    @Override
    public StepKey stepKey()
    {
        return new StepKey( "RootIDMigration" );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getStepDisplayName()
    {
        return DrivePlugin.MSG_SERVER.getMsg( "drive.migration.rootid.displayname" );
    }

    /**
     * Returns the persistence entry of the old root stored under "RootID".
     *
     * @return the {@link PersistenceEntry} of the old Drive root.
     */
    public static PersistenceEntry getRootIDEntry()
    {
        return Persistence.getRecoveryEnabledInstance().resolve( "/drive/" + DrivePersistenceUtils.toStoragePath( "RootID" ) );
    }

    /**
     * Returns the persistence entry containing the list of all Drive root entries.
     *
     * @return the {@link PersistenceEntry} of the list listing all Drive root entries.
     */
    public static PersistenceEntry getDriveEntry()
    {
        return Persistence.getRecoveryEnabledInstance().resolve( "/drive/" + DrivePersistenceUtils.toStoragePath( "Drive" ) );
    }

    @Override
    public boolean hasPendingTasks()
    {
        // Both conditions must hold: an old "RootID" tree must exist, and the "Drive" entry must
        // be missing, empty or unreadable.
        return getRootIDEntry().exists() && needsMigration( getDriveEntry() );
    }

    private boolean needsMigration( PersistenceEntry newRootEntry )
    {
        if( !newRootEntry.exists() )
        {
            return true;
        }
        // The ".folder" child holds the ID set of the root folder; the first child with that exact
        // name is used.
        PersistenceEntry folder = newRootEntry.getChildren()
                                              .stream()
                                              .filter( c -> c.getName().equals( ".folder" ) )
                                              .findFirst()
                                              .orElse( null );
        if( folder == null || !folder.exists() )
        {
            return true;
        }
        try
        {
            // Returns false only when the ID set can be read and has at least one ID, meaning a
            // populated "Drive" root is left untouched. An unreadable set counts as needing
            // migration.
            return DrivePersistenceUtils.readIdSet( folder ).isEmpty();
        }
        catch( JsonException | IOException ex )
        {
            return true;
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void execute( EmptyStepConfig settings, Map<String, String> additionalData )
        throws StepExecutionException
    {
        // The check is repeated so that running the step with nothing pending does nothing.
        if( !hasPendingTasks() )
        {
            return;
        }
        try
        {
            PersistenceEntry rootIDEntry = getRootIDEntry();
            PersistenceEntry driveEntry = getDriveEntry();
            if( needsMigration( getDriveEntry() ) )
            {
                // Any existing "Drive" tree is deleted first, which here can only be missing,
                // empty or unreadable, so the old tree can be moved to its path.
                driveEntry.deleteTree();
                rootIDEntry.moveTo(driveEntry.getPath());

                boolean reindexNeeded = false;
                // The set starts with the IDs read after the move and then gains the home folder
                // IDs and link targets, so each of these roots gets its metadata checked.
                Set<String> allRootIds = DrivePersistenceUtils.readIdSet( DrivePersistenceUtils.getDriveRootFolderEntry() );

                Map<?, ?> userHomeFolderMap = PersistentRootFolder.getUserHomeFolderMap();
                for( Object homeFolderID : userHomeFolderMap.values() )
                {
                    allRootIds.add( homeFolderID.toString() );
                }

                Persistence instance = Persistence.getRecoveryEnabledInstance();
                PersistenceEntry linkDirEntry = instance.resolve( "/drive/link/" );
                // Each child of "/drive/link/" may hold a ".link" entry whose binary content is a
                // string array; children without one are skipped.
                List<? extends PersistenceEntry> links = linkDirEntry.getChildren();
                for( PersistenceEntry linkLocation : links )
                {
                    PersistenceEntry linkEntry = linkLocation.resolve( ".link" );
                    if( linkEntry.exists() )
                    {
                        byte[] binaryContent = linkEntry.getBytes();
                        if( binaryContent != null )
                        {
                            Bon bon = new Bon();
                            String[] content = bon.fromBinary( binaryContent, String[].class );
                            if( content != null )
                            {
                                // The first array element is added as a root ID. When the array
                                // has more than two elements and the third is "RootID", it is
                                // replaced by "Drive" and written back, so ["a","b","RootID"]
                                // becomes ["a","b","Drive"].
                                allRootIds.add( content[0] );
                                if( content.length > 2 && "RootID".equals( content[2] ) )
                                {
                                    content[2] = "Drive";
                                    bon = new Bon();
                                    linkEntry.setBytes( bon.toBinary( content ) );
                                }
                            }
                        }
                    }
                }

                for( String rootId : allRootIds )
                {
                    // IDs that DriveIDUtils reports as inside a link are skipped, so only their
                    // link file is rewritten.
                    if( DriveIDUtils.isIDinLink( rootId ) )
                    {
                        // entries inside links are skipped
                        continue;
                    }
                    PersistenceEntry metaEntry = Persistence.getRecoveryEnabledInstance()
                                                            .resolve( DrivePersistenceUtils.getDrivePath( rootId )
                                                                + "/.metadata" );
                    Map<String, Object> metaData = DrivePersistenceUtils.readMetaData( metaEntry );
                    // Only metadata whose parent ID is exactly "RootID" is rewritten to "Drive",
                    // and only such a change marks the index as outdated.
                    if( "RootID".equals( metaData.get( MetaData.PARENT_ID.getKey() ) ) )
                    {
                        metaData.put( MetaData.PARENT_ID.getKey(), "Drive" );
                        DrivePersistenceUtils.writeMetaData( metaEntry, metaData );
                        reindexNeeded = true;
                    }
                }

                // The drive is reset before the reindex starts; the reindex runs asynchronously,
                // so the step can finish before the index is rebuilt.
                if( reindexNeeded )
                {
                    // reset the Drive, then rebuild the search index
                    ((ServerDrive)DriveHolder.getDrive()).reset();
                    ((ServerDrive)DriveHolder.getDrive()).getSearchObserver().getSearchEngine().reIndexAsync();
                }
            }
        }
        catch( Exception e )
        {
            // Failures are logged and added to the step warnings with the exception message
            // instead of being thrown, so later steps still run.
            SetupLogger.LOGGER.error( e );
            StepExecutionWarnings.get()
                                 .error( () -> DrivePlugin.MSG_SERVER.getMsg( "drive.migration.rootid.error",
                                                                              e.getMessage() ) );
        }
    }

    @Override
    public SetupStepPriority getPriority()
    {
        return new SetupStepPriority( 12 );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public InfoMessageGetter getExecutionInfoMessage( EmptyStepConfig emptyConfig )
    {
        return () -> DrivePlugin.MSG_SERVER.getMsg( "drive.migration.rootid.executionMessage" );
    }

}
