package com.inet.drive.webgui.server.actions.permissions;

import static com.inet.drive.DrivePlugin.MSG_SERVER;

import com.inet.drive.api.DriveEntry;
import com.inet.drive.api.DriveIDUtils;
import com.inet.drive.api.DrivePermissionType;
import com.inet.drive.api.feature.MetaData;
import com.inet.drive.api.feature.Permissions;
import com.inet.drive.server.EntryIds;
import com.inet.drive.webgui.server.DriveHolder;
import com.inet.drive.webgui.server.actions.permissions.PermissionsData.PermissionsEntry;
import com.inet.drive.webgui.server.data.SingleIDData;
import com.inet.drive.webgui.server.utils.DriveEntryUtils;
import com.inet.http.ClientMessageException;
import com.inet.id.GUID;
import com.inet.permissions.SystemPermissionChecker;
import com.inet.plugin.ServerPluginManager;
import com.inet.remote.gui.angular.ServiceMethod;
import com.inet.usersandgroups.UsersAndGroups;
import com.inet.usersandgroups.api.groups.UserGroupInfo;
import com.inet.usersandgroups.api.groups.UserGroupManager;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

/**
 * Service method that fetches the permissions data of a drive entry.
 */
public class PermissionsService extends ServiceMethod<SingleIDData, PermissionsDataWithInherit>
{
  /**
   * Static cache shared by all instances. It stays empty until plugin initialization has finished,
   * then is filled once and never refreshed.
   */
  private static List<DrivePermissionType> permissionTypes = new ArrayList<>();

  @Override
  public String getMethodName()
  {
    return "drive.permissions";
  }

  @Override
  public short getMethodType() {
    return 1;
  }

  /**
   * @return all permission-types currently known by system
   */
  @Nonnull
  private static List<DrivePermissionType> getPermissionTypes()
  {
    // the permission types are only loaded once the plugin initialization has finished
    if( permissionTypes.isEmpty() && ServerPluginManager.getInstance().isInitFinish() )
    {
      // Until init finishes, callers get the empty list and the load is retried on the next call.
      permissionTypes = new ArrayList<>( ServerPluginManager.getInstance().get( DrivePermissionType.class ) );
    }
    return permissionTypes;
  }

