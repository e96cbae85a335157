package com.inet.drive.setup.repository.abstracts;

import com.inet.drive.setup.repository.CurrentUserContext;
import com.inet.drive.setup.repository.RepositoryFile;
import com.inet.drive.setup.repository.RepositoryManager;
import com.inet.drive.setup.repository.RepositorySource;
import com.inet.drive.setup.repository.permission.DrivePermissions;
import com.inet.drive.setup.repository.virtual.VirtualFolder;
import com.inet.lib.util.EncodingFunctions;
import com.inet.permissions.AccessDeniedException;
import com.inet.permissions.url.PermissionUrlObject;
import com.inet.permissions.url.URLPermissionChecker;
import com.inet.usersandgroups.UsersAndGroups;
import com.inet.usersandgroups.api.groups.UserGroupInfo;
import com.inet.usersandgroups.api.groups.UserGroupKey;
import com.inet.usersandgroups.api.groups.UserGroupManager;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserAccountType;
import com.inet.usersandgroups.api.user.UserManager;

import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * Basic folder implementation of the {@link com.inet.drive.setup.repository.RepositoryFolder} interface. This folder
 * may be filled from a {@link FolderSource}.
 */
public class RepositoryFolder implements com.inet.drive.setup.repository.RepositoryFolder
{

    /**
     * A null parent marks the root folder. getFolders, findChild, findUserHome and getPath all
     * treat the root differently from other folders.
     */
    private final com.inet.drive.setup.repository.RepositoryFolder parent;

    private final FolderSource source;

    /**
     * Create a folder with the given parent that delegates the content to the given source.
     * 
     * @param parent the parent folder or <code>null</code> for a folder without a parent
     * @param source the source for sub folders and files in this folder
     */
    public RepositoryFolder( com.inet.drive.setup.repository.RepositoryFolder parent, FolderSource source )
    {
        this.parent = parent;
        this.source = source;
    }

    /**
     * @return the source
     */
    public FolderSource getSource()
    {
        return source;
    }

    /**
     * Equality and hashing go by URI only. Any folder implementation with the same URI is equal to
     * this one, and that includes a VirtualFolder.
     */
    @Override
    public boolean equals( Object obj )
    {
        if( obj == this )
        {
            return true;
        }
        if( obj instanceof com.inet.drive.setup.repository.RepositoryFolder )
        {
            URI thisUri = getUri();
            URI otherUri = ( (com.inet.drive.setup.repository.RepositoryFolder)obj ).getUri();
            return thisUri == null ? otherUri == null : thisUri.equals( otherUri );
        }
        return super.equals( obj );
    }

    @Override
    public int hashCode()
    {
        // This matches equals. Each getUri call goes to the source.
        return getUri() != null ? getUri().hashCode() : super.hashCode();
    }


    @Override
    public List<RepositoryFile> getFiles()
    {
        // A null list from the source becomes an empty list, so callers can always iterate the
        // result.
        List<RepositoryFile> files = source.getFiles();
        if( files == null )
        {
            return new ArrayList<>( 0 );
        }
        return files;
    }

    @Override
    public URI getUri()
    {
        return source.getUri();
    }

    @Override
    public String getName()
    {
        return source.getName();
    }

    /**
     * Write access is possible if this source is writable and <br>
     * the current user has the required permissions.
     *
     * @return true if the current Folder may contain new entries
     */
    public boolean hasWriteAccess()
    {
        // hasPermission needs all bits of its argument, so the write bit 2 is required
        // here. A source that is not writable denies access before any permission check.
        return source.isWritable() && hasPermission( 2 );
    }

    @Override
    public String toString()
    {
        return getName();
    }

    @Override
    public com.inet.drive.setup.repository.RepositoryFolder getParent()
    {
        return parent;
    }

