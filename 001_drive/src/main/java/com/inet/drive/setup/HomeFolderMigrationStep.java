/*
 * Moves drive home folder assignments into one map, stored at the persistent root folder entry,
 * that maps a user ID string to a folder ID. hasPendingTasks reports work when a folder in the
 * drive's root ID set still has a home folder marker in its metadata, or when that map has not
 * been written yet. execute first takes assignments from each user's home folder field, then from
 * the metadata of folders that no user claimed, and then stores the results.
 */
package com.inet.drive.setup;

import com.inet.drive.DrivePlugin;
import com.inet.drive.api.DriveUtils;
import com.inet.drive.api.feature.MetaData;
import com.inet.drive.server.persistence.DrivePersistenceUtils;
import com.inet.drive.server.persistence.PersistentRootFolder;
import com.inet.id.GUID;
import com.inet.persistence.Persistence;
import com.inet.setupwizard.api.AutoSetupStep;
import com.inet.setupwizard.api.EmptyStepConfig;
import com.inet.setupwizard.api.InfoMessageGetter;
import com.inet.setupwizard.api.SetupStepPriority;
import com.inet.setupwizard.api.StepExecutionException;
import com.inet.setupwizard.api.StepKey;
import com.inet.setupwizard.basicsteps.BasicStepPriorities;
import com.inet.setupwizard.basicsteps.UserManagerWait;
import com.inet.usersandgroups.api.user.MutableUserData;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserManager;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Moves the home folder assignments out of the user data and the folder meta data into a separate map.
 */
public class HomeFolderMigrationStep extends AutoSetupStep
{

    /**
     * {@inheritDoc}
     */
    @Override
    public StepKey stepKey()
    {
        return new StepKey( "DriveHomefolderMigration" );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getStepDisplayName()
    {
        return DrivePlugin.MSG.getMsg( "drive.migration.homefolder.displayname" );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean hasPendingTasks()
    {
        // Without the stored root set there are no folders to inspect, so the step reports nothing
        // pending.
        if( DrivePersistenceUtils.getRootFolderEntry().exists() )
        {
            Set<String> ul = DrivePersistenceUtils.readSet( DrivePersistenceUtils.getRootFolderEntry() );
            for( String id : ul )
            {
                Map<String, Object> metaData = DrivePersistenceUtils.readMap( Persistence.getRecoveryEnabledInstance().resolve( DrivePersistenceUtils.getDrivePath( id ) + "/.metadata" ) );
                // A folder whose metadata still names a home folder owner means the migration has
                // not finished.
                if( metaData.get( MetaData.HOMEFOLDER.getKey() ) != null )
                    return true;
            }
            // The step is also pending when the target map was never written, even if no folder
            // has a marker.
            if( !PersistentRootFolder.getRootFolderEntry().exists() )
                return true;
        }
        return false;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void execute( EmptyStepConfig stepConfig, Map<String, String> metaData ) throws StepExecutionException
    {
        // User accounts are read below, so this wait comes before any of them is accessed.
        UserManagerWait.waitForUserManagerVeto( getStepExecutionProgressListener(), this );
        UserManager userManager = UserManager.getInstance();
        Iterator<GUID> it = userManager.getIteratorOverUserAccountIDs();
        // ConcurrentHashMap rejects null keys and values, and the null checks below keep both out.
        ConcurrentHashMap<String, String> homeFolders = new ConcurrentHashMap<>();

        // Home folders are removed from this root set as they are assigned, so the set written
        // back holds only folders that are not homes.
        Set<String> ul = DrivePersistenceUtils.readSet( DrivePersistenceUtils.getRootFolderEntry() );
        ArrayList<GUID> migratedUsers = new ArrayList<>();

        while( it.hasNext() )
        {
            GUID guid = it.next();
            UserAccount ua = userManager.getUserAccount( guid );
            if( ua != null )
            {
                String homeFolder = ua.getValue( DriveUtils.USERFIELD_DRIVE_HOMEFOLDER );
                if( homeFolder != null )
                {
                    homeFolders.put( guid.toString(), homeFolder );
                    // Removing the folder here keeps the metadata pass below from reading it
                    // again.
                    ul.remove( homeFolder );
                    migratedUsers.add( guid );
                }
            }
        }
        // The loop iterates a copy because ul itself is changed inside it.
        ArrayList<String> uRemove = new ArrayList<>( ul );

        for( String id : uRemove )
        {
            Map<String, Object> metaData2 = DrivePersistenceUtils.readMap( Persistence.getRecoveryEnabledInstance().resolve( DrivePersistenceUtils.getDrivePath( id ) + "/.metadata" ) );
            Object uName = metaData2.get( MetaData.HOMEFOLDER.getKey() );
            if( uName != null )
            {
                // The metadata value becomes the map key. For example, if user A's field held f1
                // and folder f2's metadata names B, the map ends as A to f1 and B to f2.
                homeFolders.put( uName.toString(), id );
                ul.remove( id );
                DrivePlugin.LOGGER.warn( DrivePlugin.MSG_SERVER.getMsg( "drive.migration.faultyhome", uName.toString() ) );
            }
        }
        // The map is written first, then the set, and the user fields are cleared last, so a
        // failure leaves every home folder assignment stored somewhere.
        DrivePersistenceUtils.writeMap( PersistentRootFolder.getRootFolderEntry(), homeFolders );
        DrivePersistenceUtils.writeSet( DrivePersistenceUtils.getRootFolderEntry(), ul );
        // Only users whose field was moved into the map get it cleared, by writing null for that
        // field.
        for( GUID guid : migratedUsers )
        {
            MutableUserData data = new MutableUserData();
            data.put( DriveUtils.USERFIELD_DRIVE_HOMEFOLDER, null );
            userManager.updateUserData( guid, data );
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public SetupStepPriority getPriority()
    {
        // This priority sets where the step runs relative to the other setup steps.
        return BasicStepPriorities.DRIVE_HOME_OPTIMIZATION;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public InfoMessageGetter getExecutionInfoMessage( EmptyStepConfig stepConfig )
    {
        return () -> DrivePlugin.MSG_SERVER.getMsg( "drive.migration.home.executionMessage" );
    }

}
