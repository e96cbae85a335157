package com.inet.drive.server.persistence;

import com.inet.config.ConfigKey;
import com.inet.config.ConfigValue;
import com.inet.drive.DrivePlugin;
import com.inet.drive.api.Drive;
import com.inet.drive.api.DriveEntry;
import com.inet.drive.api.DriveObserver;
import com.inet.drive.api.DriveOperationConflictException;
import com.inet.drive.api.DriveUtils;
import com.inet.drive.api.OperationProgressListener;
import com.inet.drive.api.feature.Permissions;
import com.inet.drive.api.feature.UploadListener;
import com.inet.drive.server.mount.MountDescription;
import com.inet.drive.server.mount.MountManager;
import com.inet.drive.server.search.DriveSearchIndex;
import com.inet.id.GUID;
import com.inet.persistence.Persistence;
import com.inet.search.command.SearchCommand;
import com.inet.search.command.SearchCondition;
import com.inet.search.command.SearchExpression;
import com.inet.search.index.IndexSearchEngine;
import com.inet.thread.ServerLock;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserAccountScope;
import com.inet.usersandgroups.api.user.UserAccountType;
import com.inet.usersandgroups.api.user.UserEventAdapter;
import com.inet.usersandgroups.api.user.UserManager;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A logical folder that returns it children depending on the current user.
 */
public class UserHomeFolders extends PersistentFolder
{

    /**
     * If set to false, user directories are not created on the fly.
     */
    private static final ConfigValue<Boolean> userDirectoriesEnabled = new ConfigValue<>( ConfigKey.USERDIRECTORIES_ENABLED );

    /**
     * Set to true, if the guest account gets a user directory.
     */
    private static final ConfigValue<Boolean> guestAccountEnabled = new ConfigValue<>( ConfigKey.USERDIRECTORIES_GUEST_ACCOUNT_ENABLED );

    /**
     * A counter operation listener.
     */
    private static class DeletionProgressCounter implements OperationProgressListener
    {

        private int operationCount;