    @Override
    public List<com.inet.drive.setup.repository.RepositoryFolder> getFolders()
    {
        // Below the root the source children are returned unchanged, with no virtual home and no
        // hiding of "users".
        if( getParent() != null )
        {
            // special folders like the current user folder and the "home" folder are only added in the root folder
            return source.getChildren();
        }
        CurrentUserContext user = new CurrentUserContext();
        if( !user.isActive() )
        {
            // there cannot be a current user name: list the children from the source
            return source.getChildren();
        }
        // For the root with an active user, the virtual home comes first, then the real children.
        List<com.inet.drive.setup.repository.RepositoryFolder> options = new ArrayList<>();
        // the virtual private repository for the user
        RepositoryFolder secondRoot = findUserHome( user );
        if( secondRoot != null )
        {
            // The virtual home takes the first reserved name that no real child already uses. If
            // every reserved name is taken, no virtual entry is listed.
            String foundName = RepositoryHelper.findMissingReservedName( this );
            if( foundName != null )
            {
                options.add( new VirtualFolder( this, secondRoot, foundName ) );
            }
        }

        // all children of the root folder
        List<com.inet.drive.setup.repository.RepositoryFolder> childs = source.getChildren();
        if( childs != null )
        {
            for( com.inet.drive.setup.repository.RepositoryFolder child : childs )
            {
                // The name is compared without case, so "Users" is hidden as well.
                if( "users".equalsIgnoreCase( child.getName() ) )
                {
                    // the folder "users" is only listed for administrators
                    if( !user.isAdministrator() )
                    {
                        continue;
                    }
                }
                options.add( child );
            }
        }

        return options;
    }

    public RepositoryFolder findChild( String name )
    {
        // A null or empty name resolves to this folder itself.
        if( name == null || name.length() == 0 )
        {
            return this;
        }

        RepositoryFolder result = source.getFolder( name );

        if( getParent() != null )
        {
            return result;
        }

        // only root folder supports virtuals or hidden folders
        CurrentUserContext user = new CurrentUserContext();
        if( user.isActive() )
        {
            // A real folder with a reserved name wins over the virtual one (see isCreatable). The
            // "users" check runs last, so non-administrators always get null for it, in any case.
            result = resolveVirtual( name, result );
            if( !user.isAdministrator() && "users".equalsIgnoreCase( name ) )
            {
                result = null;
            }
        }

        return result;
    }

    /**
     * Returns a {@link VirtualFolder} if the name is a reserved name (e.g. "Home" or "~")<br>
     * If found the current user repository is accessed.
     * Otherwise {@code result} is returned
     *
     * @param name the virtual reserved name
     * @param result the result which is used if no virtual folder can be created
     * @return result or the {@link #findUserHome(CurrentUserContext) virtual current user repository}
     */
    private RepositoryFolder resolveVirtual( String name, RepositoryFolder result )
    {
        // The folder is replaced only when the name is reserved and no existing or virtual folder
        // holds that name.
        if( RepositoryHelper.isReservedName( name ) && RepositoryHelper.isCreatable( source.getFolder( name ), name ) )
        {
            RepositoryFolder userRoot = findUserHome( new CurrentUserContext() );
            if( userRoot != null )
            {
                result = new VirtualFolder( this, userRoot, name );
            }
        }
        return result;
    }

    /**
     * Finds the "home" directory for the current user from the current repository.
     * 
     * @param user the current user
     * @return a repository folder for the current user or <br>
     *         <code>null</code> if the current user has not access to a private repository
     */
    protected RepositoryFolder findUserHome( CurrentUserContext user )
    {
        // Returns null unless all of these hold: the user is active and has a name, a repository
        // is active, this folder is the root and equals the default source, a private permission
        // exists, and that permission grants some access.
        if( user.isActive() && user.hasUserName() )
        {
            RepositorySource repository = RepositoryManager.getInstance().getActiveRepository();
            if( repository == null )
            {
                return null;
            }

            if( getParent() != null )
            {
                return null;
            }

            // only root may provide virtual folders
            com.inet.drive.setup.repository.RepositoryFolder root = repository.getDefaultSource();
            // Compared by URI through equals.
            if( root == null || !root.equals( this ) )
            {
                return null;
            }

            // check if private folders should be provided
            PermissionUrlObject config = DrivePermissions.getPrivateRepositoryPermission();
            if( config == null )
            {
                return null;
            }
            // When permission checks are disabled, the access value of the private permission is
            // ignored.
            if( DrivePermissions.isPermissionCheckEnabled() && config.getAccess() == 0 )
            {
                return null;
            }

            // private files belong to a specific user -> we can never use the default context
            if( user.getUserAccountId() == null || user.getUserAccountId().equals( UserManager.PRIVILEGED_ACCOUNT_ID ) )
            {
                return null;
            }

            // the user homes are stored below the folder "users"
            RepositoryFolder result = source.getFolder( "users" );
            if( result != null && user.getUserAccountId() != null && !user.getUserAccountId().equals( UserManager.PRIVILEGED_ACCOUNT_ID ) )
            {
                String accountId = String.valueOf( user.getUserAccountId() );
                // the accounts are grouped in sub folders by the first three characters of the id
                String idPrefix = "_" + accountId.substring( 0, 3 );
                RepositoryFolder idPrefixFolder = result.source.getFolder( idPrefix );
                // A missing users folder, prefix folder or account folder makes the result null.
                result = idPrefixFolder != null ? idPrefixFolder.source.getFolder( accountId ) : null;
            }
            return result;
        }

        return null;
    }