  /**
   * Fetch data for given entry ID.
   * @param req the request
   * @param resp the response for this request
   * @param jsonData Holds single entry ID
   * @return the prepared data to send to gui client
   * @throws IOException if the data could not be fetched
   */
  public PermissionsDataWithInherit getPermissionsData( HttpServletRequest req, HttpServletResponse resp, SingleIDData jsonData )
          throws IOException
  {
    String id = jsonData.getId();
    DriveEntry entry = DriveHolder.getDrive().resolve( id );
    // An unresolvable entry and an entry in the user's home give the same no-access message.
    if( entry == null || !entry.exists() )
    {
      throw new ClientMessageException( MSG_SERVER.getMsg( "permissions.error.noaccess", id ) );
    }
    if( PermissionsContextMenu.isInOwnHome( entry ) )
    {
      throw new ClientMessageException( MSG_SERVER.getMsg( "permissions.error.noaccess", id ) );
    }
    // Either VIEWER or EDITOR is enough to view. Whether the dialog is editable is decided later
    // through readOnly.
    if( !DriveHolder.getDrive().getPermissionChecker().hasPermission( id, false, "VIEWER" )
        && !DriveHolder.getDrive().getPermissionChecker().hasPermission( id, false, "EDITOR" ) )
    {
      throw new ClientMessageException( MSG_SERVER.getMsg( "permissions.error.nowrite", entry.getName() ) );
    }
    boolean readOnly = false;
    // A link without a recorded creator, or created by someone else, is shown read-only.
    if (DriveIDUtils.isLink( entry.getID() ) && entry.hasFeature(MetaData.class))
    {
      GUID creatorID = entry.getFeature(MetaData.class).getMetaData(MetaData.CREATOR_ID);
      if (creatorID == null || !creatorID.equals(UserManager.getInstance().getCurrentUserAccountID())) readOnly = true;
    }

    // An entry without explicit user or group permissions is treated as inheriting.
    boolean inherit = !hasExplicitPermissions( entry );

    ArrayList<PermissionsEntry> parentUsers = new ArrayList<>();
    ArrayList<PermissionsEntry> parentGroups = new ArrayList<>();
    // Parent permissions are always collected, even when the entry has its own, so both sets can
    // be returned.
    collectParentPermissions( entry, parentUsers, parentGroups );

    final List<PermissionsEntry> groups;
    final List<PermissionsEntry> users;
    if(inherit)
    {
      // These copies matter because replaceEntry later adds the owner to users and to parentUsers
      // separately. Sharing one list would put the owner into both views through a single list.
      groups = new ArrayList<>( parentGroups );
      users = new ArrayList<>( parentUsers );
    }
    else
    {
      // Display names are only resolved for users-and-groups managers. Everyone else sees GUID
      // strings.
      boolean isUsersManager = SystemPermissionChecker.checkAccess( UsersAndGroups.PERMISSION_USERS_AND_GROUPS_MANAGER );
      Permissions permissions = entry.getFeature( Permissions.class );
      users = toPermissionsEntries( permissions.getPermissions( false ),
          guid -> {
            UserAccount userAccount = UserManager.getInstance().getUserAccount( guid );
            return userAccount != null && isUsersManager ? userAccount.getDisplayName() : guid.toString();
          }
      );
      groups = toPermissionsEntries( permissions.getPermissions( true ),
          guid -> {
            UserGroupInfo gi = UserGroupManager.getInstance().getGroup( guid );
            return gi != null && isUsersManager ? gi.getDisplayName() : guid.toString();
          }
      );
    }

    // Is this entry part of a link?
    String[] parts = EntryIds.splitParts( id );
    List<String> availablePermissionsList = null;
    boolean lastIsUpperId = false;
    String parentLinkID = null;
    boolean canInherit = true;
    // An ID with several parts refers to an entry reached through a link.
    if( parts.length > 1 )
    {
      // The last element of the ID is the currently selected entry.
      // Check the last entry of the id.
      String element = parts[parts.length - 1];
      if( EntryIds.isUpperId( element ))
      {
        lastIsUpperId = true;
        // Both false and null count as not created by the current user.
        if (DriveEntryUtils.isCreatedByCurrentUser( DriveHolder.getDrive().resolve( element ) ) != Boolean.TRUE)
        {
          readOnly = true;
        }
        else
        {
          // Only the link's creator gets an editable view, limited to the permissions they hold on
          // the link.
          availablePermissionsList = getGrantedPermissions( element );
        }
        inherit = false;
        canInherit = false;
      }
      else
      {
        //if the last element of the path is not an ID then it is a child of the selected entry
        lastIsUpperId = true;
        // Children of a link are always read-only. parentLinkID is only set when the current user
        // created that link.
        readOnly = true;

        // If there is an id in the path, then we are a child of a link entry. In this case enable
        // inheritance of the link entry.
        String parentIDExp = EntryIds.stripSuffixId( id );
        if( DriveEntryUtils.isCreatedByCurrentUser( DriveHolder.getDrive().resolve( parentIDExp ) ) == Boolean.TRUE )
        {
          parentLinkID = parentIDExp;
        }
      }
    }
    else
    {
      if( EntryIds.isUpperId( id ))
      {
        if( DriveEntryUtils.isCreatedByCurrentUser( entry ) != Boolean.TRUE )
        {
          readOnly = true;
        }
        else
        {
          availablePermissionsList = getGrantedPermissions( id );
        }
        lastIsUpperId = true;
        inherit = false;
        canInherit = false;
      }
      else
      {
        // Ordinary entries are editable only with EDITOR.
        readOnly |= !DriveHolder.getDrive().getPermissionChecker().hasPermission( id, false, "EDITOR" );
        if( id.equals( "RootID" ) )
        {
          // The root entry has no parent to inherit from.
          canInherit = false;
        }
      }
    }

    // If there is no owner entry, the lists stay unchanged. Otherwise any entry with the creator's
    // key is removed from both lists and the owner entry is appended.
    PermissionsEntry ownerEntry = createOwnerEntry( entry, availablePermissionsList );
    replaceEntry( ownerEntry, users );
    replaceEntry( ownerEntry, parentUsers );

    PermissionsDataWithInherit permissionsData;
    // Managers receive full user and group lists. Others only get the all-users permissions and
    // text summaries.
    if( SystemPermissionChecker.checkAccess( UsersAndGroups.PERMISSION_USERS_AND_GROUPS_MANAGER ) )
    {
      permissionsData = new PermissionsDataWithInherit( id, groups, users, parentGroups, parentUsers, inherit );
    }
    else
    {
      // The all-users permissions come from whichever group list is in effect: the parent's when
      // inheriting.
      List<String> allUsersPermissions = getAllUsersPermissions( inherit ? parentGroups : groups );
      String permissionDescriptionUsers = describeCustomPermissions( groups, users, getAllUsersPermissions( groups ) );
      String permissionDescriptionParent = describeCustomPermissions( parentGroups, parentUsers, getAllUsersPermissions( parentGroups ) );

      permissionsData = new PermissionsDataWithInherit( id, inherit, allUsersPermissions, permissionDescriptionUsers, permissionDescriptionParent );
    }
    permissionsData.setReadOnly( readOnly );
    permissionsData.setCanInherit( canInherit );
    permissionsData.setInLink( lastIsUpperId );
    permissionsData.setParentLinkID( parentLinkID );
    // Shows reduced permissions when a granted list exists and is shorter than all known types,
    // for example 3 of 5 types.
    permissionsData.setShowReducedPermissions( availablePermissionsList != null && availablePermissionsList.size() != getPermissionTypes().size() );
    permissionsData.setAvailablePermissions( getPermissionTypes(), availablePermissionsList );
    return permissionsData;
  }

