package com.inet.drive.server.persistence;

import com.inet.drive.DrivePlugin;
import com.inet.drive.api.DriveEntry;
import com.inet.drive.api.feature.Mount;
import com.inet.drive.api.mount.MountDescription;
import com.inet.id.GUID;
import com.inet.permissions.AccessDeniedException;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserAccountScope;
import com.inet.usersandgroups.api.user.UserManager;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * One mount element of a drive entry. All fields are fixed at construction. The description itself
 * is only handed out under the access check in getDescription.
 */
public class PersistenceMount implements Mount
{

    private final DriveEntry entry;

    private final MountDescription description;

    private final String originID;

    private final String linkID;

    private final boolean linkRoot;

    /**
     * Nested mount. The first constructor always sets it to null.
     */
    private final Mount child;

    /**
     * @param entry the entry that holds this mount element
     * @param description the description of the mount element
     * @param originID id of the original entry
     * @param linkID the id of the entry if the link is resolved
     * @param isRootEntry if this is the root entry of the link
     */
    public PersistenceMount( @Nonnull DriveEntry entry, @Nonnull MountDescription description, @Nonnull String originID,
                             @Nullable String linkID, boolean isRootEntry )
    {
        this.entry = entry;
        this.description = description;
        this.originID = originID;
        this.linkID = linkID;
        this.linkRoot = isRootEntry;
        child = null;
    }

    /**
     * Creates a mount element with a nested child mount.
     *
     * @param child the nested mount or null
     */
    public PersistenceMount( @Nonnull DriveEntry entry, @Nonnull MountDescription description, @Nonnull String originID,
                             @Nullable String linkID, boolean isRootEntry, @Nullable Mount child )
    {
        this.entry = entry;
        this.description = description;
        this.originID = originID;
        this.linkID = linkID;
        this.linkRoot = isRootEntry;
        this.child = child;
    }

    /** {@inheritDoc} */
    @Override
    public @Nonnull MountDescription getDescription()
    {
        // must be privileged or the owner of the description
        UserAccount account = UserManager.getInstance().getCurrentUserAccount();
        // Only a privileged account or the user owning the description gets it. Everyone else,
        // including a caller with no user, gets AccessDeniedException.
        if( !PersistencePermissionChecker.isPrivilegedAccount( account )
            && (account == null || !account.getID().equals( description.getUserID() )) )
        {
            throw new AccessDeniedException(
                    DrivePlugin.MSG_SERVER.getMsg( "drive.entry.accessdenied.mountdescription" ) );
        }
        return description;
    }

    /** {@inheritDoc} */
    @Override
    public @Nonnull String getProviderKey()
    {
        return description.getProvider();
    }

    /** {@inheritDoc} */
    @Override
    public @Nonnull String getOriginID()
    {
        return originID;
    }

    /** {@inheritDoc} */
    @Override
    public Mount getChild()
    {
        return child;
    }

    /** {@inheritDoc} */
    @Override
    public @Nonnull DriveEntry getEntry()
    {
        return entry;
    }

    /** {@inheritDoc} */
    @Override
    public @Nullable String getLinkID()
    {
        return linkID;
    }

    /**
     * Get the owner of the description
     *
     * @return the owner of the description
     */
    @Override
    public @Nonnull GUID getOwner()
    {
        // Privileged scope so the access check in getDescription passes, letting any caller read
        // the owner without reading the description.
        try( UserAccountScope scope = UserAccountScope.createPrivileged() )
        {
            return getDescription().getUserID();
        }
    }

    /** {@inheritDoc} */
    @Override
    public boolean isLinkRoot()
    {
        return linkRoot;
    }

    /** {@inheritDoc} */
    @Override
    public String toString()
    {
        // Built from the fields directly, so no access check runs and the child is not included.
        return "PersistenceMount{" + "entry=" + entry + ", description=" + description + ", originID='" + originID + '\''
               + ", linkID='" + linkID + '\'' + ", isRootEntry=" + linkRoot + '}';
    }
}
