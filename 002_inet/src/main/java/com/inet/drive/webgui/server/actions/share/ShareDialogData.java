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
 * The following values are transferred to the client when opening the "Share" dialog.
 */
@JsonData
public class ShareDialogData extends PermissionsData
{

    /**
     * Parallel to permissionsNames: index i of both lists comes from the same permission type.
     */
    private List<String> permissionsKeys = new ArrayList<>();

    private List<String> permissionsNames = new ArrayList<>();

    /**
     * List containing the permissionKeys the current user is allowed to share.
     */
    private List<String> allowedPermissionKeys = new ArrayList<>();

    /**
     * A list of links under which the entry is shared. This list will be empty if the entry is not shared under a
     * link.
     */
    @Nonnull private List<ShareLinkData> shareLinks = new ArrayList<>();

    /**
     * Only used in popups regarding inheritance.
     */
    @JsonExcludeNull private List<@Nonnull String> nonInheritFolders;

    /**
     * Only filled by the public constructor from the current user's system permissions. The
     * serialization constructor leaves both flags false.
     */
    @SuppressWarnings("unused")
    private boolean shareLinksAllowed;

    @SuppressWarnings("unused")
    private boolean shareUaGAllowed;

    // needed for serialization
    @SuppressWarnings("unused")
    private ShareDialogData()
    {
        super();
    }

    /**
     * Creates the following data to open a "ShareDialog" containing "Share-link(s)" if there already are any.
     * 
     * @param entryID of the entry that gets shared
     * @param groupEntries list of {@link PermissionsEntry} for the groups
     * @param accountEntries list of {@link PermissionsEntry} for the users
     */
    public ShareDialogData( @Nonnull String entryID, @Nonnull List<PermissionsEntry> groupEntries,
                            @Nonnull List<PermissionsEntry> accountEntries )
    {
        super( entryID, groupEntries, accountEntries, false );

        shareLinksAllowed = SystemPermissionChecker.checkAccess( DrivePermission.DRIVE_SHARE_LINK_PERMISSION );
        shareUaGAllowed = SystemPermissionChecker.checkAccess( UsersAndGroups.PERMISSION_USERS_AND_GROUPS_MANAGER );
    }

    /**
     * Sets the permission types that are available in the "Share" dialog.
     * 
     * @param permissionTypes list of all available permissions on the entry
     * @param allowedShareTypes list of permission keys the current user is allowed to set on the entry, or null if all are allowed
     */
    public void setAvailablePermissions( List<DrivePermissionType> permissionTypes, List<String> allowedShareTypes )
    {
        // Appends without clearing, so a second call lists every permission type twice.
        permissionTypes.forEach( p -> {
            permissionsKeys.add( p.getPermissionTypeName() );
            permissionsNames.add( p.getDisplayName() );
        } );

        // Null means no restriction: every available key is allowed.
        if( allowedShareTypes != null )
        {
            // The caller's list is kept by reference, not copied.
            allowedPermissionKeys = allowedShareTypes;
        }
        else
        {
            // Shares the same list object, so later additions to permissionsKeys also show up as
            // allowed.
            allowedPermissionKeys = permissionsKeys;
        }
    }

    /**
     * Add a {@link ShareLinkData} to the List.
     * 
     * @param link the data of the link to add
     */
    public void addShareLink( @Nonnull ShareLinkData link )
    {
        shareLinks.add( link );
        // Re-sorts after every add, so the list stays ordered by creation time and then id.
        Collections.sort( shareLinks );
    }

    /**
     * Set the List of shareLinks.
     * 
     * @param shareLinks list containing all {@link ShareAnonymLink}s formatted as {@link ShareLinkData}.
     */
    public void setShareLinks( @Nonnull List<ShareLinkData> shareLinks )
    {
        this.shareLinks = shareLinks;
        // Sorts the caller's list in place and keeps that object, so the list must be mutable.
        Collections.sort( shareLinks );
    }

    /**
     * Returns list of all {@link ShareLinkData}s.
     * 
     * @return list of {@link ShareLinkData}s.
     */
    @Nonnull
    public List<ShareLinkData> getShareLinks()
    {
        return shareLinks;
    }

    public void setNonInheritFolders( @Nullable List<@Nonnull String> nonInheritFolders )
    {
        this.nonInheritFolders = nonInheritFolders;
    }

    /**
     * Data class for converting {@link ShareAnonymLink}s.
     */
    @JsonData
    public static class ShareLinkData implements Comparable<ShareLinkData>
    {

        @Nonnull
        private String id;

        private String link;

        // ID of the link creator
        @Nonnull
        private String creatorID;

