package com.inet.drive.server.linked;

import com.inet.drive.DrivePlugin;
import com.inet.drive.api.DriveEntry;
import com.inet.drive.api.DriveIDUtils;
import com.inet.drive.api.DriveObserver;
import com.inet.drive.api.DriveUtils;
import com.inet.drive.api.feature.Mount;
import com.inet.drive.api.feature.Permissions;
import com.inet.drive.api.mount.MountDescription;
import com.inet.drive.webgui.server.DriveHolder;
import com.inet.id.GUID;
import com.inet.permissions.AccessDeniedException;
import com.inet.usersandgroups.api.user.UserAccountScope;
import com.inet.usersandgroups.api.user.UserManager;

import java.util.Arrays;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Helper methods for the access of linked entries.
 */
public class LinkUtils
{

    /**
     * To detect recursive usage of a mount we must capture the entry ID that
     * creates a link to the folder.
     */
    private static final ThreadLocal<String> currentEntryId = new ThreadLocal<>();

    /**
     * The account of the user that started the current linked operation in this thread.
     */
    private static final ThreadLocal<GUID> currentAccountId = new ThreadLocal<>();

    /**
     * Mount can be only used once per thread, include sub-folders.
     * Return null if entryId is already been captured in the current thread.
     *
     * @param entryId the entryID of the current mount
     * @return null, if the entry id was set before otherwise return the entry id.
     */
    public static String setCurrentEntryId( @Nullable String entryId )
    {
        // null always clears the slot. A non-null ID is stored only when the slot is empty.
        if( entryId == null ) {
            currentEntryId.remove();
        } else {
            // First value wins: a nested set keeps the captured ID and returns null, which is how
            // callers detect recursive use of a mount.
            if( currentEntryId.get() != null ) {
                DrivePlugin.LOGGER.debug( "Thread contain already a entry id " + currentEntryId.get() );
                return null;
            }
            currentEntryId.set( entryId );
        }
        return entryId;
    }

    /**
     * Get the current entry id for this thread of the entry that builds a link to another folder.
     *
     * @return the EntryID set with {@link #setCurrentEntryId(String)}
     */
    public static @Nullable String getCurrentEntryId()
    {
        return currentEntryId.get();
    }

    /**
     * Set the account of the user that started the current linked operation.
     *
     * @param accountId the account GUID, or null to remove it
     * @return null if an account id was already set in this thread, otherwise the given account id
     */
    public static GUID setCurrentAccountId( @Nullable GUID accountId )
    {
        if( accountId == null ) {
            currentAccountId.remove();
        } else {
            // Same first-wins rule as for the entry ID: an account that is already set is kept,
            // and null is returned.
            if( currentAccountId.get() != null ) {
                return null;
            }
            currentAccountId.set( accountId );
        }
        return accountId;
    }

    /**
     * Get the account of the user that started the current linked operation.
     *
     * @return the AccountGUID set with {@link #setCurrentAccountId(GUID)}
     */
    public static @Nullable GUID getCurrentAccountId()
    {
        return currentAccountId.get();
    }


    /**
     * Check the read access on DriveEntry entries.
     * @param entry the DriveEntry
     * @throws AccessDeniedException the access deny exception if the access not allowed
     */
    public static void checkReadAccess( @Nonnull DriveEntry entry ) throws AccessDeniedException
    {
        // required is true, so missing read access throws instead of returning false.
        hasPermission2( entry, true, Permissions.READ_ACCESS );
    }

    /**
     * Check editor permission on a link entry
     *
     * @param entry   the link entry
     * @param required true if exception must be raise otherwise simple check for
     * @return true if the user has the editor permission
     */
    public static boolean hasEditorPermission( @Nonnull DriveEntry entry, boolean required )
    {
        // "EDITOR" is the permission key checked on the link entry ID.
        return hasPermission2( entry, required, "EDITOR" );
    }

