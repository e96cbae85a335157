package com.inet.drive.webgui.server.actions.share;

import com.inet.annotations.JsonData;
import com.inet.annotations.JsonExcludeNull;
import com.inet.drive.api.DriveEntry;
import com.inet.drive.api.DrivePermission;
import com.inet.drive.api.DrivePermissionType;
import com.inet.drive.api.feature.Mount;
import com.inet.drive.api.feature.ShareAnonymLink;
import com.inet.drive.webgui.server.actions.permissions.PermissionsData;
import com.inet.http.servlet.ClientLocale;
import com.inet.id.GUID;
import com.inet.permissions.SystemPermissionChecker;
import com.inet.usersandgroups.UsersAndGroups;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserManager;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Data class used for dialog and transfer of share data.
 */
@JsonData
public class ShareDialogData extends PermissionsData
{

  private List<String> permissionsKeys = new ArrayList<>();

  private List<String> permissionsNames = new ArrayList<>();

  private List<String> allowedPermissionKeys = new ArrayList<>();

  @Nonnull
  private List<ShareLinkData> shareLinks = new ArrayList<>();

  @JsonExcludeNull
  private List<@Nonnull String> nonInheritFolders;

  private boolean shareLinksAllowed;

  private boolean shareUaGAllowed;

  /**
   * Create new empty object for JSON de-serialisation.
   */
  private ShareDialogData()
  {
    // used by JSON
  }

  /**
   * Creates the data for the given {@link DriveEntry} ID.
   *
   * @param entryID Drive ID
   * @param groups all groups
   * @param users all users
   */
  public ShareDialogData( @Nonnull String entryID, @Nonnull List<PermissionsData.PermissionsEntry> groups,
                          @Nonnull List<PermissionsData.PermissionsEntry> users )
  {
    // The two flags capture the caller's rights at creation time. They are not re-evaluated later.
    super( entryID, groups, users, false );
    shareLinksAllowed = SystemPermissionChecker.checkAccess( DrivePermission.DRIVE_SHARE_LINK_PERMISSION );
    shareUaGAllowed = SystemPermissionChecker.checkAccess( UsersAndGroups.PERMISSION_USERS_AND_GROUPS_MANAGER );
  }

  /**
   * Set all available permissions from feature and the permissions that are allowed.
   *
   * @param permissionsForFeature permissions from feature
   * @param allowedPermissions    all permission that are allowed to view and change in the dialog, or null for all
   */
  public void setAvailablePermissions(List<DrivePermissionType> permissionsForFeature, List<String> allowedPermissions)
  {
    // permissionsKeys and permissionsNames grow in parallel, so index i of one matches index i of
    // the other. Each call appends to both lists.
    permissionsForFeature.forEach( p -> {
      permissionsKeys.add( p.getPermissionTypeName() );
      permissionsNames.add( p.getDisplayName() );
    } );
    // When allowedPermissions is null, allowedPermissionKeys refers to the same list as
    // permissionsKeys, so every available permission is allowed.
    if( allowedPermissions != null )
    {
      this.allowedPermissionKeys = allowedPermissions;
    }
    else
    {
      this.allowedPermissionKeys = permissionsKeys;
    }
  }

  /**
   * Add a link to the list.
   *
   * @param link to add.
   */
  public void addShareLink( @Nonnull ShareDialogData.ShareLinkData link )
  {
    // The list is kept sorted by creation time, then by id, after every change.
    shareLinks.add( link );
    Collections.sort( this.shareLinks );
  }

  /**
   * Sets the links and sorts them.
   *
   * @param links the links of the entry
   */
  public void setShareLinks( @Nonnull List<ShareDialogData.ShareLinkData> links )
  {
    // The given list is sorted in place and kept, not copied.
    this.shareLinks = links;
    Collections.sort( this.shareLinks );
  }

  /**
   * @return all links from this entry.
   */
  public @Nonnull List<ShareDialogData.ShareLinkData> getShareLinks()
  {
    return shareLinks;
  }

  /**
   * Sets the folders which do not inherit their permissions.
   *
   * @param folders all folders which not share their permissions with their parent.
   */
  public void setNonInheritFolders( @Nullable List<@Nonnull String> folders )
  {
    this.nonInheritFolders = folders;
  }

  @JsonData
  public static class ShareLinkData implements Comparable<ShareLinkData>
  {
    @Nonnull
    private String id;

    private String link;

    @Nonnull
    private String creatorID;

    private String creatorName;

    private String creationDate;