        private String creatorName;

        // formatted creation date as String
        private String creationDate;

        // creation date as long
        private long creationDateLong;

        // formatted expiration date as String
        private String expirationDate;

        // expiration date as long
        private long expirationDateLong;

        // names of the permission types
        @Nonnull
        private List<String> permissions;

        // some password or null
        private String password;

        /**
         * Create the {@link ShareLinkData} containing all needed properties and format the dates to Strings.
         * 
         * @param id String used for link creation
         * @param creatorID GUID of the {@link UserAccount} who created the link
         * @param creationDate Timestamp of the creation
         * @param permissions List of the permission type names
         * @param password any String or null for no required password
         * @param expirationDate Timestamp to expire the link or 0 or less for no expiration
         */
        public ShareLinkData( @Nonnull String id, @Nonnull GUID creatorID, long creationDate,
                              @Nonnull List<String> permissions, @Nullable String password,
                              long expirationDate )
        {
            this.id = id;
            this.password = password;
            this.expirationDateLong = expirationDate;

            // Dates use the short date and time style of the client locale bound to the current
            // thread.
            DateFormat format = DateFormat.getDateTimeInstance( DateFormat.SHORT, DateFormat.SHORT,
                                                                ClientLocale.getThreadLocale() );

            // Zero or less means no expiry. The formatted string then stays null while the raw
            // value is kept.
            if( expirationDate > 0 )
            {
                this.expirationDate = format.format( expirationDate );
            }

            // simple ID in case user couldn't be resolved or permissions are missing
            this.creatorID = creatorID.toString();
            this.creationDateLong = creationDate;
            this.creationDate = format.format( creationDate );
            // The display name falls back to the ID string. It is replaced only when the current
            // user may manage users and groups and the account resolves.
            this.creatorName = this.creatorID;

            if( SystemPermissionChecker.checkAccess( UsersAndGroups.PERMISSION_USERS_AND_GROUPS_MANAGER ) )
            {
                UserManager userManager = UserManager.getInstance();
                UserAccount account = userManager.getUserAccount( creatorID );
                if( account != null )
                {
                    creatorName = account.getDisplayName();
                }
            }

            // Stored by reference, not copied.
            this.permissions = permissions;
        }

        // needed for json serialization
        private ShareLinkData()
        {
        }

        /**
         * Dates are formatted for the locale of the thread calling this.
         */
        public static @Nonnull ShareLinkData from( @Nonnull ShareAnonymLink link )
        {
            String id = link.getId();
            GUID creatorID = link.getOwner();
            long creationDate = link.getCreationTime();
            List<@Nonnull String> permissions = link.getPermissions();
            String password = link.getPassword();
            long expirationTime = link.getExpirationTime();
            return new ShareLinkData( id, creatorID, creationDate, permissions, password,
                                      expirationTime );
        }

        /**
         * Create a new {@link ShareAnonymLink} from a {@link ShareLinkData}.
         *
         * @param shareEntry The entry on which the Link should be created.
         * @param existingLink An existing link that should be replaced. May be null.
         *
         * @return a {@link ShareAnonymLink} used to share entries
         */
        @Nonnull
        public ShareAnonymLink toLink( @Nonnull DriveEntry shareEntry, @Nullable ShareAnonymLink existingLink )
        {
            // A replaced link keeps its original creation time, so its sort position does not
            // change. The formatted creationDate of this object is never read back.
            long creationTime = existingLink != null ? existingLink.getCreationTime() : System.currentTimeMillis();
            GUID creatorID = GUID.valueOf( this.creatorID );
            // A creatorID that does not parse to a GUID stops link creation here.
            if( creatorID == null )
            {
                throw new IllegalStateException( "CreatorID not set for link " + id );
            }
            // For a mounted entry the link points to the mount's origin ID, not to the ID of the
            // entry as seen here.
            String originId = shareEntry.getID();
            Mount mount = shareEntry.getFeature( DriveEntry.MOUNT );
            if( mount != null )
            {
                originId = mount.getOriginID();
            }
            return new ShareAnonymLink( id, creatorID, originId, permissions, creationTime,
                                        password, expirationDateLong );
        }

        @Override
        public int compareTo( @Nonnull ShareLinkData o )
        {
            // Oldest link first. Links created at the same millisecond are ordered by id, so the
            // order is total.
            int value = Long.compare( this.creationDateLong, o.creationDateLong );
            if( value != 0 )
            {
                return value;
            }
            return this.id.compareTo( o.id );
        }

        /**
         * Return the link id.
         * 
         * @return the id
         */
        public @Nonnull String getId()
        {
            return id;
        }
    }

}