  /**
   * The result keeps the order of the registered permission types and contains only types the
   * current user holds on the given ID.
   */
  private List<String> getGrantedPermissions( String id )
  {
    // find all permissions that are available for entry
    List<String> grantedPermissions = new ArrayList<>();
    for( DrivePermissionType permType : getPermissionTypes() )
    {
      if( DriveHolder.getDrive().getPermissionChecker().hasPermission( id, false, permType.getPermissionTypeName() ) )
      {
        grantedPermissions.add( permType.getPermissionTypeName() );
      }
    }
    return grantedPermissions;
  }

  /**
   * Collects the parent user and groups permissions of a given entry.<br>
   * The lists are filled with the explicit permissions of the nearest parent that has explicit permissions.
   *
   * @param entry the DriveEntry to collect permissions of
   * @param parentUsers list of parent users that is filled with the user permissions
   * @param parentGroups list of parent groups that is filled with the group permissions
   */
  public static void collectParentPermissions( DriveEntry entry, List<PermissionsEntry> parentUsers, List<PermissionsEntry> parentGroups )
  {
    // The search starts at the parent, not the entry itself. If no ancestor has explicit
    // permissions, both lists are left unchanged.
    DriveEntry parentEntry = entry.getParent();
    // go through all parents until one with explicit permissions is found
    while( parentEntry != null && !hasExplicitPermissions( parentEntry ) )
    {
      parentEntry = parentEntry.getParent();
    }

    boolean isUsersManager = SystemPermissionChecker.checkAccess( UsersAndGroups.PERMISSION_USERS_AND_GROUPS_MANAGER );
    if( parentEntry != null && parentEntry.hasFeature( Permissions.class ) )
    {
      Permissions permissions = parentEntry.getFeature( Permissions.class );
      parentUsers.addAll( toPermissionsEntries( permissions.getPermissions( false ),
          guid -> {
            UserAccount userAccount = UserManager.getInstance().getUserAccount( guid );
            return userAccount != null && isUsersManager ? userAccount.getDisplayName() : guid.toString();
          }
      ));
      parentGroups.addAll( toPermissionsEntries( permissions.getPermissions( true ),
          guid -> {
            UserGroupInfo gi = UserGroupManager.getInstance().getGroup( guid );
            return gi != null && isUsersManager ? gi.getDisplayName() : guid.toString();
          }
      ) );
    }
  }

  /**
   * Replaces the entry in {@code entries} with {@code newEntry}, if it is contained.<br>
   * If the entry is not contained, then the new entry is added to the end.<br>
   * Comparison is done by checking if the keys of the two entries are equal
   * @param newEntry the entry to replace or add to the list
   * @param entries the list of entries to check
   */
  private void replaceEntry( @Nullable PermissionsEntry newEntry, @Nonnull List<PermissionsEntry> entries )
  {
    // A null entry is a no-op, so a missing owner adds nothing.
    if( newEntry == null )
    {
      return;
    }
    var iterator = entries.listIterator();
    while( iterator.hasNext() )
    {
      PermissionsEntry entry = iterator.next();
      // Every entry with the same key is removed, so duplicates collapse. The new entry always
      // ends up last.
      if( newEntry.getKey().equals( entry.getKey() ) )
      {
        iterator.remove();
      }
    }
    entries.add( newEntry );
  }


