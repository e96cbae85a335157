/*
 * Creates a link entry inside a persistent folder that points at another Drive entry through a
 * mount description owned by the current user. createLink first checks that the caller holds
 * EDITOR permission on the folder entry. It then picks or creates a persistence-provider mount
 * description, or reuses the target's own description when the current user owns that mount, and
 * works out the link root. Finally it swaps a fresh folder entry for a link entry in the child
 * list, notifies observers and registers the link with the mount manager.
 */
package com.inet.drive.server.persistence;

import com.inet.drive.DrivePlugin;
import com.inet.drive.api.DriveEntry;
import com.inet.drive.api.DriveIDUtils;
import com.inet.drive.api.DriveObserver;
import com.inet.drive.api.DriveOperationConflictException;
import com.inet.drive.api.DriveOperationConflictException.CONFLICT;
import com.inet.drive.api.DriveOperationConflictException.SingleEntryConflict;
import com.inet.drive.api.feature.LinkFeature;
import com.inet.drive.api.feature.Mount;
import com.inet.drive.api.mount.MountDescription;
import com.inet.drive.api.mount.MountManager;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserManager;

import java.util.HashMap;

/**
 * Implementation of createLink for persistent Drive entries
 *
 */
public class LinkFactory implements LinkFeature {

    private PersistenceDriveEntry entry;

    private PersistentFolder folder;

    LinkFactory(PersistenceDriveEntry entry, PersistentFolder folder) {
        this.entry = entry;
        this.folder = folder;
    }

    @Override
    public DriveEntry createLink(String name, DriveEntry target) throws DriveOperationConflictException {
        UserAccount account = UserManager.getInstance().getCurrentUserAccount();
        // With no current user or no EDITOR rights on this entry, a write-protected conflict is
        // thrown before anything changes.
        if (account == null || !entry.getServer().getPermissionChecker().hasPermission(entry.getID(), false, "EDITOR")) {
            throw DriveOperationConflictException.createSingeConflictException(false, new SingleEntryConflict(entry.getID(), CONFLICT.writeProtected));
        }
        MountManager manager = MountManager.getInstance();

        MountDescription desc = null;
        String linkRoot = null;
        Mount mount = target.getFeature(DriveEntry.MOUNT);
        // use a mount description of the current user
        if (mount == null || !account.getID().equals(mount.getOwner())) {
            // The first description with the persistence provider is used, and any later ones are
            // ignored.
            for (MountDescription d : manager.getMountDescriptions(account.getID())) {
                if ("PERSISTENCE_PROVIDER".equals(d.getProvider())) {
                    desc = d;
                    break;
                }
            }
            if (desc == null) { // add a new mount description for the current user
                desc = manager.addMountDescription("PERSISTENCE_PROVIDER", new HashMap<>(), account.getID());
            }
            linkRoot = target.getID();
        } else { // the target is a mount of the current user so use the same id
            desc = mount.getDescription();
            if (mount.isLinkRoot()) {
                // A link root with no link ID, or with a mount ID, maps to "/". Otherwise the
                // stored link ID is kept.
                linkRoot = mount.getLinkID() == null || DriveIDUtils.isMountID(mount.getLinkID()) ? "/" : mount.getLinkID();
            } else {
                linkRoot = mount.getOriginID();
            }
        }
        // Reached when the target's mount has no description. No entry is created and the caller
        // gets null.
        if (desc == null) {
            DrivePlugin.LOGGER.error("Couldn't create a link to " + target.getPath());
            return null;
        }

        // create a folder entry for the link and remove it from the children list
        PersistenceDriveEntry folderEntry = PersistenceDriveEntry.createFolderEntry(entry, name, entry.getServer());
        // The folder entry only supplies the ID for the link. Removing it keeps the folder from
        // listing both it and the link under the same name.
        folder.removeChild(folderEntry.getID());

        // create the link entry and add it as child
        LinkDriveEntry2 linkEntry = LinkDriveEntry2.createLink(folderEntry.getID(), desc.getID().toString(), linkRoot, entry.getServer());
        folder.addChild(linkEntry.getID(), name, true);
        entry.getServer().notifyObservers(DriveObserver.EventType.CREATED, linkEntry);

        // This runs last, after the link is already a child and observers have been told.
        manager.addMountsID(desc.getID(), linkEntry.getID());

        return linkEntry;
    }

}
