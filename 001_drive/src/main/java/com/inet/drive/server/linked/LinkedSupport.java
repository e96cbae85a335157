package com.inet.drive.server.linked;

import com.inet.drive.DrivePlugin;
import com.inet.drive.api.DriveEntry;
import com.inet.drive.api.DriveIDUtils;
import com.inet.drive.api.DriveObserver;
import com.inet.drive.api.DriveUtils;
import com.inet.drive.api.feature.Mount;
import com.inet.drive.api.feature.Permissions;
import com.inet.drive.api.mount.MountDescription;
import com.inet.id.GUID;
import com.inet.permissions.AccessDeniedException;
import com.inet.usersandgroups.api.user.UserAccountScope;
import com.inet.usersandgroups.api.user.UserManager;

import java.util.Arrays;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Static helpers for linked entries: thread local state, access checks, notifications and event log decisions.
 */
public class LinkedSupport
{
    /**
     * Set by runInScope and cleared in its finally block.
     */
    private static final ThreadLocal<String> entryId = new ThreadLocal<>();
    private static final ThreadLocal<GUID> currentUserId = new ThreadLocal<>();

    /**
     * Sets or clears the thread local entry id.
     *
     * @param id set a id of a qualified entry, or <code>null</code> to clear it
     * @return id, or <code>null</code> if an entry id was already set
     */
    public static String setEntryId(@Nullable String id)
    {
        if (id == null)
        {
            entryId.remove();
        }
        else
        {
            // The first id set wins; a later call keeps it and returns null.
            if (LinkedSupport.entryId.get() != null)
            {
                DrivePlugin.LOGGER.debug( "Thread contain already a entry id " + LinkedSupport.entryId.get() );
                return null;
            }
            LinkedSupport.entryId.set( id );
        }
        return id;
    }

    /**
     * Get the entry id of the current processed entry.
     *
     * @return entryID or null
     */
    @Nullable
    public static String getEntryId()
    {
        return entryId.get();
    }

    /**
     * Sets or clears the thread local id of the user who started the current operation.
     *
     * @param guid the user id, or <code>null</code> to clear it
     * @return guid, or <code>null</code> if a user id was already set
     */
    public static GUID setCurrentUserId(@Nullable GUID guid)
    {
        if (guid == null)
        {
            currentUserId.remove();
        }
        else
        {
            if (LinkedSupport.currentUserId.get() != null)
            {
                // Like setEntryId, the first value wins, but nothing is logged.
                return null;
            }
            currentUserId.set(guid);
        }
        return guid;
    }

    /**
     * Get the current user id of the processed entry.
     *
     * @return currentUserId or null
     */
    @Nullable
    public static GUID getCurrentUserId()
    {
        return currentUserId.get();
    }

    /**
     * If the entry has a mount check the read access if not throw an {@link AccessDeniedException}.
     *
     * @param entry the entry on the server to check based on the linked id
     * @throws AccessDeniedException if the current user has no read access for the entry
     */
    public static void checkReadAccess(@Nonnull DriveEntry entry) throws AccessDeniedException
    {
        // Throws when access is denied, so the boolean result is not needed.
        hasAccess(entry, true, Permissions.READ_ACCESS);
    }

    /**
     * If the entry has a mount check the edit access.
     *
     * @param entry the entry on the server to check based on the linked id
     * @param throwIfDenied throws a {@link AccessDeniedException} with a appropriate message
     * @return true if the user has access on the linked entry else false
     * @throws AccessDeniedException if throwIfDenied is set and the current user has no edit access for the entry
     */
    public static boolean hasEditAccess(@Nonnull DriveEntry entry, boolean throwIfDenied)
    {
        return hasAccess(entry, throwIfDenied, "EDITOR");
    }

