/*
 * Handles the drive.mounts.delete call. It looks up the mount description by the GUID parsed from
 * the request and lets only an administrator or the description's own user remove it through
 * MountManager, then returns null. A missing description or a refused permission ends the call
 * with a ClientMessageException that carries a localized message naming the id or the mount.
 */
package com.inet.drive.webgui.server.handler;

import com.inet.drive.DrivePlugin;
import com.inet.drive.api.mount.MountDescription;
import com.inet.drive.api.mount.MountManager;
import com.inet.drive.webgui.server.data.SingleIDData;
import com.inet.http.ClientMessageException;
import com.inet.id.GUID;
import com.inet.permissions.SystemPermissionChecker;
import com.inet.remote.gui.angular.ServiceMethod;
import com.inet.usersandgroups.api.user.UserManager;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.Objects;

public class DeleteMountMethod extends ServiceMethod<SingleIDData, Void>
{
    /**
     * Delete method.
     *
     * @param request the http request
     * @param response the http response
     * @param id to delete the mount description
     * @return null
     * @throws IOException a io error
     */
    public Void deleteMount( HttpServletRequest request, HttpServletResponse response, SingleIDData id )
            throws IOException
    {
        MountManager manager = MountManager.getInstance();

        MountDescription mountDescription = manager.getMountDescription( GUID.valueOf( id.getId() ) );
        if( mountDescription == null )
        {
            throw new ClientMessageException( DrivePlugin.MSG.getMsg( "mount.error.notregistered", id.getId() ) );
        }
        // A non-administrator passes only when the description's user id equals the current
        // account id, compared with Objects.equals.
        if( !SystemPermissionChecker.isAdministrator() && !Objects.equals( mountDescription.getUserID(), UserManager.getInstance().getCurrentUserAccountID() ) )
        {
            throw new ClientMessageException( DrivePlugin.MSG.getMsg( "mount.error.nodeletepermission", mountDescription.getName() ) );
        }
        // Removal is reached only after the existence and permission checks have both passed.
        manager.removeMountDescription( mountDescription );

        return null;
    }

    @Override
    public String getMethodName()
    {
        return "drive.mounts.delete";
    }

    @Override
    public short getMethodType()
    {
        // Type 1, like the other handlers here that take and return data objects instead of
        // writing to the response.
        return 1;
    }

    @Override
    public Void invoke( HttpServletRequest request, HttpServletResponse response, SingleIDData input )
            throws IOException
    {
        return deleteMount( request, response, input );
    }
}
