package com.inet.drive.webgui.server.actions.share;

import com.inet.drive.DrivePlugin;
import com.inet.drive.api.DriveEntry;
import com.inet.drive.api.DrivePermission;
import com.inet.drive.api.feature.ShareAnonymLink;
import com.inet.drive.api.feature.ShareData;
import com.inet.drive.api.feature.ShareFeature;
import com.inet.drive.webgui.server.DriveHolder;
import com.inet.drive.webgui.server.actions.permissions.PermissionsData;
import com.inet.http.ClientMessageException;
import com.inet.id.GUID;
import com.inet.permissions.AccessDeniedException;
import com.inet.permissions.SystemPermissionChecker;
import com.inet.remote.gui.angular.ServiceMethod;
import com.inet.usersandgroups.UsersAndGroups;
import com.inet.usersandgroups.api.user.UserManager;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;

/**
 * Creates or updates the shares of a {@link com.inet.drive.api.DriveEntry}.
 *
 */
public class ShareCreateMethod extends ServiceMethod<ShareDialogData, Void>
{

  @Override
  public String getMethodName()
  {
    return "drive.share.create";
  }

  @Override
  public short getMethodType()
  {
    return 1;
  }

  @Override
  public Void invoke( @Nonnull HttpServletRequest req, @Nonnull HttpServletResponse res, ShareDialogData data ) throws IOException
  {
    return processRequest( req, res, data );
  }

  /**
   * Link changes and user/group share changes are applied independently. Each part needs its own
   * system permission.
   */
  public Void processRequest( @Nonnull HttpServletRequest req, @Nonnull HttpServletResponse res,
                              ShareDialogData data ) throws IOException
  {
    GUID currentUserAccountID = UserManager.getInstance().getCurrentUserAccountID();
    if( currentUserAccountID == null )
    {
      throw new IllegalStateException( "Only logged in users can modify or create shares" );
    }
    String id = data.getId();
    // The fine-grained checks below decide which parts are actually applied.
    if( !SystemPermissionChecker.checkAccess( UsersAndGroups.PERMISSION_USERS_AND_GROUPS_MANAGER, DrivePermission.DRIVE_SHARE_LINK_PERMISSION ) )
    {
      throw new AccessDeniedException( UsersAndGroups.PERMISSION_USERS_AND_GROUPS_MANAGER );
    }

    DriveEntry entry = DriveHolder.getDrive().resolve( id );
    // A missing entry, an unshareable entry and missing EDITOR rights all produce the same
    // message, so the response does not reveal which one applied.
    if( entry == null || !entry.exists() || !entry.hasFeature( ShareFeature.class ) )
    {
      throw new ClientMessageException( DrivePlugin.MSG_SERVER.getMsg( "permissions.error.noaccess", id ) );
    }
    else if( !DriveHolder.getDrive().getPermissionChecker().hasPermission( entry.getID(), false, "EDITOR" ) )
    {
      throw new ClientMessageException( DrivePlugin.MSG_SERVER.getMsg( "permissions.error.noaccess", id ) );
    }

    ShareFeature shareFeature = entry.getFeature( ShareFeature.class );
    if( shareFeature == null )
    {
      throw new IllegalStateException( "This entry cannot be shared" );
    }
    if( SystemPermissionChecker.checkAccess( DrivePermission.DRIVE_SHARE_LINK_PERMISSION ) )
    {
      syncShareLinks( entry, data );
    }
    if(SystemPermissionChecker.checkAccess( UsersAndGroups.PERMISSION_USERS_AND_GROUPS_MANAGER ))
    {
      // When no share data exists yet, a new one is created for this entry.
      ShareData shareData = shareFeature.getShareData();
      if( shareData == null )
      {
        shareData = new ShareData( entry.getID() );
      }
      List<PermissionsData.PermissionsEntry> groups = data.getGroupPermissions();
      // A null list leaves that kind of share untouched, while an empty list clears it. A repeated
      // key makes Collectors.toMap throw IllegalStateException, a type that the caller does not
      // hold on the entry a ClientMessageException.
      if(groups != null)
      {
        shareData.setPermissions( true, groups.stream().collect(Collectors.toMap( con -> new GUID(con.getKey()),
                                                                                 con -> grantable( entry, con.getPermissions() ) )));
      }
      List<PermissionsData.PermissionsEntry> users = data.getUserPermissions();
      if(users != null)
      {
        shareData.setPermissions( false, users.stream().collect(Collectors.toMap( con -> new GUID(con.getKey()),
                                                                                 con -> grantable( entry, con.getPermissions() ) )));
      }
      // Share data with no permissions left is removed entirely rather than stored empty.
      if( !shareData.hasPermissions() )
      {
        shareFeature.setShareData( null );
      }
      else
      {
        shareFeature.setShareData( shareData );
      }
    }
    return null;
  }

  /**
   * Returns the permission types as a set, if the current user holds each of them on the entry.
   *
   * @param entry of the drive
   * @param permissions the permission types to grant
   * @return the permission types
   */
  private static Set<String> grantable( @Nonnull DriveEntry entry, @Nonnull List<String> permissions )
  {
    for( String permission : permissions )
    {
      if( !DriveHolder.getDrive().getPermissionChecker().hasPermission( entry.getID(), false, permission ) )
      {
        throw new ClientMessageException( DrivePlugin.MSG_SERVER.getMsg( "permissions.error.noaccess", entry.getID() ) );
      }
    }
    return new HashSet<>( permissions );
  }

  /**
   * Sync the existing links with the new ones of the client. Old links will be removed, new ones added and equal links are
   * updated with the new information.
   *
   * @param entry of the drive
   * @param data  the data from the client
   */
  private void syncShareLinks( @Nonnull DriveEntry entry, @Nonnull ShareDialogData data )
  {
    ShareFeature shareFeature = entry.getFeature( ShareFeature.class );

    if( shareFeature == null )
    {
      return;
    }
    // check add or update links
    Map<String, ShareAnonymLink> oldLinks = shareFeature.getAnonymLinks().stream()
                                                        .collect( Collectors.toMap( ShareAnonymLink::getId, Function.identity() ) );
    for( ShareDialogData.ShareLinkData newLink : data.getShareLinks() )
    {
      if( oldLinks.get( newLink.getId() ) == null )
      {
        // new link
        shareFeature.addAnonymLink( newLink.toLink( entry, oldLinks.get( newLink.getId() ) ) );
      }
      else
      {
        shareFeature.updateAnonymLink( newLink.toLink( entry, oldLinks.get( newLink.getId() ) ) );
      }
    }
    // check for removed links
    for( String oldLinkId : oldLinks.keySet() )
    {
      boolean oldLinkExists = false;
      for( ShareDialogData.ShareLinkData newLink : data.getShareLinks() )
      {
        if( oldLinkId.equals( newLink.getId() ) )
        {
          oldLinkExists = true;
          break;
        }
      }
      if( !oldLinkExists )
      {
        shareFeature.removeShare( oldLinkId );
      }
    }


  }


}