  /**
   * Returns the owner entry for the given {@code entry}, null if none exists
   * @param entry the drive entry to create owner entry of
   * @param permissions the permissions of the owner or null to assign default: all permissions
   * @return the owner entry or null
   */
  @Nullable
  private PermissionsEntry createOwnerEntry( @Nonnull DriveEntry entry, List<String> permissions)
  {
    if( !entry.hasFeature( MetaData.class ) )
    {
      return null;
    }
    MetaData meta = entry.getFeature( MetaData.class );
    GUID creatorID = meta.getMetaData( MetaData.CREATOR_ID );
    // No owner entry is built if the creator is unknown, is the privileged account, or no longer
    // has an account.
    if( creatorID == null || UserManager.PRIVILEGED_ACCOUNT_ID.equals( creatorID ) )
    {
      return null; // the privileged account is excluded
    }

    UserAccount userAccount = UserManager.getInstance().getUserAccount( creatorID );
    if( userAccount == null )
    {
      return null;
    }

    // A null permission list gives the owner all permission types through forOwner.
    if (permissions != null)
    {
      return PermissionsEntry.forOwnerInLink( creatorID, MSG_SERVER.getMsg( "permissions.info.owner", userAccount.getDisplayName() ), permissions );
    }
    else
    {
      return PermissionsEntry.forOwner( creatorID, MSG_SERVER.getMsg( "permissions.info.owner", userAccount.getDisplayName() ) );
    }
  }

  /**
   * Returns a localized string describing the custom permissions, null if there are no groups and the only user is the
   * current user, or if all groups/users share the permissions of all users.
   *
   * @param groups all groups of this permissions
   * @param users all users to give permissions
   * @param allUsersPermissions all permissions for all users
   * @return return localized String describing all custom permissions, depending on whether only groups or users represent those
   *    permissions
   */
  @Nullable
  private String describeCustomPermissions( @Nonnull List<PermissionsEntry> groups, @Nonnull List<PermissionsEntry> users,
                                            List<String> allUsersPermissions )
  {
    // The check is against the first user's key only, and only when there are no groups.
    if( groups.isEmpty() && users.size() == 1 && UserManager.getInstance().getCurrentUserAccountID()
            .toString().equals( users.get( 0 ).getKey() ) )
    {
      return null; // the only user is the current user. Display nothing
    }
    List<String> allPermissions = intersectPermissions( groups, users );
    // Compared as sets, so order does not matter. An empty intersection never matches and leads to
    // the mixed text.
    if( !allPermissions.isEmpty() && new HashSet<>( allPermissions ).equals( new HashSet<>( allUsersPermissions ) ) )
    {
      return null; // share the same permission as all users. This is not a custom permission!
    }
    boolean isCustomPermission = allPermissions.isEmpty(); // there is no common denominator of permissions in all groups
    String permissions = isCustomPermission ? MSG_SERVER.getMsg( "permissions.custom.mixed" ) :
            getPermissionTypes().stream()
                    .filter( permType -> allPermissions.contains( permType.getPermissionTypeName() ) )
                    .map( DrivePermissionType::getDisplayName ).collect( Collectors.joining( ", " ) );
    String group = MSG_SERVER.getMsg( "permissions.custom.groups", groups.size() );
    String users1 = MSG_SERVER.getMsg( "permissions.custom.users", users.size() - 1 );
    // The dual message is used only when there are groups and more than one user. Otherwise the
    // single message names groups if there are any, else users.
    if( !groups.isEmpty() && users.size() > 1 )
    {
      return MSG_SERVER.getMsg( "permissions.custom.dual", permissions, group, users1 );
    }
    return MSG_SERVER.getMsg( "permissions.custom.single", permissions, groups.isEmpty() ? users1 : group );
  }

  /**
   * Gets the permissions of the all-users group from {@code publicGroup}. This is a convenience method
   *
   * @param publicGroup the list containing the public permissions, can be empty
   * @return the permissions of the all-users group, or an empty list if it is not contained
   */
  @Nonnull
  public List<String> getAllUsersPermissions( @Nonnull List<PermissionsEntry> publicGroup )
  {
    for( PermissionsEntry entry : publicGroup )
    {
      // Matched by the all-users group ID string. The entry's own list is returned, not a copy.
      if( entry.getKey().equals( UsersAndGroups.GROUPID_ALLUSERS.toString() ) )
      {
        return entry.getPermissions();
      }
    }
    return new ArrayList<>();
  }

