/*
 * Presents one mount description as a top-level drive entry with no parent. Its path is
 * "/<description id>/", and its ID comes from DriveIDUtils. The entry itself supplies metadata,
 * folder, permissions and mount features. Any other feature is forwarded to the entry the
 * description resolves at "/", except LinkFeature, which is always denied. The entry exists only
 * while the mount manager still holds a description with the same ID. Deleting it removes that
 * description. Metadata access is limited by key: some keys are open to everyone, and the rest are
 * open only to the mount owner or a privileged account.
 */
package com.inet.drive.api.mount;

import com.inet.drive.DrivePlugin;
import com.inet.drive.api.DriveEntry;
import com.inet.drive.api.DriveIDUtils;
import com.inet.drive.api.DriveIOException;
import com.inet.drive.api.DriveOperationConflictException;
import com.inet.drive.api.OperationProgressListener;
import com.inet.drive.api.feature.DriveFeature;
import com.inet.drive.api.feature.Folder;
import com.inet.drive.api.feature.LinkFeature;
import com.inet.drive.api.feature.MetaData;
import com.inet.drive.api.feature.MetaKey;
import com.inet.drive.api.feature.Mount;
import com.inet.drive.api.feature.Permission;
import com.inet.drive.api.feature.Permissions;
import com.inet.drive.server.linked.LinkedFolder;
import com.inet.drive.server.persistence.PersistenceMount;
import com.inet.drive.server.persistence.PersistencePermissionChecker;
import com.inet.drive.webgui.server.DriveHolder;
import com.inet.id.GUID;
import com.inet.permissions.AccessDeniedException;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Entry to represent a mount configuration on root folder level.
 */
public class MountRootEntry implements DriveEntry
{

    /**
     * The four feature types built into the constructor; any type listed here is reported as
     * supported without touching the mounted target.
     */
    private final List<Class<? extends DriveFeature>> featureTypes;

    /**
     * Created on first request and then reused for the life of this entry.
     */
    private MetaData metaData;

    /**
     * Folder of the resolved mount target, cached by every LinkedFolder returned from
     * getFolderFeature once a lookup succeeds.
     */
    private Folder folderFeature;

    /**
     * Created on the first Mount request and reused afterwards.
     */
    private Mount mountFeature;

    @Nonnull
    private final MountDescription description;

    /**
     * Builds the metadata view on first use; it reads only the description and the resolved
     * target, never stored metadata of its own.
     */
    private @Nonnull MetaData getMetaDataFeature()
    {
        if( metaData == null )
        {
            metaData = new MetaData()
            {
                @Override
                public <T> void setMetaData( @Nonnull MetaKey<@Nonnull T> key, @Nullable T value )
                        throws UnmodifiableEntryException, DriveOperationConflictException
                {
                    UserAccount currentUserAccount = UserManager.getInstance().getCurrentUserAccount();
                    // Writes by the mount owner succeed silently without changing anything; anyone
                    // else, including an anonymous caller, gets a write-protected conflict for
                    // this entry's ID.
                    if( currentUserAccount != null && currentUserAccount.getID().equals( description.getUserID() ) )
                    {
                        // set operations of the owner are ignored
                        return;
                    }
                    throw DriveOperationConflictException.createSingleConflictException( false,
                                                                                         new DriveOperationConflictException.SingleEntryConflict(
                                                                                                                                                  getID(),
                                                                                                                                                  DriveOperationConflictException.CONFLICT.writeProtected ) );
                }

                @Override
                public <T> @Nullable T getMetaData( @Nonnull MetaKey<@Nonnull T> key )
                {
                    // ID, NAME, CREATOR_ID, PARENT_ID and HOMEFOLDER are readable by anyone; every
                    // other key, even one answered with null, requires the owner or a privileged
                    // account, otherwise AccessDeniedException is thrown.
                    boolean accessAllowed = key == MetaData.ID
                                                || key == MetaData.NAME
                                                || key == MetaData.CREATOR_ID
                                                || key == MetaData.PARENT_ID
                                                || key == MetaData.HOMEFOLDER;
                    if( !accessAllowed )
                    {
                        UserAccount currentUserAccount = UserManager.getInstance().getCurrentUserAccount();
                        if( currentUserAccount != null && (PersistencePermissionChecker.isPrivilegedAccount(
                                                                                                             currentUserAccount )
                                                               || currentUserAccount.getID().equals( description.getUserID() )) )
                        {
                            accessAllowed = true;
                        }
                        else
                        {
                            throw new AccessDeniedException(
                                                             DrivePlugin.MSG_SERVER.getMsg( "drive.entry.accessdenied",
                                                                                            "VIEWER" ) );
                        }
                    }
                    // PARENT_ID and HOMEFOLDER pass the access check but match none of the
                    // branches below, so they read as null.
                    if( key == MetaData.ID )
                    {
                        return (T)getID();
                    }
                    if( key == MetaData.NAME )
                    {
                        return (T)getName();
                    }
                    if( key == MetaData.PATH )
                    {
                        return (T)getPath();
                    }
                    if( key == MetaData.CREATOR_ID )
                    {
                        return (T)description.getUserID();
                    }
                    if( key == MetaData.CREATOR )
                    {
                        // CREATOR is looked up live from the user manager; if the owner account no
                        // longer exists, the chain ends and null is returned.
                        UserAccount targetUser = UserManager.getInstance().getUserAccount( description.getUserID() );
                        if( targetUser != null )
                        {
                            return (T)targetUser.getDisplayName();
                        }
                    }
                    else if( key == MetaData.MOUNT_PROVIDER )
                    {
                        return (T)description.getProvider();
                    }
                    else if( key == MetaData.MOUNT_CONNECTION_STATUS )
                    {
                        // Reading the connection status resolves the mount target, so it can be
                        // slow or fail inside the status text rather than as an exception.
                        return (T)getConnectionStatus();
                    }
                    return null;
                }

            };
        }
        return metaData;
    }

