package com.inet.drive.webgui.server.details;

import com.inet.annotations.JsonData;
import com.inet.drive.DrivePlugin;
import com.inet.drive.api.DriveEntry;
import com.inet.drive.api.DrivePermission;
import com.inet.drive.api.feature.ShareData;
import com.inet.drive.api.feature.ShareFeature;
import com.inet.drive.webgui.server.DriveHolder;
import com.inet.id.GUID;
import com.inet.permissions.SystemPermissionChecker;
import com.inet.usersandgroups.UsersAndGroups;
import com.inet.usersandgroups.api.groups.UserGroupInfo;
import com.inet.usersandgroups.api.groups.UserGroupManager;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserManager;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Extension to show the sharing users, groups and links of an entry
 */
public class ShareDetailsExtension implements DetailsPanelExtension
{

  /**
   * {@inheritDoc}
   */
  @Override
  @Nonnull
  public String getExtensionName()
  {
    return "detailspanel.share";
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public String getDisplayName()
  {
    return DrivePlugin.MSG_CLIENT.getMsg( "drive.gui.details.share.displayname" );
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public String getDescription()
  {
    return DrivePlugin.MSG_CLIENT.getMsg( "drive.gui.details.share.description" );
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public URL getTemplateURL()
  {
    return getClass().getResource( "/com/inet/drive/webgui/client/details/shareextension.html" );
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public boolean appliesTo( @Nonnull DriveEntry entry )
  {
    try
    {
      // Same gate as buildShareEntries: the entry must have ShareFeature and the user must have
      // EDITOR permission on it.
      if( !entry.hasFeature( ShareFeature.class ) //
      //only applies to entries where the user has edit access
          || !DriveHolder.getDrive().getPermissionChecker().hasPermission( entry.getID(), false, "EDITOR" ) )
      {
        return false;
      }

      @Nullable
      ShareFeature shareFeature = entry.getFeature( ShareFeature.class );
      // hasFeature being true does not rule out a null feature here.
      if( shareFeature == null )
      {
        return false;
      }

      //show extension if shared with groups/users
      ShareData shareData = shareFeature.getShareData();
      if( shareData != null && shareData.hasPermissions() )
      {
        return true;
      }

      //if no permissions are set only show the extension if shared with links and user has the permission to edit them
      return SystemPermissionChecker.checkAccess( DrivePermission.DRIVE_SHARE_LINK_PERMISSION )
             && !shareFeature.getAnonymLinks().isEmpty();

    }
    catch( RuntimeException e )
    {
      // Any runtime failure is logged at debug level and hides the section.
      DrivePlugin.LOGGER.debug( e );
      return false;
    }
  }

  /**
   * Returns an empty list when the gate fails, the feature is null, or no user is logged in.
   * Otherwise it returns exactly one row keyed by the entry ID. Both labels stay empty when there
   * is no share data and no visible links.
   */
  public List<ShareListEntry> buildShareEntries( @Nonnull DriveEntry entry, @Nonnull List<String> errors, @Nonnull SelectionMode selectionMode )
  {
    List<ShareListEntry> entries = new ArrayList<>();

    if( !entry.hasFeature( ShareFeature.class ) //
        //only applies to entries where the user has edit access
        || !DriveHolder.getDrive().getPermissionChecker().hasPermission( entry.getID(), false, "EDITOR" ) )
    {
      return entries;
    }

    @Nullable
    ShareFeature feature = entry.getFeature( ShareFeature.class );
    @Nullable
    GUID currentUserAccountID = UserManager.getInstance().getCurrentUserAccountID();
    if( feature == null || currentUserAccountID == null )
    {
      return entries;
    }

    boolean canEdit = false;

    String markdownLabel = "";
    String plainTextLabel = "";

    ShareData shareData = feature.getShareData();
    if( shareData != null )
    {
      // true selects the group permissions and false selects the user permissions.
      Map<GUID, ?> groupPermissions = shareData.getPermissions( true );
      Map<GUID, ?> userPermissions = shareData.getPermissions( false );

      String groupsDisplayName =
                               DrivePlugin.MSG_SERVER.getMsg( "permissions.custom.groups", Integer.valueOf( groupPermissions.size() ) );
      String usersDisplayName = DrivePlugin.MSG_SERVER.getMsg( "permissions.custom.users", Integer.valueOf( userPermissions.size() ) );

      //display "x users | x groups" or just display users or groups if only one type is present
      if( !userPermissions.isEmpty() && !groupPermissions.isEmpty() )
      {
        // Groups come first, then users.
        plainTextLabel = DrivePlugin.MSG_SERVER.getMsg( "share.label.dual", groupsDisplayName, usersDisplayName );
      }
      else
      {
        // When both maps are empty, the users text is used, so the label shows a count of 0.
        plainTextLabel = DrivePlugin.MSG_SERVER.getMsg( "share.label.single", !groupPermissions.isEmpty() ? groupsDisplayName : usersDisplayName );
      }

      //only show the list of users and groups if the requesting
      //user has the rights to edit the permissions
      if( SystemPermissionChecker.checkAccess( UsersAndGroups.PERMISSION_USERS_AND_GROUPS_MANAGER ) )
      {
        // Only users-and-groups managers see names. Everyone else gets the count text as the
        // markdown label too, and canEdit stays false unless links are added below.
        StringBuilder label = new StringBuilder();

        if( !groupPermissions.isEmpty() )
        {
          label.append( DrivePlugin.MSG_SERVER.getMsg( "share.label.groups" ) ).append( ": " );
          label.append(
                        groupPermissions.keySet().stream()
                                        .map( groupID -> {
                                          UserGroupInfo group = UserGroupManager.getInstance().getGroup( groupID );
                                          // A group that cannot be resolved is shown by its GUID
                                          // string.
                                          return group != null ? UsersAndGroups.getFullGroupDisplayName( group ) : groupID.toString();
                                        } )
                                        .collect( Collectors.joining( ", " ) ) );
          canEdit = true;
        }

        if( !userPermissions.isEmpty() )
        {
          if( !groupPermissions.isEmpty() )
          {
            // Separates the users part from the groups part already appended.
            label.append( ", " );
          }

          label.append( DrivePlugin.MSG_SERVER.getMsg( "share.label.users" ) ).append( ": " );
          label.append(
                        userPermissions.keySet().stream()
                                       .map( userID -> {
                                         // A user that cannot be resolved is shown by its GUID
                                         // string.
                                         UserAccount account = UserManager.getInstance().getUserAccount( userID );
                                         return account != null ? account.getDisplayName() : userID.toString();
                                       } )
                                       .collect( Collectors.joining( ", " ) ) );
          canEdit = true;
        }
        markdownLabel = label.toString();
      }
      else
      {
        markdownLabel = plainTextLabel;
      }

    }

    // The link count is added to both labels only for users with the share-link permission. The
    // comma goes in only when the label already has text.
    if( SystemPermissionChecker.checkAccess( DrivePermission.DRIVE_SHARE_LINK_PERMISSION ) )
    {
      int linkCount = feature.getAnonymLinks().size();
      if( linkCount > 0 )
      {
        String linksDisplayName = DrivePlugin.MSG_SERVER.getMsg( "share.label.links", Integer.valueOf( linkCount ) );
        plainTextLabel += (plainTextLabel.isBlank() ? "" : ", ") + linksDisplayName;
        markdownLabel += (markdownLabel.isBlank() ? "" : ", ") + linksDisplayName;
        canEdit = true;
      }
    }
    // The plain text becomes the entry's label and the markdown becomes its value.
    entries.add( new ShareListEntry( entry.getID(), plainTextLabel, markdownLabel, canEdit ) );

    return entries;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public Object getEntryData( @Nonnull DriveEntry entry, @Nonnull List<String> errors, @Nonnull SelectionMode selectionMode )
  {
    return buildShareEntries( entry, errors, selectionMode );
  }

  /**
   * Holds the information for a single share action
   */
  @JsonData
  public static class ShareListEntry
  {

    @Nonnull
    private String key;

    @Nonnull
    private String label;

    @Nonnull
    private String value;

    /**
     * Does the current user have the permission to change the share settings
     */
    private boolean canEdit = false;

    /**
     * @param key the id of the entry
     * @param label the title of the entry
     * @param value shown as the current set permission
     * @param canEdit does the user have the permissions to edit the sharing
     */
    public ShareListEntry( @Nonnull String key, @Nonnull String label, @Nonnull String value, boolean canEdit )
    {
      this.key = key;
      this.label = label;
      this.value = value;
      this.canEdit = canEdit;
    }


    /**
     * @return The id of the entry
     */
    @Nonnull
    public String getKey()
    {
      return key;
    }

    /**
     * @return The label of the entry
     */
    @Nonnull
    public String getLabel()
    {
      return label;
    }

    /**
     * @return The value of the entry
     */
    @Nonnull
    public String getValue()
    {
      return value;
    }
  }
}