  /**
   * Gets a list of the same permissions that all groups/users have. If permissions of all users differ, then an empty list is returned.
   * @param groups all groups that might have permissions
   * @param users all users that might have permissions
   * @return a list of the same permission entries that all groups/users have, or an empty list otherwise
   */
  @Nonnull
  private List<String> intersectPermissions( @Nonnull List<PermissionsEntry> groups, @Nonnull List<PermissionsEntry> users )
  {
    // This requires every non-owner entry to have exactly the same set, not a true intersection.
    // For example, {READ, WRITE} and {WRITE, READ} give both names, while {READ} and {READ, WRITE}
    // give an empty list. Result order follows the HashSet.
    Set<String> allGroupsPermissions = new HashSet<>();
    for( PermissionsEntry group : groups )
    {
      // stop if a group has different permissions
      if( allGroupsPermissions.isEmpty() )
      {
        allGroupsPermissions.addAll( group.getPermissions() );
      }
      else if( allGroupsPermissions.size() != group.getPermissions().size()
              || !allGroupsPermissions.containsAll( group.getPermissions() ) )
      {
        return new ArrayList<>();
      }
    }

    for( PermissionsEntry user : users )
    {
      // Owners are left out, because their list is either all types or the granted subset, not a
      // custom choice.
      if( user.isOwner() )
      {
        continue;
      }

      // stop if a user has different permissions
      if( allGroupsPermissions.isEmpty() )
      {
        allGroupsPermissions.addAll( user.getPermissions() );
      }
      else if( allGroupsPermissions.size() != user.getPermissions().size()
              || !allGroupsPermissions.containsAll( user.getPermissions() ) )
      {
        return new ArrayList<>();
      }
    }
    return new ArrayList<>( allGroupsPermissions );
  }

  /**
   * Checks if this entry has explicit user or group permissions
   *
   * @param entry check if this entry has an explicit permission
   * @return true if this entry has a permission
   */
  private static boolean hasExplicitPermissions( DriveEntry entry )
  {
    // An entry without the Permissions feature counts as having no explicit permissions.
    if( !entry.hasFeature( Permissions.class ) )
    {
      return false;
    }
    Permissions permissions = entry.getFeature( Permissions.class );
    return !permissions.getPermissions( true ).isEmpty() || !permissions.getPermissions( false ).isEmpty();
  }

  /**
   * Converts the given users/groups with their permissions into permission entries. Entities without a name or without
   * any known permission are skipped.
   *
   * @param map map with users/groups and their permissions
   * @param nameFunc the function used materialize user/group id into display name.
   * @return a list with entries in given map enriched with additional info
   */
  @Nonnull
  private static List<PermissionsEntry> toPermissionsEntries( Map<GUID, Map<String, Boolean>> map, Function<GUID, String> nameFunc )
  {
    if( map == null || map.isEmpty() )
    {
      return new ArrayList<>();
    }
    List<PermissionsEntry> list = new ArrayList<>();
    for( Map.Entry<GUID, Map<String, Boolean>> entry : map.entrySet() )
    {
      String name = nameFunc.apply( entry.getKey() );

      // The name functions used in this class fall back to the GUID string, so they do not return
      // null.
      if( name != null )
      {
        List<String> permissions = new ArrayList<>();
        // Only registered permission types mapped to TRUE are kept. FALSE, null and unknown names
        // are dropped, and order follows the registered types.
        for( DrivePermissionType permType : getPermissionTypes() )
        {
          if( Boolean.TRUE.equals( entry.getValue().get( permType.getPermissionTypeName() ) ) )
          {
            permissions.add( permType.getPermissionTypeName() );
          }
        }
        // Entities left with no known granted permission are omitted.
        if( !permissions.isEmpty() )
        {
          list.add( PermissionsEntry.forUserOrGroup( entry.getKey(), name, permissions ) );
        }
      }
    }

    return list;
  }

  @Override
  public PermissionsDataWithInherit invoke(HttpServletRequest httpServletRequest, HttpServletResponse httpServletResponse, SingleIDData o)
          throws IOException
  {
    return getPermissionsData( httpServletRequest, httpServletResponse, o );
  }

}
