/*
 * Makes a hidden share visible again for the current user. The share is looked up by the request
 * id, and it is shown only if that user is named in its user permissions or belongs to a group
 * named in its group permissions. The user's sessions then receive an entry-details event for the
 * SharedWithMe root so their view refreshes.
 */
package com.inet.drive.webgui.server.actions.share;

import com.inet.drive.api.Drive;
import com.inet.drive.api.DriveEntry;
import com.inet.drive.api.feature.ShareData;
import com.inet.drive.server.sharing.ShareManager;
import com.inet.drive.webgui.server.data.SingleIDData;
import com.inet.drive.webgui.server.events.DriveEventSender;
import com.inet.drive.webgui.server.state.SessionRegistry;
import com.inet.id.GUID;
import com.inet.remote.gui.angular.ServiceMethod;
import com.inet.usersandgroups.api.groups.UserGroupManager;
import com.inet.usersandgroups.api.user.UserManager;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

/**
 * Rest service to reactivate a hidden share.
 */
public class ReactivateShare extends ServiceMethod<SingleIDData, Void>
{

  @Override
  public String getMethodName()
  {
    return "drive.share.reactivate";
  }

  @Override
  public short getMethodType()
  {
    return 1;
  }

  @Override
  public Void invoke( HttpServletRequest req, HttpServletResponse res, SingleIDData value ) throws IOException
  {
    return reactivate(req, res, value);
  }

  public Void reactivate( HttpServletRequest req, HttpServletResponse res, SingleIDData data ) throws IOException
  {
    GUID accountID = UserManager.getInstance().getCurrentUserAccountID();
    @Nullable
    String shareID = data.getId();
    @Nullable
    ShareData share = ShareManager.getInstance().getShareData( shareID );
    if( share == null )
    {
      return null;
    }
    // The group IDs of the current user, used to test membership in the share's group permissions.
    Set<GUID> groups = UserGroupManager.getInstance().getGroupsForUser( accountID ).stream().map( g -> g.getID() ).collect( Collectors.toSet() );
    // Either a group match or a direct user entry is enough; otherwise nothing happens and no
    // event is sent.
    if( share.getPermissions( true ).keySet().stream().filter( groupID -> groups.contains( groupID ) ).findAny().isPresent()
        || share.getPermissions( false ).containsKey( accountID ) )
    {
      // The share is shown again before the event is sent, so the refreshed SharedWithMe root
      // already contains it.
      ShareManager.getInstance().showShare( data.getId(), accountID );
      DriveEntry shareRoot = Drive.getInstance().resolve( "SharedWithMe" );
      // send an event for the shared root to the current user
      SessionRegistry.getInstance().sendToUser( accountID, DriveEventSender.ENTRY_DETAILS, shareRoot );
    }

    return null;
  }

}
