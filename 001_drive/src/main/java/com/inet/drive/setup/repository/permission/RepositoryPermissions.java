package com.inet.drive.setup.repository.permission;

import com.inet.config.ConfigKey;
import com.inet.config.ConfigValue;
import com.inet.drive.setup.repository.RepositoryFolder;
import com.inet.id.GUID;
import com.inet.permissions.url.FilePermissions;
import com.inet.permissions.url.PermissionUrlObject;
import com.inet.setupwizard.api.SetupLogger;
import com.inet.usersandgroups.UsersAndGroups;
import com.inet.usersandgroups.api.groups.UserGroupInfo;
import com.inet.usersandgroups.api.groups.UserGroupManager;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserAccountType;
import com.inet.usersandgroups.api.user.UserManager;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.Objects;
import java.util.Set;

import javax.annotation.Nullable;
import javax.annotation.SuppressFBWarnings;

/**
 * Generic object based on {@link PermissionUrlObject} to read all permission matching to repository location in scope of
 * the current user
 */
public class RepositoryPermissions
{

    /**
     * This object allow every access for every user.
     */
    public static final RepositoryPermissions UNRESTRICTED = new RepositoryPermissions()
    {

        /**
         * {@inheritDoc}
         */
        @Override
        public int getAccess( String url )
        {
            // 7 has every access bit set (4, 2 and 1).
            return 7;
        };
    };

    private PermissionUrlObject permissions;

    private URI location;

    /**
     * Long.MIN_VALUE makes any file modification time count as newer on the first check.
     */
    private long lastLoaded = Long.MIN_VALUE;

    /**
     * One shared instance. getDefaultPermissions hands out this same object, so changes to it are
     * seen by every caller.
     */
    private static PermissionUrlObject defaultPermissions = new PermissionUrlObject();

    /**
     * Whether the system permissions are enabled
     * 
     * @see #isSystemPermissionEnabled()
     */
    private static final ConfigValue<Boolean> systemPermissionEnabled = new ConfigValue<>( ConfigKey.SYSTEMPERMISSION_ENABLED );

    private RepositoryFolder repository;

    // if set, the permissions contain only the current logged in user
    protected boolean currentUserOnly = false;

    /**
     * Constructor used for "UNRESTRICTED" and subclasses.
     */
    protected RepositoryPermissions()
    {
    }

    /**
     * Constructor
     * 
     * @param rpt the repository object
     */
    private RepositoryPermissions( RepositoryFolder rpt )
    {
        repository = rpt;
        // rpt must be non-null and return a non-null URI.
        URI uri = repository.getUri();
        String location = uri.toString();
        // Ensures the URI names a directory, for example "file:/data/r" becomes "file:/data/r/".
        // If the new URI cannot be parsed, the original URI is kept.
        if( !location.endsWith( "/" ) && !location.endsWith( "\\" ) )
        {
            // make sure the location ends with a separator
            location += "/";
        }
        try
        {
            uri = new URI( location );
        }
        catch( URISyntaxException e )
        {
            SetupLogger.LOGGER.error( e );
        }
        this.location = uri;
    }

    protected void setRepository( RepositoryFolder repository )
    {
        this.repository = repository;
    }

    /**
     * Creates an object for a given repository folder
     * 
     * @param location is the folder to get access permissions for
     * @return the permissions object
     */
    public static RepositoryPermissions create( RepositoryFolder location )
    {
        return new RepositoryPermissions( location );
    }

    /**
     * @return true if the system permissions are enabled
     */
    public static boolean isSystemPermissionEnabled()
    {
        return systemPermissionEnabled.get();
    }

