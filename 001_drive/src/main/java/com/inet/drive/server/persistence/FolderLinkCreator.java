/*
 * Creates a link entry inside a persistent folder that points at another drive entry. createLink
 * first checks that a current user exists and has EDITOR permission on the folder, and rejects
 * targets with a share ID. It then picks a mount description and origin ID: from the target's own
 * mount when the user owns it, or else from the user's first persistence-provider description,
 * adding an internal one if there is none. Last, it replaces any child stored under the same ID,
 * registers the link, notifies observers and records the link ID under that description.
 */
package com.inet.drive.server.persistence;

import com.inet.drive.DrivePlugin;
import com.inet.drive.api.DriveEntry;
import com.inet.drive.api.DriveIDUtils;
import com.inet.drive.api.DriveObserver;
import com.inet.drive.api.DriveOperationConflictException;
import com.inet.drive.api.feature.LinkFeature;
import com.inet.drive.api.feature.Mount;
import com.inet.drive.api.mount.MountDescription;
import com.inet.drive.api.mount.MountManager;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserManager;

import javax.annotation.Nonnull;

/**
 * Holds the folder being linked into and the persistence store that keeps its children; both are
 * set only by the package-private constructor.
 */
public class FolderLinkCreator implements LinkFeature
{
    private PersistentDriveEntry folder;

    private PersistentFolder persistence;

    FolderLinkCreator( PersistentDriveEntry folder, PersistentFolder persistence )
    {
        this.folder = folder;
        this.persistence = persistence;
    }

    @Override
    public DriveEntry createLink( @Nonnull String linkName, DriveEntry target ) throws DriveOperationConflictException
    {
        UserAccount account = UserManager.getInstance().getCurrentUserAccount();
        // With no current user or without EDITOR permission, the method throws a writeProtected
        // conflict rather than returning null.
        if( account != null && folder.getServer().getPermissionChecker().hasPermission( folder.getID(), false, "EDITOR" ) )
        {
            if( DriveIDUtils.isShareID( target.getID() ) )
            {
                // we cannot create a link to a shared file.
                throw DriveOperationConflictException.createSingleConflictException( false, new DriveOperationConflictException.SingleEntryConflict( folder.getID(),
                    DriveOperationConflictException.CONFLICT.targetNotFound, DrivePlugin.MSG_SERVER.getMsg( "drive.entry.link.toShared" ) ) );
            }
            MountManager mm = MountManager.getInstance();
            MountDescription description = null;
            Mount mountFeature = target.getFeature( DriveEntry.MOUNT );
            String originID;
            // A mount owned by another user fails this check, so it takes the generic branch with
            // the target's full ID as origin.
            if( mountFeature != null && account.getID().equals( mountFeature.getOwner() ) )
            {
                // known own mount
                description = mountFeature.getDescription();
                if( mountFeature.isLinkRoot() )
                {
                    if( mountFeature.getLinkID() == null || DriveIDUtils.isMountID( mountFeature.getLinkID() ) )
                    {
                        originID = "/"; // if link to mount while mount point not inside this mount then create persistence entry with origin id "/"
                    }
                    else
                    {
                        originID = mountFeature.getLinkID(); // create persistence entry with origin id which points inside any different mount to this mount

                    }
                }
                else
                {
                    originID = mountFeature.getOriginID(); // create persistence entry with origin id which points relativ to this mount
                }
            }
            else
            {
                // Only the first description whose provider is PERSISTENCE_PROVIDER is used, and
                // any later ones are ignored.
                for( MountDescription md : mm.getMountDescriptions( account.getID() ) )
                {
                    if( "PERSISTENCE_PROVIDER".equals( md.getProvider() ) )
                    {
                        description = md;
                        break;
                    }
                }
                if( description == null )
                {
                    description = mm.addInternalDescription( account.getID() );
                }
                originID = target.getID();
            }
            // Reaching the else branch needs the owned mount's getDescription or
            // addInternalDescription to return null; that case only logs an error and ends in a
            // null return.
            if( description != null )
            {
                PersistentDriveEntry persistenceEntry = PersistentDriveEntry.createFolder( folder, linkName, folder.getServer() );
                // The entry from createFolder supplies the ID for the new link. Removing that ID
                // first drops any child already stored under it before the link is added under the
                // same ID.
                persistence.removeChild( persistenceEntry.getID() );

                LinkDriveEntry link = LinkDriveEntry.create( persistenceEntry.getID(), description.getID().toString(), originID, folder.getServer() );
                persistence.addChild( link.getID(), linkName );
                folder.getServer().notifyObservers( DriveObserver.EventType.CREATED, link );
                // Maps the description ID to the new link ID in the mount manager, after observers
                // have already received the CREATED event.
                mm.addMountsID( description.getID(), link.getID() );
                return link;
            }
            else
            {
                DrivePlugin.LOGGER.error( "Couldn't create a link to " + target.getPath() );
            }
        }
        else
        {
            throw DriveOperationConflictException.createSingleConflictException( false,
                new DriveOperationConflictException.SingleEntryConflict( folder.getID(), DriveOperationConflictException.CONFLICT.writeProtected ) );
        }
        return null;
    }
}