    /**
     * If the entry has a mount check the access.
     *
     * @param entry the entry on the server to check based on the linked id
     * @param throwIfDenied throws a {@link AccessDeniedException} with a appropriate message
     * @param rights the rights to check
     * @return true if the user has access on the linked entry else false
     * @throws AccessDeniedException if throwIfDenied is set and the current user has not all given rights for the entry
     */
    public static boolean hasAccess(@Nonnull DriveEntry entry, boolean throwIfDenied, @Nonnull String... rights)
    {
        Mount mount = entry.getFeature( DriveEntry.MOUNT );
        // Entries without a mount or link id always pass; no permission is checked for them.
        if (mount != null && mount.getLinkID() != null)
        {
            String linkID = mount.getLinkID();
            // The permission is checked on the link id, not on the entry's own id.
            boolean hasAccess = com.inet.drive.webgui.server.DriveHolder.getDrive().getPermissionChecker().hasPermission(linkID, false, rights);
            if (throwIfDenied && !hasAccess)
            {
                // The rights are formatted by Arrays.toString, e.g. "[EDITOR]".
                throw new AccessDeniedException(DrivePlugin.MSG_SERVER.getMsg("drive.entry.accessdenied.mount",
                                                                  linkID, Arrays.toString(rights)));
            }
            return hasAccess;
        }
        return true;
    }

    /**
     * Resolve an entry to the proxy entry.
     * @param mountDescription the mount description of the absolute linked root.
     * @param newEntry the relative linked root or content.
     * @return the drive entry on the server side.
     */
    public static DriveEntry resolveEntry(MountDescription mountDescription, DriveEntry newEntry)
    {
        // Maps a mount-internal id to its mount root id and resolves that on the server.
        return com.inet.drive.webgui.server.DriveHolder.getDrive().resolve(DriveIDUtils.getMountRootID(mountDescription.getID(), newEntry.getID()));
    }

    /**
     * Notifies the observers of the drive, unless the mount uses the persistence provider.
     * @param mountDescription the mount describing the root to identify correct provider.
     * @param type the event type.
     * @param content the event content
     * @param <T> the real type of the event content.
     */
    public static <T> void notifyObservers2(MountDescription mountDescription, DriveObserver.EventType<T> type, T content)
    {
        if (!mountDescription.getProvider().equals("PERSISTENCE_PROVIDER"))
        {
            com.inet.drive.webgui.server.DriveHolder.getDrive().notifyObservers( type, content );
        }
    }

    /**
     * Test if the event log must be written. <br>
     * This is not the case for the persistence provider, while an operation is running or if the mount has a child.
     * @param entry to check
     * @return true if the event log must be written.
     */
    public static boolean needsEventLog(DriveEntry entry)
    {
        // The provider is taken from the entry's extension name. No log while an operation is
        // running (getOperation not null).
        if (!"PERSISTENCE_PROVIDER".equals(entry.getExtensionName()) && DriveUtils.getOperation() == null)
        {
            Mount mount = entry.getFeature( DriveEntry.MOUNT );
            // Only mounts without a child need the log; an entry without a mount needs none.
            return mount != null && mount.getChild() == null;
        }
        return false;
    }

    /**
     * Runs an operation in the scope of the mounted user id and with the entry id set for the current thread.
     * The execution is synchron execution.
     *
     * @param <T> the return type of {@link Operation#execute()}
     * @param <E> the expected exceptions which can thrown on {@link Operation#execute()}
     * @param entryID entry id of the processed entry
     * @param mountDescription the mount description to specify the mount which needs to be accessed
     * @param operation the operation which will be execute in the right scope
     * @return the result of the {@link Operation#execute()}
     * @throws E from the given operation.
     */
    public static <T, E extends Throwable> T runInScope(@Nonnull String entryID, @Nonnull MountDescription mountDescription, @Nonnull Operation<T, E> operation) throws E
    {
        String setId = null;
        GUID setUser = null;
        try
        {
            // Set inside try, so the finally clears them even if setting fails.
            setId = setEntryId(entryID);
            // Captured before the scope switch, so it records the calling user, not the mount
            // user.
            setUser = setCurrentUserId(UserManager.getInstance().getCurrentUserAccountID());
            // The scope closes before the finally clears the thread locals.
            try (UserAccountScope scope = UserAccountScope.create(mountDescription.getUserID()))
            {
                return operation.execute();
            }
        }
        finally
        {
           // Each value is cleared only if this call set it, so an outer call keeps its values.
           if (setId != null)
           {
               setEntryId(null);
           }
           if (setUser != null)
           {
               setCurrentUserId((GUID)null);
           }
        }
    }

    /**
     * The generic E lets checked exceptions such as DriveOperationConflictException pass through
     * runInScope with their type.
     */
    interface Operation<T, E extends Throwable>
    {
        T execute() throws E;
    }

}