    /**
     * Produces a readable status: an error message when the target cannot be resolved, the stored
     * cause for a broken mount entry, the exception from a feature probe on the target, or the
     * connected message when the probe succeeds.
     */
    private @Nonnull String getConnectionStatus()
    {
        DriveEntry resolved = resolveDescriptionEntry();
        if( resolved == null )
        {
            return MountUtils.getConnectionErrorMessage( null );
        }
        else if( "broken".equals( resolved.getExtensionName() ) )
        {
            // The cast relies on the "broken" extension name being used by BrokenMountDriveEntry,
            // whose stored throwable explains why the mount failed.
            return MountUtils.getConnectionErrorMessage( ((BrokenMountDriveEntry)resolved).getTh() );
        }
        else
        {
            try
            {
                resolved.hasFeature( FOLDER );
            }
            catch( Exception e )
            {
                return MountUtils.getConnectionErrorMessage( e );
            }
            return DrivePlugin.MSG_SERVER.getMsg( "drive.mount.connection.connected" );
        }
    }

    private Folder getFolderFeature()
    {
        // A new LinkedFolder is returned on each call, but they all share the cached
        // folderFeature, so the target is looked up until one lookup succeeds and then never
        // again.
        return new LinkedFolder( this, description ){

            @Override
            protected Folder resolveTarget()
            {
                if( folderFeature == null )
                {
                    DriveEntry resolved = resolveDescriptionEntry();
                    if( resolved != null )
                    {
                        folderFeature = resolved.getFeature( Folder.class );
                    }
                    else
                    {
                        // Returns null after logging; since nothing is cached, the next folder
                        // operation tries the lookup again.
                        DrivePlugin.LOGGER.warn(
                                                 "Could not resolve folder for MountRootEntry " + description.getID() );
                    }
                }
                return folderFeature;
            }
        };
    }

    MountRootEntry( @Nonnull MountDescription description )
    {
        // The feature list is fixed here, so these four types are reported even if the mounted
        // target cannot be reached.
        this.description = description;

        featureTypes = new ArrayList<>();
        featureTypes.add( MetaData.class );
        featureTypes.add( Folder.class );
        featureTypes.add( Permissions.class );
        featureTypes.add( Mount.class );
    }

    @Override
    public @Nonnull String getPath()
    {
        return "/" + description.getID() + "/";
    }

    @Override
    public @Nonnull String getName()
    {
        return description.getName();
    }

    @Override
    public @Nonnull String getID()
    {
        return DriveIDUtils.getMountRootID( description.getID() );
    }

