package com.inet.drive.webgui.server.handler;

import com.inet.drive.api.mount.MountDescription;
import com.inet.drive.api.mount.MountManager;
import com.inet.drive.webgui.server.data.IDandName;
import com.inet.drive.webgui.server.data.SingleIDData;
import com.inet.remote.gui.angular.ServiceMethod;

import java.io.IOException;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

/**
 * Checks if a name for a mount is already occupied
 * 
 * <p><b>Service Method:</b> <code>drive.mount.checkname</code></p>
 */
public class CheckMountNameHandler extends ServiceMethod<IDandName, SingleIDData> {

    /**
     * Service method that returns the ID of an existing mount with the given mount name
     * The given name will not match with the mount description of the current mount
     * 
     * @param request the http request
     * @param response the http response
     * @param idandname the name to check and the ID of the current mount
     * @return id of the mount
     * @throws IOException if request or response could not be read
     */
    public SingleIDData checkName( HttpServletRequest request, HttpServletResponse response, IDandName idandname ) throws IOException
    {
        MountManager mountManager = MountManager.getInstance();
        String name = idandname.getName();
        if( name == null )
        {
            return new SingleIDData();
        }
        for( MountDescription mountDescription : mountManager.getAllMountDescriptions() )
        {
            if( name.equals( mountDescription.getName() ) )
            {
                if( !mountDescription.getID().toString().equals( idandname.getId() ) )
                {
                    return new SingleIDData( mountDescription.getID().toString() );
                }
            }
        }
        return new SingleIDData();
    }

    @Override
    public String getMethodName()
    {
        return "drive.mount.checkname";
    }

    @Override
    public short getMethodType()
    {
        return 1;
    }

    @Override
    public SingleIDData invoke( HttpServletRequest request, HttpServletResponse response, IDandName data ) throws IOException
    {
        return checkName( request, response, data );
    }
}
