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

import java.io.IOException;
import java.util.Objects;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

/**
 * Removes a registered mount.
 * 
 * <p><b>Service Method:</b> <code>drive.mounts.delete</code></p>
 */
public class MountDeleteHandler extends ServiceMethod<SingleIDData, Void>
{

    /**
     * Remove a registered mount.
     * 
     * @param request The HTTP servlet request.
     * @param response The HTTP servlet response.
     * @param dataList the <code>ID</code> of the mount to remove
     * @return an empty object
     * @throws IOException if something went wrong
     */
    public Void deleteMount( HttpServletRequest request, HttpServletResponse response, SingleIDData dataList ) throws IOException
    {
        MountManager mountManager = MountManager.getInstance();
        MountDescription mountDescription = mountManager.getMountDescription( GUID.valueOf( dataList.getId() ) );
        if( mountDescription == null )
        {
            throw new ClientMessageException( DrivePlugin.MSG.getMsg( "mount.error.notregistered", dataList.getId() ) );
        }
        if( !SystemPermissionChecker.isAdministrator() && !Objects.equals( mountDescription.getUserID(), UserManager.getInstance().getCurrentUserAccountID() ) )
        {//only administrators and the user who created the mount can delete the mount
            throw new ClientMessageException( DrivePlugin.MSG.getMsg( "mount.error.nodeletepermission", mountDescription.getName() ) );
        }
        mountManager.removeMountDescription( mountDescription );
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
        return 1;
    }

    @Override
    public Void invoke( HttpServletRequest request, HttpServletResponse response, SingleIDData data ) throws IOException
    {
        return deleteMount( request, response, data );
    }
}
