/*
 * Removes sharing from one drive entry, served as drive.share.remove through invoke. removeShare
 * needs the system access check, an existing entry with ShareFeature and EDITOR rights on it. It
 * then clears the share data, the anonymous links, or both, depending on which of the two system
 * permissions the caller holds on their own. It returns null on success, and anything else fails
 * with a client message.
 */
package com.inet.drive.webgui.server.actions.share;

import com.inet.drive.DrivePlugin;
import com.inet.drive.api.Drive;
import com.inet.drive.api.DriveEntry;
import com.inet.drive.api.DrivePermission;
import com.inet.drive.api.feature.ShareFeature;
import com.inet.drive.webgui.server.DriveHolder;
import com.inet.drive.webgui.server.data.SetPermissionsWarning;
import com.inet.drive.webgui.server.data.SingleIDData;
import com.inet.http.ClientMessageException;
import com.inet.permissions.AccessDeniedException;
import com.inet.permissions.Permission;
import com.inet.permissions.SystemPermissionChecker;
import com.inet.remote.gui.angular.ServiceMethod;
import com.inet.usersandgroups.UsersAndGroups;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Starts a remote method call to drive.share.remove
 */
public class ShareRemoveAction extends ServiceMethod<SingleIDData, SetPermissionsWarning>
{

    /**
     * @see com.inet.remote.gui.angular.ServiceMethod#getMethodName()
     */
    @Override
    public String getMethodName()
    {
        return "drive.share.remove";
    }

    /**
     * @see com.inet.remote.gui.angular.ServiceMethod#getMethodType()
     */
    @Override
    public short getMethodType()
    {
        return 1;
    }

    /**
     * @param request the servlet request
     * @param response the servlet response
     * @param data the ID of the entry sent by the client
     * @return always null
     * @throws IOException on unhandled problems with the servlet response {@link HttpServletResponse#sendError(int)}
     */
    public SetPermissionsWarning removeShare( @Nonnull HttpServletRequest request, @Nonnull HttpServletResponse response,
                                           SingleIDData data ) throws IOException
    {
        // On denial the exception lists both permissions, unlike the dialog action, which names
        // only one.
        if (!SystemPermissionChecker.checkAccess(UsersAndGroups.PERMISSION_USERS_AND_GROUPS_MANAGER, DrivePermission.DRIVE_SHARE_LINK_PERMISSION)) {
            throw new AccessDeniedException(false, new Permission[]{UsersAndGroups.PERMISSION_USERS_AND_GROUPS_MANAGER, DrivePermission.DRIVE_SHARE_LINK_PERMISSION});
        }
        @Nullable
        String id = data.getId();

        DriveEntry entry = DriveHolder.getDrive().resolve( id );
        // If any condition fails, including a missing entry or missing EDITOR rights, control
        // falls through to the noaccess message at the end.
        if( entry != null && entry.exists() && entry.hasFeature( ShareFeature.class ) &&
                Drive.getInstance().getPermissionChecker().hasPermission(entry.getID(), false, "EDITOR" ) )
        {
        	@Nullable
            ShareFeature feature = entry.getFeature( ShareFeature.class );
            // hasFeature was just checked; if getFeature still yields null, the method returns
            // null quietly.
            if (feature == null) {
                return null;
            }
            // Share data is set to null only for a caller holding the users-and-groups manager
            // permission.
            if (SystemPermissionChecker.checkAccess(UsersAndGroups.PERMISSION_USERS_AND_GROUPS_MANAGER)) {
            	feature.setShareData( null );
            }
            // Anonymous links are cleared only with the share-link permission. A caller with just
            // one of the two permissions gets only that half of the removal.
            if (SystemPermissionChecker.checkAccess(DrivePermission.DRIVE_SHARE_LINK_PERMISSION)) {
                feature.clearShares();
            }
            // Null is returned even if neither branch ran.
            return null;
        }
        // The message is built from the raw ID, since the entry may not have resolved.
        throw new ClientMessageException( DrivePlugin.MSG_SERVER.getMsg( "permissions.error.noaccess", id ) );
    }

    /**
     * @see com.inet.remote.gui.angular.ServiceMethod#invoke(HttpServletRequest, HttpServletResponse, Object)
     */
    @Override
    public SetPermissionsWarning invoke( @Nonnull HttpServletRequest request, @Nonnull HttpServletResponse response, SingleIDData data )
            throws IOException
    {
        return removeShare( request, response, data );
    }
}