    private long creationDateLong;

    private String expirationDate;

    private long expirationDateLong;

    /**
     * The permissions, see {@link DrivePermissionType#getPermissionTypeName()}.
     */
    @Nonnull
    private List<String> permissions;

    private String password;

    /**
     * New link.
     *
     * @param id of the link.
     * @param creatorID creator of the link.
     * @param creationTime creation time.
     * @param permissions list of permissions on the link.
     * @param password    may be <code>null</code>.
     * @param expirationTime timestamp. Use '0' if this link should never expire
     */
    public ShareLinkData( @Nonnull String id, @Nonnull GUID creatorID, long creationTime,
                          @Nonnull List<String> permissions, @Nullable String password,
                          long expirationTime )
    {
      this.id = id;
      this.password = password;
      this.expirationDateLong = expirationTime;
      // Dates are formatted in the client's locale. The raw millisecond values are kept alongside
      // for sorting and for writing back.
      DateFormat df = DateFormat.getDateTimeInstance( DateFormat.SHORT, DateFormat.SHORT, ClientLocale.getThreadLocale() );
      // A value of 0 or less leaves expirationDate null, which means the link never expires.
      if( expirationTime > 0 )
      {
        this.expirationDate = df.format( expirationTime );
      }

      this.creatorID = creatorID.toString();
      this.creationDateLong = creationTime;
      this.creationDate = df.format( creationTime );

      // Other users see the creator's GUID. The display name is shown only to callers who may
      // manage users and groups.
      this.creatorName = this.creatorID;
      if( SystemPermissionChecker.checkAccess( UsersAndGroups.PERMISSION_USERS_AND_GROUPS_MANAGER ) )
      {
        @Nullable UserAccount userAccount = UserManager.getInstance().getUserAccount( creatorID );
        if( userAccount != null )
        {
          this.creatorName = userAccount.getDisplayName();
        }
      }
      this.permissions = permissions;
    }

    /**
     * For JSON creation.
     */
    private ShareLinkData()
    {
    }

    /**
     * @param link non null
     * @return the link representation
     */
    public static @Nonnull ShareDialogData.ShareLinkData from( @Nonnull ShareAnonymLink link )
    {
      String id = link.getId();
      GUID owner = link.getOwner();
      // The stored password is passed through unchanged. Only toLink normalizes it.
      return new ShareDialogData.ShareLinkData( id, owner, link.getCreationTime(), link.getPermissions(), link.getPassword(), link.getExpirationTime() );
    }

    /**
     * @param driveEntry non null
     * @param oldLink null if the link is new
     * @return share link feature representation.
     */
    @Nonnull
    public ShareAnonymLink toLink( @Nonnull DriveEntry driveEntry, @Nullable ShareAnonymLink oldLink )
    {
      // An existing link keeps its creation time and owner. A new link gets the current time and
      // the current user.
      long creationTime = oldLink != null ? oldLink.getCreationTime() : System.currentTimeMillis();
      // an existing link keeps its owner, a new link belongs to the current user
      GUID owner = oldLink != null ? oldLink.getOwner() : UserManager.getInstance().getCurrentUserAccountID();
      // This happens only for a new link created without a logged-in user.
      if( owner == null )
      {
        throw new IllegalStateException( "CreatorID not set for link " + id );
      }
      String id = driveEntry.getID();
      Mount mountFeature = driveEntry.getFeature( DriveEntry.MOUNT );
      if(mountFeature != null)
      {
        // a mounted entry links to its origin
        id = mountFeature.getOriginID();
      }
      return new ShareAnonymLink( this.id, owner, id, permissions, creationTime, normalizePassword( password ), expirationDateLong );
    }

    /**
     * Orders by creation time, then by id. For example, (1000, "b") sorts before (2000, "a"), and
     * (1000, "a") sorts before (1000, "b").
     */
    @Override
    public int compareTo( @Nonnull ShareLinkData o )
    {
      int compare = Long.compare( this.creationDateLong, o.creationDateLong );
      if( compare != 0 )
      {
        return compare;
      }
      return id.compareTo( o.id );
    }

    /**
     * Transform passwords which are blank to <code>null</code>.
     */
    private static @Nullable String normalizePassword( @Nullable String password )
    {
      if(password == null)
      {
        return null;
      }
      String trimmedPassword = password.trim();
      if(trimmedPassword.isEmpty())
      {
        return null;
      }
      return trimmedPassword;
    }

    public @Nonnull String getId()
    {
      return id;
    }
  }
}
