package com.inet.drive.webgui.server.handler;

import com.inet.drive.api.mount.MountDescription;
import com.inet.drive.api.mount.MountManager;
import com.inet.drive.webgui.pluginapi.MountUIHelper;
import com.inet.drive.webgui.server.data.MountDescriptionData;
import com.inet.drive.webgui.server.data.SingleIDData;
import com.inet.remote.gui.angular.ServiceMethod;
import com.inet.usersandgroups.api.user.UserManager;

import java.io.IOException;
import java.util.Map;

import javax.annotation.Nonnull;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

/**
 * Saves a new or an existing mount.
 * 
 * <p><b>Service Method:</b> <code>drive.mount.create</code></p>
 */
public class MountSaveHandler extends ServiceMethod<MountDescriptionData, SingleIDData> {

    /**
     * Register a new Mount or update an existing one.
     * The name is not checked for possible duplications.
     * 
     * @param request the http request
     * @param response the http response
     * @param requested the mount info send by the client
     * @return id of the saved mount
     * @throws IOException if request or response could not be read
     */
    public SingleIDData saveMount( HttpServletRequest request, HttpServletResponse response, MountDescriptionData requested ) throws IOException
    {
        MountManager mountManager = MountManager.getInstance();
        MountDescription newMountDescription;
        MountDescription existingMountDescription = requested.getId() != null ? mountManager.getMountDescription( requested.getId() ) : null;
        Map<String, String> mountConfig = requested.getMountConfig();
        MountUIHelper.resolvePassword( mountConfig );

        //The edit dialogue was opened, mount was already created
        if( existingMountDescription != null )
        {
            String refreshToken = existingMountDescription.getProviderConfig().get( "refreshToken" );
            if( refreshToken != null && requested.getToken() == null )
            {
                mountConfig.put( "refreshToken", refreshToken );

            }

            existingMountDescription.setProviderConfig( mountConfig );
            if( !existingMountDescription.getName().equals( requested.getName() ) )
            {
                existingMountDescription.setName( requested.getName() );
            }
            newMountDescription = existingMountDescription;

            if( requested.getToken() != null )
            {
                @Nonnull
                Map<String, String> providerConfig = existingMountDescription.getProviderConfig();
                providerConfig.put( "refreshToken", requested.getToken() );
                existingMountDescription.setProviderConfig( providerConfig );
            }
        }
        else
        {
            newMountDescription = mountManager.addMountDescription( requested.getProvider(), mountConfig,
                                                                    UserManager.getInstance().getCurrentUserAccountID(), requested.getName() );
        }

        return new SingleIDData( newMountDescription.getID().toString() );
    }

    @Override
    public String getMethodName()
    {
        return "drive.mount.create";
    }

    @Override
    public short getMethodType()
    {
        return 1;
    }

    @Override
    public SingleIDData invoke( HttpServletRequest request, HttpServletResponse response, MountDescriptionData data ) throws IOException
    {
        return saveMount( request, response, data );
    }
}
