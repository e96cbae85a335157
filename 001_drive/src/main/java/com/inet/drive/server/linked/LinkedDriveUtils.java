package com.inet.drive.server.linked;

import com.inet.drive.DrivePlugin;
import com.inet.drive.api.Drive;
import com.inet.drive.api.DriveEntry;
import com.inet.drive.api.DriveIDUtils;
import com.inet.drive.api.DriveObserver;
import com.inet.drive.api.feature.Mount;
import com.inet.drive.api.feature.Permissions;
import com.inet.drive.api.mount.MountDescription;
import com.inet.permissions.AccessDeniedException;

import java.util.Arrays;

import javax.annotation.Nonnull;

/**
 * Utils for linked {@link DriveEntry}.
 *
 */
public class LinkedDriveUtils
{

    /**
     * Checks if the current user has read access to the entry.
     * 
     * @param entry to check
     * @throws AccessDeniedException when access is denied
     */
    public static void checkReadAccess( @Nonnull DriveEntry entry ) throws AccessDeniedException
    {
        // Passes throwOnDenied as true, so a denial throws and the boolean result is never needed.
        hasPermission2( entry, true, Permissions.READ_ACCESS );
    }

    /**
     * Checks whether the current user has edit access to the entry.
     * @param entry to check
     * @param throwOnDenied whether to throw an exception if access is denied or just to return false
     * @return true if access is allowed, false if access denied
     */
    public static boolean hasEditAccess( @Nonnull DriveEntry entry, boolean throwOnDenied )
    {
        // Edit access is checked as the "EDITOR" permission.
        return hasPermission2( entry, throwOnDenied, "EDITOR" );
    }

    /**
     * Checks whether the current user has the given permission for the entry.
     * 
     * @param entry to check
     * @param throwOnDenied whether to throw an exeception if access is denied or just to return false
     * @param permission the permission to check
     * @return true, f the current user has the given permission, otherwise false
     */
    public static boolean hasPermission2( @Nonnull DriveEntry entry, boolean throwOnDenied, @Nonnull String... permission )
    {
        boolean hasPermission;
        Mount mount = entry.getFeature( DriveEntry.MOUNT );
        // Only entries whose mount has a link ID are checked. All other entries, including
        // unmounted ones, are allowed at 403.
        if( mount != null && mount.getLinkID() != null )
        {
            String linked = mount.getLinkID();
            // The permission is checked on the link ID, not on the entry's own ID, and the
            // permission array is passed on unchanged.
            hasPermission = Drive.getInstance().getPermissionChecker().hasPermission( linked, false, permission );
            if( throwOnDenied && !hasPermission )
            {
                // The message holds the link ID and the permission list in Arrays.toString form,
                // e.g. "[EDITOR]".
                throw new AccessDeniedException( DrivePlugin.MSG_SERVER.getMsg( "drive.entry.accessdenied.mount",
                                                                                linked,
                                                                                Arrays.toString( permission ) ) );
            }
        }
        else
        {
            hasPermission = true;
        }

        return hasPermission;
    }

    /**
     * @param description of the mount
     * @param dataEntry for the entry
     * @return the entry the corresponding entry in the drive of the mount entry
     */
    public static DriveEntry resolveMountEntry( MountDescription description, DriveEntry dataEntry )
    {
        // The data entry's ID is first mapped into the mount's root ID space and then resolved
        // through the drive.
        return Drive.getInstance().resolve( DriveIDUtils.getMountRootID( description.getID(), dataEntry.getID() ) );
    }

    /**
     * Notifies the {@link DriveObserver} of an event.
     * 
     * @param description of the mount
     * @param type the event type
     * @param entry the entry changed
     */
    public static <T> void notifyEvent( MountDescription description, DriveObserver.EventType<T> type, T entry )
    {
        // Events are suppressed for PERSISTENCE_PROVIDER. A null provider throws
        // NullPointerException here because equals is called on it.
        if( !description.getProvider().equals( "PERSISTENCE_PROVIDER" ) )
        {
            // Notify observers
            Drive.getInstance().notifyObservers( type, entry );
        }
    }

}