        /**
         * Get the number of operations.
         * 
         * @return count of started operations
         */
        public int getOperationCount( )
        {
            // Returns the startOperationFor calls: five started operations report 5, and none
            // reports 0.
            return operationCount;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void operateElements( HashSet<String> elements )
        {
            // not needed here
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void startOperationFor( @Nonnull String entryID )
        {
            operationCount++;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        @Nullable
        public UploadListener getUploadListener( )
        {
            return null;
        }

    }

    /**
     * The listener for user account events.
     */
    public static final UserEventAdapter userEventListener = new UserEventAdapter( )
    {

        /**
         * Delete the user home folder before the user is deleted.
         * 
         * @param user the use that is deleted
         */
        @Override
        public void userAccountBeforeDeleted( @Nonnull UserAccount user )
        {
            // Without a valid license, nothing belonging to the user is removed.
            if( !DriveUtils.hasValidLicense( ) )
            {
                return;
            }
            // delete home folder
            // switch to privileged to be allowed to delete the folders of the user
            try (UserAccountScope accountScope = UserAccountScope.createPrivileged( ))
            {
                // Order matters. An exception from deleteHomeFolder propagates, and private
                // folders are then left in place.
                deleteHomeFolder( user );
                deletePrivateFolders( user );
            }
        }

        // Removes the home folder, then the user's mounts and auto mounts. Conflicts are thrown as
        // RuntimeException.
        private void deleteHomeFolder( UserAccount user )
        {
            String homefolderID = user.getValue( DriveUtils.USERFIELD_DRIVE_HOMEFOLDER );
            Drive drive = Drive.getInstance( );
            GUID userID = user.getID( );
            if( homefolderID != null )
            {
                DriveEntry homefolder = drive.resolve( homefolderID );
                if( homefolder != null )
                {
                    // One counter spans all retries, so the count in the error message includes
                    // operations from earlier attempts.
                    DeletionProgressCounter progressListener = new DeletionProgressCounter( );
                    // try to delete the home folder
                    // repeat while the deletion fails because a file is locked
                    int repeat = 100;
                    // Up to 100 attempts, each followed by a 10 ms sleep, so lock conflicts are
                    // waited out for at least about one second before giving up.
                    while( repeat > 0 )
                    {
                        try
                        {
                            homefolder.delete( progressListener );
                            break;
                        }
                        catch( DriveOperationConflictException ex )
                        {
                            boolean locked = false;
                            for( DriveOperationConflictException.SingleEntryConflict e : ex.getConflicts( ) )
                            {
                                if( DriveOperationConflictException.CONFLICT.locked.equals( e.getConflict( ) ) )
                                {
                                    locked = true;
                                    break;
                                }
                            }
                            // Any conflict other than a lock ends the retries at once.
                            if( !locked )
                            {
                                // not a lock error -> rethrow
                                throw new RuntimeException( DrivePlugin.MSG_SERVER.getMsg( "drive.home.deletion.message.error",
                                                                                           ex,
                                                                                           progressListener.getOperationCount( ) ) );
                            }
                        }
                        repeat--;
                        try
                        {
                            // An interrupt is swallowed and the retries go on. The thread's
                            // interrupt flag stays cleared.
                            Thread.sleep( 10 );
                        }
                        catch( InterruptedException e )
                        {
                            // ignore and repeat
                        }
                    }
                    // A successful delete breaks out with repeat above zero, so this is reached
                    // only when every attempt hit a locked entry.
                    if( repeat <= 0 )
                    {
                        // stop retry because of repetition
                        throw new RuntimeException( DrivePlugin.MSG_SERVER.getMsg( "drive.home.deletion.message.errorlock" ) );
                    }
                }
            }
            // delete mounts
            for( String mountID : DriveUtils.getMountsForUser( Drive.getInstance( ), userID.toString( ) ) )
            {
                // Mounts are removed even when the user has no home folder. A conflict here stops
                // the remaining mounts and the auto mounts from being deleted.
                try
                {
                    drive.resolve( mountID ).delete( null );
                }
                catch( DriveOperationConflictException e )
                {
                    throw new RuntimeException( e );
                }
            }
            // delete auto mounts
            MountManager mountManager = MountManager.getInstance( );
            for( MountDescription mountDescription : mountManager.getMountsForUser( user.getID( ).toString( ) ) )
            {
                mountManager.deleteMount( mountDescription );
            }
        }

        // Finds entries tagged in the search index as private folders of this user and deletes
        // those whose permissions name only this user.
        private void deletePrivateFolders( UserAccount user )
        {
            Drive drive = Drive.getInstance( );
            IndexSearchEngine searchEngine = DriveSearchIndex.getInstance( ).getSearchEngine( );
            GUID userID = user.getID( );
            SearchCondition condition = new SearchCondition( DriveSearchIndex.PRIVATE_FOLDER_TAG.getTag( ),
                                                             SearchCondition.SearchTermOperator.Equals,
                                                             userID );
            // The search engine returns an untyped set, and its elements are used as entry ID
            // strings.
            Set<String> result = (Set<String>)(Set)searchEngine
                                                   .simpleSearch( new SearchCommand( new SearchExpression[] { condition } ) );
            for( String id : result )
            {
                DriveEntry entry = drive.resolve( id );
                if( entry == null )
                {
                    continue;
                }
                Permissions permFeature = entry.getFeature( DriveEntry.PERMISSIONS );
                if( permFeature == null )
                {
                    continue;
                }
                Map<?, ?> ownerPermissions = permFeature.getPermissions( true );
                Map<?, ?> othersPermissions = permFeature.getPermissions( false );
                // Deletes only when no owner permission is set and this user is the sole holder of
                // the other permissions. Folders shared with others stay.
                if( ownerPermissions.isEmpty( ) && othersPermissions.size( ) == 1 && othersPermissions.containsKey( userID ) )
                {
                    // delete
                    try
                    {
                        entry.delete( null );
                    }
                    catch( DriveOperationConflictException e )
                    {
                        // A conflict is only logged, so the remaining folders are still processed.
                        DrivePlugin.LOGGER.warn( DrivePlugin.MSG_SERVER.getMsg( "drive.privatefolder.deletion.error", entry.getID( ), e ) );
                    }
                }
            }
        }

    };

    /**
     * Create this "user home folder" feature.
     * 
     * @param entry with the sub folder entries
     */
    public UserHomeFolders( PersistentDriveEntry entry )
    {
        super( entry );
    }

    /**
     * Internal method used to add a user home folder to this folder.
     * 
     * @param homefolderID the id of the user home folder
     * @param id not used
     */
    void reset( String homefolderID, String id )
    {
        // The second argument is ignored.
        super.addChild( homefolderID );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    @Nonnull
    public List<DriveEntry> getChildren( )
    {
        if( userDirectoriesEnabled.get( ) )
        {
            UserAccount user = UserManager.getInstance( ).getCurrentUserAccount( );
            UserAccountType type = user.getAccountType( );
            // Temporary accounts, guests while guest directories are off, and the privileged
            // account never get a home folder created here.
            if( type == UserAccountType.Temp )
            {
                return super.getChildren( );
            }
            if( type == UserAccountType.Guest && !guestAccountEnabled.get( ) )
            {
                return super.getChildren( );
            }
            GUID userID = user.getID( );
            if( !UserManager.PRIVILEGED_ACCOUNT_ID.equals( userID ) )
            {
                // Home folders are created on demand when a user lists this folder.
                createHomeFolderIfMissing( user );
            }
        }
        return super.getChildren( );
    }

    // check if the user have already a home folder 
    // or the home folder of the user have a reference to the drive entry which not exist.
    // then we have to create a new home folder
    private void createHomeFolderIfMissing( UserAccount currentUser )
    {
        UserAccount user = UserManager.getInstance( ).getUserAccount( currentUser.getID( ) );
        String homeFolderID = user.getValue( DriveUtils.USERFIELD_DRIVE_HOMEFOLDER );
        // A stored ID that no longer resolves is treated like a missing folder and is replaced by
        // a new one.
        if( homeFolderID == null || entry.getDriveServer( ).resolveEntry( homeFolderID ) == null )
        {
            if( homeFolderID != null )
            {
                DrivePlugin.LOGGER.debug( DrivePlugin.MSG_SERVER.getMsg( "drive.root.error.resolvehome", homeFolderID ) );
            }
            DriveEntry homeFolder = null;
            // The check runs once without the lock and again while holding it, so concurrent
            // listings create at most one folder per user.
            try (ServerLock lock = getHomeLock( user.getID( ) ))
            {
                if( lock == null )
                {
                    // another thread is creating the home folder
                    return;
                }
                // the user account may be changed in the meantime so we get it again while holding the lock
                user = UserManager.getInstance( ).getUserAccount( user.getID( ) );
                homeFolderID = user.getValue( DriveUtils.USERFIELD_DRIVE_HOMEFOLDER );
                if( homeFolderID != null && entry.getDriveServer( ).resolveEntry( homeFolderID ) != null )
                {
                    return;
                }
                // create a new home folder
                homeFolder = PersistentDriveEntry.createHomeFolder( entry, entry.getDriveServer( ), user.getID( ), user.getDisplayName( ) );
                // If no folder was created, the user record stays unchanged.
                if( homeFolder == null )
                {
                    return;
                }
                String id = homeFolder.getID( );
                // The new ID is stored while the lock is still held, so a thread that gets the
                // lock next sees the folder on its recheck.
                UserManager.getInstance( ).updateUserData( user.getID( ), DriveUtils.USERFIELD_DRIVE_HOMEFOLDER, u -> {
                    return id;
                } );
            }
            catch( DriveOperationConflictException e )
            {
                throw new RuntimeException( e );
            }

            // Fired after the lock is released. homeFolder is non-null here, because every earlier
            // exit returns.
            entry.getDriveServer( ).fireEvent( DriveObserver.EventType.CREATED, homeFolder );
        }
    }

    private ServerLock getHomeLock( GUID user )
    {
        // The lock is keyed per user, so different users do not block each other. A null result
        // means the lock was not obtained within the given wait of 500.
        return Persistence.getRecoveryEnabledInstance( ).getWriteLock( user.toString( ) + "_HOME", 500 );
    }

}