    /**
     * Check for some permissions on DriveEntry entries.
     *
     * @param entry       the DriveEntry
     * @param required   true if exception must be raise otherwise simple check for
     * @param permissions the permissions required
     * @return true if permitted
     * @throws AccessDeniedException the access deny exception if the access not allowed
     */
    public static boolean hasPermission2( @Nonnull DriveEntry entry, boolean required, @Nonnull String... permissions )
    {
        Mount mountFeature = entry.getFeature( DriveEntry.MOUNT );
        // Entries without a mount feature or without a link ID always pass, with no permission
        // lookup.
        if( mountFeature == null || mountFeature.getLinkID() == null ) {
            // no link -> no problem
            return true;
        }
        String linkEntryID = mountFeature.getLinkID();
        // The permission is checked on the link entry ID, not on the entry itself.
        boolean hasPermission = DriveHolder.getDrive().getPermissionChecker().hasPermission( linkEntryID, false, permissions );
        if( required && !hasPermission ) {
            // The permission list is rendered with Arrays.toString, so a single EDITOR permission
            // appears as "[EDITOR]".
            throw new AccessDeniedException(
                DrivePlugin.MSG_SERVER.getMsg( "drive.entry.accessdenied.mount", linkEntryID, Arrays.toString(permissions) ) );
        }
        return hasPermission;
    }

    /**
     * Resolve the entry with the TargetMountRootID of the MountDescription
     * (It represent the folder that is mounted).
     *
     * @param mountDescription the description of the mount
     * @param entry the entry to resolve
     * @return the drive entry
     */
    public static DriveEntry resolveMountRoot( MountDescription mountDescription, DriveEntry entry )
    {
        // The entry ID is mapped to a mount root ID that contains the mount ID, and that ID is
        // resolved again in the drive.
        return DriveHolder.getDrive().resolve( DriveIDUtils.getMountRootID( mountDescription.getID(), entry.getID() ) );
    }

    /**
     * Notify all observers of the link folder. Observers can be used to log operations of
     * users in folders that are accessed using a link.
     *
     * @param mountDescription the description of the mount
     * @param eventType        the type of the event
     * @param entry            the DriveEntry that is subject to change
     * @param <T> the type of the DriveEntry
     */
    public static <T> void notifyMountObservers( MountDescription mountDescription, DriveObserver.EventType<T> eventType, T entry )
    {
        if( !mountDescription.getProvider().equals( "PERSISTENCE_PROVIDER" ) ) {
            // no observer usage for persistent mounts
            DriveHolder.getDrive().notifyObservers( eventType, entry );
        }
    }

    /**
     * Check if the entry is a stand alone link: it is not of the persistence extension,
     * no drive operation is running and its mount feature has no child.
     *
     * @param linkEntry the actual link to the data (the last folder)
     * @return true if it is a stand alone link otherwise false
     */
    public static boolean isStandaloneLink( DriveEntry linkEntry )
    {
        // The result is false for persistence entries and whenever a drive operation is running.
        if( !"PERSISTENCE_PROVIDER".equals( linkEntry.getExtensionName() ) && DriveUtils.getOperation() == null ) {
            // without operation we can use the mount feature to check for a link
            Mount linkMountFeature = linkEntry.getFeature( DriveEntry.MOUNT );
            // The entry is a stand-alone link only if its mount feature exists and has no child.
            return linkMountFeature != null && linkMountFeature.getChild() == null;
        }
        return false;
    }

    /**
     * The type parameter E lets a task throw a checked exception, which runAsUser passes on
     * unchanged.
     */
    interface UserScopedTask<T, E extends Throwable>
    {
        T execute() throws E;
    }

    /**
     * Run a task using the permissions of the user that has configured the link mount.
     *
     * @param <T>         the return type of the operation
     * @param <E>         a throwable type that is thrown by the task
     * @param linkId      the ID of the entry containing the link. This is used to check permissions.
     * @param description the mount description of the link
     * @param task        the task to run
     * @return the result of the task
     * @throws E if the task throws an exception
     */
    public static <T, E extends Throwable> T runAsUser( @Nonnull String linkId, @Nonnull MountDescription description,
                                                 @Nonnull UserScopedTask<T, E> task ) throws E
    {
        String entryId = null;
        GUID accountId = null;
        try {
            // Both thread locals are set before the scope switch. That way the account captured on
            // the next line is the caller's, not the mount owner's.
            entryId = LinkUtils.setCurrentEntryId( linkId );
            accountId = LinkUtils.setCurrentAccountId( UserManager.getInstance().getCurrentUserAccountID() );
            // The task runs as the user stored in the mount description, and the scope is restored
            // when the task returns or throws.
            try( UserAccountScope ignore = UserAccountScope.create( description.getUserID() ) ) {
                return task.execute();
            }
        } finally {
            // remove the entryID and accountID from the current thread
            if( entryId != null ) {
                LinkUtils.setCurrentEntryId( null );
            }
            // Each thread local is cleared by the call that set it, even when the task throws, so a
            // pooled thread does not carry them into later work.
            if( accountId != null ) {
                LinkUtils.setCurrentAccountId( null );
            }
        }
    }

}
