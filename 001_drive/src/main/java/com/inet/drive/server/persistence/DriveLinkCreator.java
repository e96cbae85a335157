/*
 * Creates link entries in a drive folder for the current user. createLink requires a logged-in
 * user with EDITOR permission on the parent folder and rejects share IDs. It then picks a mount
 * description and origin ID based on the target's mount. A folder is created only to get a fresh
 * ID, and a LinkDriveEntry with that ID takes its place in the link store. The link is then
 * logged, observers are notified, and its ID is registered with the mount description.
 */
package com.inet.drive.server.persistence;

import com.inet.drive.DrivePlugin;
import com.inet.drive.api.DriveEntry;
import com.inet.drive.api.DriveIDUtils;
import com.inet.drive.api.DriveObserver;
import com.inet.drive.api.DriveOperationConflictException;
import com.inet.drive.api.DriveUtils;
import com.inet.drive.api.feature.LinkFeature;
import com.inet.drive.api.feature.Mount;
import com.inet.drive.api.mount.MountDescription;
import com.inet.drive.api.mount.MountManager;
import com.inet.drive.server.eventlog.DriveEventType;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserManager;

import java.util.List;

import javax.annotation.Nonnull;

/**
 * Handles access control and creation of link entries.
 */
public class DriveLinkCreator implements LinkFeature
{

    /**
     * Folder the link is created in. It also supplies the server used for permission checks, entry
     * creation and observer notification.
     */
    private PersistentDriveEntry parentFolder;

    /**
     * Folder whose child list receives the link entry in place of the temporary folder.
     */
    private PersistentFolder linkStore;

    DriveLinkCreator( PersistentDriveEntry parentFolder, PersistentFolder linkStore )
    {
        this.parentFolder = parentFolder;
        this.linkStore = linkStore;
    }

    @Override
    public DriveEntry createLink( @Nonnull String name, DriveEntry entry ) throws DriveOperationConflictException
    {
        UserAccount account = UserManager.getInstance().getCurrentUserAccount();
        // Without a current user or without EDITOR permission on the parent, the else branch
        // throws a writeProtected conflict.
        if( account != null && parentFolder.getServer().getPermissionChecker().hasPermission( parentFolder.getID(), false, "EDITOR" ) )
        {
            if( DriveIDUtils.isShareID( entry.getID() ) )
            {
                throw DriveOperationConflictException.createSingleConflictException( false,
                    new DriveOperationConflictException.SingleEntryConflict( parentFolder.getID(), DriveOperationConflictException.CONFLICT.targetNotFound, DrivePlugin.MSG_SERVER.getMsg( "drive.entry.link.toShared" ) ) );
            }

            // find the correct mount
            MountManager mountManager = MountManager.getInstance();
            MountDescription description = null;
            String originID;
            Mount mount = entry.getFeature( DriveEntry.MOUNT );
            // A mount owned by another user is treated like no mount. The link then goes through
            // the current user's persistence mount, with the entry's own ID as origin.
            if( mount == null || !account.getID().equals( mount.getOwner() ) )
            {
                // create a mount of a virtual mount point
                List<MountDescription> userMounts = mountManager.getMountDescriptions( account.getID() );
                for( MountDescription desc : userMounts )
                {
                    // The first description from this provider is used. If the user has none, an
                    // internal description is added for them.
                    if( "PERSISTENCE_PROVIDER".equals( desc.getProvider() ) )
                    {
                        description = desc;
                        break;
                    }
                }
                if( description == null )
                {
                    description = mountManager.addInternalDescription( account.getID() );
                }
                originID = entry.getID();
            }
            else if( mount.isLinkRoot() )
            {
                // create a reference to real mount origin and source mount point
                description = mount.getDescription();
                // A link root with no link ID, or whose link ID is a mount ID, points at its
                // mount's root "/". Otherwise it points at the stored link ID.
                if( mount.getLinkID() == null || DriveIDUtils.isMountID( mount.getLinkID() ) )
                {
                    originID = "/";
                }
                else
                {
                    originID = mount.getLinkID();
                }
            }
            else
            {
                // create a new link on the existing mount
                description = mount.getDescription();
                originID = mount.getOriginID();
            }
            // A mount may yield no description. Then nothing is created and null is returned
            // instead of a conflict.
            if( description == null )
            {
                DrivePlugin.LOGGER.error( "Couldn't create a link to " + entry.getPath() );
                return null;
            }

            // create the folder with a new ID
            PersistentDriveEntry link = PersistentDriveEntry.createFolder( parentFolder, name, parentFolder.getServer() );
            // cleanup internal data
            linkStore.removeChild( link.getID() );
            // create the link entry and add it under the given name
            LinkDriveEntry linkEntry = LinkDriveEntry.create( link.getID(), description.getID().toString(), originID, parentFolder.getServer() );
            linkStore.addChild( linkEntry.getID(), name );
            // The event log entry is written only outside a running drive operation. Observers are
            // notified in both cases.
            if( DriveUtils.getOperation() == null )
            {
                DriveEventType.Create.logEntry( linkEntry );
            }
            parentFolder.getServer().notifyObservers( DriveObserver.EventType.CREATED, linkEntry );

            // register the link ID at the mount description
            mountManager.addMountsID( description.getID(), linkEntry.getID() );
            return linkEntry;
        }
        else
        {
            throw DriveOperationConflictException.createSingleConflictException( false,
                new DriveOperationConflictException.SingleEntryConflict( parentFolder.getID(), DriveOperationConflictException.CONFLICT.writeProtected ) );
        }
    }

}
