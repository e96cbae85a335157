package com.inet.drive.setup.repository.virtual;

import com.inet.drive.setup.repository.RepositoryFile;
import com.inet.drive.setup.repository.RepositoryFolder;
import com.inet.drive.setup.repository.RepositoryItem;
import com.inet.drive.setup.repository.abstracts.AbstractFolder;
import com.inet.drive.setup.repository.abstracts.AbstractRepositoryItem;
import com.inet.drive.setup.repository.permission.RepositoryPermissions;
import com.inet.permissions.Permission;
import com.inet.permissions.SystemPermissionChecker;
import com.inet.permissions.url.PermissionUrlObject;
import com.inet.setupwizard.api.SetupLogger;
import com.inet.usersandgroups.UsersAndGroups;
import com.inet.usersandgroups.api.groups.UserGroupInfo;
import com.inet.usersandgroups.api.groups.UserGroupKey;
import com.inet.usersandgroups.api.groups.UserGroupManager;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;

import javax.annotation.SuppressFBWarnings;

/**
 * A virtual folder can be used to wrap other folders in another context.
 */
public class VirtualFolder extends AbstractFolder
{

    private URI uri;

    private String name;

    private final AbstractFolder target;

    /**
     * Create an new VirtualFolder
     *
     * @param parent of the virtual folder
     * @param target folder placed in the virtual folder
     */
    public VirtualFolder( AbstractFolder parent, AbstractFolder target )
    {
        // The folder takes the target's name.
        this( parent, target, target.getName() );
    }

    /**
     * Create a named virtual folder
     * @param parent the parent folder
     * @param target the target folder
     * @param name the name of the folder inside the parent
     */
    public VirtualFolder( AbstractFolder parent, AbstractFolder target, String name )
    {
        // The target's backend is shared, so content comes from the target, while the name and URI
        // belong to this folder.
        super( parent, target.getBackend() );
        this.target = target;
        this.name = name;
        // Must run after name is set, since the path is built from it.
        computeUri();
    }

    private void computeUri()
    {
        URI parentUri = getParent().getUri();
        try
        {
            // The name is appended as a new segment that always ends with "/": parent "/reports"
            // and name "sales" give "/reports/sales/".
            String path = parentUri.getPath() + ( parentUri.getPath().endsWith( "/" ) ? "" : "/" ) + name + "/";
            uri = new URI( parentUri.getScheme(), parentUri.getUserInfo(), parentUri.getHost(), parentUri.getPort(),
                           path, parentUri.getQuery(), parentUri.getFragment() );
        }
        catch( URISyntaxException e )
        {
            if( SetupLogger.LOGGER.isDebug() )
            {
                SetupLogger.LOGGER.debug( "Creating virtual folder location failed: " + e.getMessage() );
            }
            // On failure the parent's URI is used, so this folder then equals its parent under
            // equals.
            uri = parentUri;
        }
    }

    @Override
    public boolean equals( Object object )
    {
        if( !( object instanceof RepositoryItem ) )
        {
            return false;
        }

        //A virtual folder is thought to be equal to another repository item when the items URIs are equal.
        return getUri() == null ? ( (RepositoryItem) object ).getUri() == null : getUri().equals( ((RepositoryItem) object ).getUri() );
    }

    @Override
    public AbstractFolder resolveChild( String name )
    {
        AbstractFolder child = super.resolveChild( name );
        // Children are wrapped again, so every level below is addressed under this folder's URI.
        return child == null ? null : new VirtualFolder( this, child );
    }

    @SuppressFBWarnings( value = "PATH_TRAVERSAL_IN", justification = "the file is used only for FileFilter checking" )
    @Override
    public List<RepositoryFolder> getFolders()
    {
        List<RepositoryFolder> folders = super.getFolders();
        // A null listing is passed through unchanged.
        if( folders == null )
        {
            return null;
        }

        List<RepositoryFolder> virtualFolders = new ArrayList<>();
        for( RepositoryFolder folder : folders )
        {
            // Each folder is expected to be an AbstractFolder; the cast fails otherwise.
            virtualFolders.add( new VirtualFolder( this, (AbstractFolder)folder ) );
        }

        return virtualFolders;
    }

    @Override
    public URI getUri()
    {
        return uri;
    }

    @Override
    public String getName()
    {
        return name;
    }

    @Override
    public int getAccessMask( String name )
    {
        String native_ = resolveHiddenName( name );
        if( RepositoryPermissions.isSystemPermissionEnabled() )
        {
            // With system permissions enabled, the access bits of all permission objects are
            // combined with OR. Otherwise the fixed mask 7 is used.
            int add = 0;
            PermissionUrlObject[] permissionUrlObjects = getPermissionUrls( getPermissions() );
            if( permissionUrlObjects != null )
            {
                for( PermissionUrlObject permissionsObj : permissionUrlObjects )
                {
                    if( permissionsObj != null )
                    {
                        add |= permissionsObj.getAccess();
                    }
                }
            }
            return checkAccess( native_, add );
        }
        else
        {
            return checkAccess( native_, 7 );
        }
    }

    @Override
    public List<RepositoryFile> getFiles()
    {
        return wrapFiles( super.getFiles() );
    }

    private List<RepositoryFile> wrapFiles( List<RepositoryFile> files )
    {
        if( files == null )
        {
            return null;
        }

        List<RepositoryFile> wrappedFiles = new ArrayList<>( files.size() );
        for( RepositoryFile file : files )
        {
            // Each file keeps the source of the wrapped file but gets this folder as parent, so
            // its URI lies under this folder.
            wrappedFiles.add( new VirtualFile( (AbstractRepositoryItem) file, this ) );
        }
        return wrappedFiles;
    }

    /**
     * Returns the permission objects of a virtual folder: the permissions of the current user and, if the reporting
     * permission is granted, a read permission for the group of all users.
     *
     * @param r the permissions of the folder, not used
     * @return array of permission objects
     */
    @Override
    protected PermissionUrlObject[] getPermissionUrls(RepositoryPermissions r)
    {
        // reporting permission and for the user group access is declared
        if( SystemPermissionChecker.checkAccess( Permission.valueOfExistingOrCreate( "reporting" ) ) )
        {
            // With the reporting permission, the all-users group gets a role permission of 1. The
            // permission is created if it does not exist yet.
            UserGroupKey key = UsersAndGroups.GROUP_ALLUSERS;
            UserGroupInfo groupInfo = UserGroupManager.getInstance().getGroup( key.getName(), key.getType() );
            // If the group is not found, only the current user's permissions are returned.
            if( groupInfo != null )
            {
                PermissionUrlObject permissionsObj = new PermissionUrlObject();
                permissionsObj.addRolePermission( groupInfo.getID(), 1 );
                return new PermissionUrlObject[] {RepositoryPermissions.getCurrentUserPermissions(), permissionsObj};
            }
        }
        return new PermissionUrlObject[] {RepositoryPermissions.getCurrentUserPermissions()};
    }

    @Override
    public RepositoryFolder getChild( String name )
    {
        // Goes through resolveChild so the child comes back wrapped as a VirtualFolder.
        return resolveChild( name );
    }
}
