/*
 * Serves the 16-pixel icon of a user group's type: the groupid parameter is parsed to a GUID, the
 * group is looked up in the user group manager, and the first GroupTypeDef registered with the
 * plugin manager whose group type equals the group's type supplies the icon URL.
 */
package com.inet.drive.webgui.server.handler;

import com.inet.id.GUID;
import com.inet.plugin.ServerPluginManager;
import com.inet.remote.gui.angular.AngularContentService;
import com.inet.remote.gui.angular.ServiceMethod;
import com.inet.usersandgroups.api.groups.GroupType;
import com.inet.usersandgroups.api.groups.GroupTypeDef;
import com.inet.usersandgroups.api.groups.UserGroupInfo;
import com.inet.usersandgroups.api.groups.UserGroupManager;

import java.io.IOException;
import java.util.List;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

/**
 * handle request for a group icon
 */
public class GroupIconHandler extends ServiceMethod<Void, Void>
{

    @Override
    public Void invoke( HttpServletRequest request, HttpServletResponse response, Void data )
        throws IOException
    {
        GUID guid = null;
        // An unparsable id, an unknown group, or a type with no matching definition ends the
        // request without writing a body.
        try
        {
            guid = GUID.valueOf( request.getParameter( "groupid" ) );
        }
        catch( IllegalArgumentException iae )
        {
            return null;
        }
        UserGroupInfo userGroupInfo = UserGroupManager.getInstance().getGroup( guid );
        if( userGroupInfo == null )
        {
            return null;
        }

        GroupType groupType = userGroupInfo.getType();
        List<GroupTypeDef> groupTypes = ServerPluginManager.getInstance().get( GroupTypeDef.class );
        for( GroupTypeDef groupTypeDef : groupTypes )
        {
            // Only the first matching definition is served; the method returns right after it.
            if( groupType.equals( groupTypeDef.getGroupType() ) )
            {
                AngularContentService.serveStaticContent( request, response, groupTypeDef.getIconURL( 16 ),
                                                          "/ticketlist", true );
                return null;
            }
        }

        return null;
    }

    @Override
    public String getMethodName()
    {
        return "permissions.groupicon";
    }

    @Override
    public short getMethodType()
    {
        return 2;
    }
}