    /**
     * checkPermission ORs these two entries together. The global entry applies to every folder.
     */
    protected PermissionUrlObject[] getPermissionObjects( DrivePermissions dPerm )
    {
        return new PermissionUrlObject[]{DrivePermissions.getGlobalPermission(), dPerm.getPermissionObject()};
    }

    /**
     * Order: disabled checks, then the privileged account, then the Administrator account type,
     * then the administrators group all grant access. Only after that are the stored permissions
     * consulted.
     */
    private boolean hasPermission( int level )
    {
        // if user rights are disabled: permission checks are successful
        if( !DrivePermissions.isPermissionCheckEnabled() )
        {
            return true;
        }

        UserAccount currentUser = UserManager.getInstance().getCurrentUserAccount();
        if( currentUser != null )
        {
            // privileged user or admin users have all rights
            if( currentUser.getID().equals( UserManager.PRIVILEGED_ACCOUNT_ID ) )
            {
                return true;
            }

            // check for user admin group -> might be disabled
            Set<UserGroupInfo> userGroups = UserGroupManager.getInstance().getGroupsForUser( currentUser.getID() );
            UserGroupInfo adminGroup = UserGroupManager.getInstance().getGroup( UsersAndGroups.GROUP_ADMINISTRATORS );

            // privileged user or admin users have all rights
            if( currentUser.getAccountType() == UserAccountType.Administrator )
            {
                return true;
            }

            if( adminGroup != null )
            {
                // check for administrator role
                for( UserGroupInfo grp : userGroups )
                {
                    if( grp.getID().equals( adminGroup.getID() ) )
                    {
                        return true;
                    }
                }
            }

        }

        // get the permission object for the current folder if no permissions are found try the parent
        // the result is never null
        DrivePermissions dPerm = getPermission();
        com.inet.drive.setup.repository.RepositoryFolder f = this;
        // Walks up to the nearest ancestor with an explicit permission object. If none has one,
        // dPerm keeps a null object, and that entry contributes 0, leaving only the global
        // permission.
        if( dPerm.getPermissionObject() == null && f != null )
        {
            while( ( f = f.getParent() ) != null )
            {
                DrivePermissions p = f.getPermission();
                if( p.getPermissionObject() != null )
                {
                    dPerm = p;
                    break;
                }
            }
        }
        PermissionUrlObject[] dPermObjects = getPermissionObjects( dPerm );
        // the combined permissions must cover the permission level
        if( checkPermission( level, dPermObjects ) )
        {
            return true;
        }
        return false;
    }

    /**
     * Returns true when the overall permissions for your role are at least the passed permission level.
     *
     * @param level the bit coded permission level
     * @param permissions to check
     * @return true when the overall permissions for your role are at least the passed permission level
     */
    private boolean checkPermission( int level, PermissionUrlObject... permissions )
    {
        // A null array grants nothing.
        if( permissions == null )
            return false;
        int perm = 0;
        for( PermissionUrlObject p : permissions )
        {
            perm |= computePermission( p );
        }
        // Every bit of level must be present. Example: global grants 4 and folder grants 1, giving
        // 5. Level 4 passes, level 6 fails.
        return ( perm & level ) == level;
    }


    /**
     * Compute the permission by collecting the user rights with the groups and an additional
     * ALL_USER group that contains all users.
     *
     * @param u the permission entry (optional)
     * @return the computed permission by collecting every user and group permission
     */
    private int computePermission( PermissionUrlObject u )
    {
        // A null entry contributes 0. Otherwise the result is the union of the all-users role, the
        // user's own entry and each group's role. Administrators short-circuit to 7.
        UserAccount currentUser = UserManager.getInstance().getCurrentUserAccount();
        if( u == null )
            return 0;
        int perm = 0;
        // permissions of the group that contains all users
        UserGroupKey allUsersKey = UsersAndGroups.GROUP_ALLUSERS;
        UserGroupInfo allUsersGroup = UserGroupManager.getInstance().getGroup( allUsersKey.getName(), allUsersKey.getType() );
        if( allUsersGroup != null )
        {
            perm = u.getRolePermission( allUsersGroup.getID() );
        }
        if( currentUser != null )
        {
            // privileged user or admin users have all rights
            if( currentUser.getID().equals( UserManager.PRIVILEGED_ACCOUNT_ID ) )
                return 7;
            // check for user admin group -> might be disabled
            Set<UserGroupInfo> userGroups = UserGroupManager.getInstance().getGroupsForUser( currentUser.getID() );
            UserGroupInfo adminGroup = UserGroupManager.getInstance().getGroup( UsersAndGroups.GROUP_ADMINISTRATORS );

            // privileged user or admin users have all rights
            if( currentUser.getAccountType() == UserAccountType.Administrator )
                return 7;

            if( adminGroup != null )
            {
                // check for administrator role
                for( UserGroupInfo grp : userGroups )
                {
                    if( grp.getID().equals( adminGroup.getID() ) )
                        return 7;
                }
            }

            // add permissions for the current user and groups
            perm |= u.getUserPermission( currentUser.getID() );
            for( UserGroupInfo group : userGroups )
            {
                perm |= u.getRolePermission( group.getID() );
            }
        }
        return perm;
    }