    @Override
    public long getLastModified() throws DriveIOException
    {
        return description.getModified();
    }

    @Override
    public boolean exists()
    {
        // Checks the manager rather than the target, so a deleted description makes exists() false
        // and getFeature return null, while an unreachable target still exists.
        return MountManager.getInstance().getMountDescription( description.getID() ) != null;
    }

    @Override
    public boolean hasFeature( @Nonnull Class<? extends DriveFeature> type ) throws DriveIOException
    {
        if( featureTypes.contains( type ) )
        {
            return true;
        }
        // Checked before delegation so a link feature of the mounted target is never exposed
        // through the mount root.
        if( type == LinkFeature.class )
        {
            // is delegated, but does not include a link feature
            return false;
        }
        // Any other feature type is answered by the target, which resolves the mount on each such
        // call; an unresolvable target supports nothing extra.
        DriveEntry resolved = resolveDescriptionEntry();
        if( resolved != null )
        {
            return resolved.hasFeature( type );
        }
        return false;
    }

    @Override
    public <T extends DriveFeature> @Nullable T getFeature( @Nonnull Class<T> type ) throws DriveIOException
    {
        // Every request first passes exists() and hasFeature(), so a removed mount yields null for
        // all features, including the built-in ones.
        if( !exists() || !hasFeature( type ) )
        {
            return null;
        }

        if( type == MetaData.class )
        {
            return (T)getMetaDataFeature();
        }
        else if( type == Folder.class )
        {
            return (T)getFolderFeature();
        }
        else if( type == Mount.class )
        {
            if( mountFeature == null )
            {
                // Bound to this entry, its description, the root path and this entry's ID; later
                // requests get the same instance.
                mountFeature = new PersistenceMount( this, description, "/", getID(), true );
            }
            return (T)mountFeature;
        }
        else if( type == Permissions.class )
        {
            // TODO you can currently not modify the permissions on mount entries
            return (T)new NoOpPermissions();
        }

        // Reached only for types the target reported in hasFeature, so the target is resolved a
        // second time here.
        DriveEntry resolved = resolveDescriptionEntry();
        if( resolved != null )
        {
            return resolved.getFeature( type );
        }
        return null;
    }

    @Override
    public @Nullable DriveEntry getParent()
    {
        // Mount roots sit directly at the top level and have no parent entry.
        return null;
    }

    @Override
    public void delete( @Nullable OperationProgressListener listener ) throws DriveOperationConflictException
    {
        // Deletion removes the mount description from the manager; the mounted target's content is
        // not touched here.
        MountManager.getInstance().removeMountDescription( description );
    }

    @Override
    public @Nonnull String getExtensionName()
    {
        return "MountRoot";
    }

    private @Nullable DriveEntry resolveDescriptionEntry()
    {
        // Resolves the mount's root path "/" through the description on every call; callers
        // needing repeated access cache the result themselves.
        return description.resolve( this, "/" );
    }

    /**
     * Permissions that delegate checks to the drive's permission checker for this entry's ID,
     * ignore every change, and list no permissions.
     */
    private class NoOpPermissions implements Permissions
    {
        @Override
        public boolean hasPermission( @Nonnull String permissionType )
        {
            return DriveHolder.getDrive().getPermissionChecker().hasPermission( getID(), false, permissionType );
        }

        @Override
        public void addPermissions( @Nonnull GUID userOrGroupId, boolean isGroup, @Nonnull Permission... permission )
        {
            // TODO you can currently not modify the permissions on mount entries
        }

        @Override
        public void removePermission( @Nonnull GUID userOrGroupId, boolean isGroup,
                                      @Nonnull String... permissionType )
        {
            // TODO you can currently not modify the permissions on mount entries
        }

        @Override
        public void setPermissions( boolean isGroup, @Nonnull Map<GUID, Map<String, Boolean>> permissions )
        {
            // TODO you can currently not modify the permissions on mount entries
        }

        @Override
        public void clearPermission()
        {
            // TODO you can currently not modify the permissions on mount entries
        }

        @Override
        public @Nonnull Map<@Nonnull GUID, Map<String, Boolean>> getPermissions( boolean isGroup )
        {
            return Map.of();
        }

        @Override
        public @Nonnull List<String> getAvailablePermissions()
        {
            return List.of();
        }
    }
}