    /**
     * Creates a new PermissionUrlObject with only the current logged in user.
     * 
     * @return the PermissionUrlObject for the current user.
     */
    public static PermissionUrlObject getCurrentUserPermissions()
    {
        PermissionUrlObject permissionUrlObject = new PermissionUrlObject();
        UserAccount currentUserAccount = UserManager.getInstance().getCurrentUserAccount();
        if( currentUserAccount != null )
        {
            GUID currentUser = currentUserAccount.getID();
            if( !Objects.equals( UserManager.PRIVILEGED_ACCOUNT_ID, currentUser ) )
            {
                // 6 is read (4) plus write (2). The privileged account gets no entry.
                int access = 6;

                if( access > 0 )
                {
                    permissionUrlObject.addUserPermission( currentUser, access );
                }
            }
        }
        return permissionUrlObject;
    }

    public static PermissionUrlObject getDefaultPermissions()
    {
        return defaultPermissions;
    }

    /**
     * Returns the access level of the current user for this location
     * 
     * @param pUser not used
     * @return the access level
     */
    public int getAccess( String pUser )
    {
        // With system permissions disabled, every user gets full access, 7.
        if( !isSystemPermissionEnabled() )
        {
            return 7;
        }

        UserAccount currentUserAccount = UserManager.getInstance().getCurrentUserAccount();

        if( currentUserAccount != null )
        {
            // The privileged account and administrators, by account type or by membership in the
            // administrators group, always get 7.
            if( currentUserAccount.getID().equals( UserManager.PRIVILEGED_ACCOUNT_ID ) )
            {
                return 7;
            }
            Set<UserGroupInfo> groups = UserGroupManager.getInstance().getGroupsForUser( currentUserAccount.getID() );
            UserGroupInfo administratorGroup = UserGroupManager.getInstance().getGroup( UsersAndGroups.GROUP_ADMINISTRATORS );
            if( currentUserAccount.getAccountType() == UserAccountType.Administrator
                || (administratorGroup != null && groups.stream().anyMatch( ug -> ug.getID().equals( administratorGroup.getID() ) )) )
            {
                return 7;
            }
        }

        int accessLevel = 0;
        PermissionUrlObject lAccessLevelEntry = getPermissions();

        // Without permissions of its own, the nearest ancestor that has any is used. Ancestors are
        // not merged.
        if( lAccessLevelEntry == null && repository != null )
        {
            RepositoryFolder parentRepo = repository;
            while( (parentRepo = parentRepo.getParent()) != null )
            {

                lAccessLevelEntry = parentRepo.getPermissions().getPermissions();
                if( lAccessLevelEntry != null )
                {
                    break;
                }
            }
        }
        if( lAccessLevelEntry != null )
        {
            // If no permissions are found anywhere, the access stays 0.
            accessLevel = accessLevel | lAccessLevelEntry.getAccess();
        }
        return accessLevel;
    }

    /**
     * @return PermissionUrlObject with permissions of this path.
     */
    @SuppressFBWarnings( value = "PATH_TRAVERSAL_IN", justification = "the file URI is set internally" )
    public @Nullable PermissionUrlObject getPermissions()
    {
        if( currentUserOnly )
        {
            permissions = getCurrentUserPermissions();
        }
        else
        {
            try
            {
                URL url = location.toURL();
                // ".inet.permissions" takes precedence. "reportPermissions.xml" is used only when
                // the former is not a file.
                File permFile = new File( new File( url.toURI() ), ".inet.permissions" );
                if( !permFile.isFile() )
                {
                    permFile = new File( new File( url.toURI() ), "reportPermissions.xml" );
                }
                // When neither file exists, the permissions are fetched again on every call.
                // lastLoaded is the load time, not the file's modification time.
                if( permissions == null || !permFile.isFile() || (permFile.isFile() && lastLoaded < permFile.lastModified()) )
                {
                    // read the file if it has never been loaded or it changed, or is no longer available.
                    permissions = FilePermissions.getPermission( url );
                    lastLoaded = System.currentTimeMillis();
                }
            }
            catch( MalformedURLException | URISyntaxException e )
            {
                // ignore
            }
        }
        return permissions;
    }

    /**
     * @param currentUserOnly see {@link #currentUserOnly}
     */
    public void setCurrentUserOnly( boolean currentUserOnly )
    {
        this.currentUserOnly = currentUserOnly;
    }

}