    @Override
    public String getPath()
    {
        // Folder paths always end with "/". Example: root, then "reports", then "q1" gives
        // "/reports/q1/".
        return getParent() != null ? getParent().getPath() + getName() + "/" : "/";
    }

    @Override
    public int getAccessMask( String fileName )
    {
        // get the name on disk or the external replacement
        fileName = resolveTildeName( fileName );
        int originalPermission = getPermission().getPermissionLevel( fileName );
        // Whatever the stored level is, a folder that does not exist yields 0.
        if( !exists() )
        {
            // no permissions if the folder does not exist
            return 0;
        }
        return getEffectivePermission( fileName, originalPermission );
    }

    /**
     * Adjust the original permission to the effective permission for the file.
     * 
     * @param fileName the file name
     * @param originalPermission the original permission for the file without any scope
     * @return the effective permission for the file
     */
    public int getEffectivePermission( String fileName, int originalPermission )
    {
        // do we have access on the location itself
        boolean access = false;
        // The encoded path is checked as a "repo" URL with an empty host.
        String urlPath = EncodingFunctions.encodeUrlPath( getPath() + fileName );
        try
        {
            checkUrlAccess( new URL( "repo", "", urlPath ) );
            access = true;
        }
        catch( AccessDeniedException e )
        {
            // could not find permission
        }
        catch( MalformedURLException e )
        {
            // cannot be
        }

        // without access to the location the execute bit is removed
        if( !access && ( originalPermission & 1 ) == 1 )
        {

            originalPermission--;
        }
        // The source adjusts the level after the location check and has the final say.
        return source.adjustPermission( fileName, originalPermission );
    }


    /**
     * Let the {@link URLPermissionChecker} check for the access
     * 
     * @param requestURL the URL of the file to look up permission
     * @throws AccessDeniedException if access is denied
     */
    private void checkUrlAccess( URL requestURL ) throws AccessDeniedException
    {
        UserAccount currentUser = UserManager.getInstance().getCurrentUserAccount();
        // Only the Administrator account type skips the URL check here. The privileged account and
        // administrators-group members are still checked.
        if( currentUser != null && currentUser.getAccountType() == UserAccountType.Administrator )
        {
            return;
        }
        URLPermissionChecker.checkReportLocation( requestURL );
    }

    @Override
    public boolean exists()
    {
        return source.exists();
    }

    @Override
    public DrivePermissions getPermission()
    {
        DrivePermissions p = source.getPermission();
        if( this instanceof VirtualFolder )
        {
            // This flag is set on the object the source returns, each time it is requested.
            p.setVirtual( true );
        }
        return p;
    }

    /**
     * Change the name of the file or folder if the name begins with ".~" which indicates a temporary file,
     * which is returned to open it or request the permission.
     * 
     * @param fileName the file name from the servlet request
     * @return the real to resolve file
     */
    protected String resolveTildeName( String fileName )
    {
        // Example: ".~lock~report.rpt" becomes "report.rpt", and ".~report.rpt" becomes
        // "report.rpt". The stripped name is used only if that file exists; otherwise the name is
        // returned unchanged. fileName must not be null.
        if( fileName.startsWith( ".~" ) )
        {
            String name = fileName.substring( 2 );
            // remove the prefix up to the first '~'
            int tilde = name.indexOf( '~' );
            if( tilde >= 0 )
            {
                name = name.substring( tilde + 1 );
            }
            com.inet.drive.setup.repository.RepositoryFile target = getSource().getFile( name );
            if( target != null && target.exists() )
            {
                return name;
            }
        }
        return fileName;
    }

    @Override
    public com.inet.drive.setup.repository.RepositoryFolder getChild( String name )
    {
        return this.findChild( name );
    }
}
