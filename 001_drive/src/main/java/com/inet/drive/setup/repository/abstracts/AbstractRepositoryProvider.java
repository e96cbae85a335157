package com.inet.drive.setup.repository.abstracts;

import com.inet.drive.setup.repository.CurrentUserContext;
import com.inet.drive.setup.repository.RepositoryFile;
import com.inet.drive.setup.repository.RepositoryNode;
import com.inet.drive.setup.repository.RepositorySource;
import com.inet.drive.setup.repository.permission.DrivePermissions;
import com.inet.permissions.url.PermissionUrlObject;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

public abstract class AbstractRepositoryProvider implements RepositorySource
{

    /**
     * Matches a forward slash or a backslash.
     */
    public static final Pattern PATH_SEPARATOR = Pattern.compile( "[/\\\\]" );

    Thread worker = null;

    /**
     * Initialize the repository.
     */
    protected abstract void initialize();

    @Override
    public List<RepositoryNode> getNodes()
    {
        return collectEntries( getDefaultSource() );
    }

    /**
     * Create a list of all sub folder and file elements.
     *
     * @param source the start point for the folder navigation
     * @return all entries below source
     */
    private ArrayList<RepositoryNode> collectEntries( com.inet.drive.setup.repository.RepositoryFolder source )
    {
        // Depth-first: a folder's files come first, then each subfolder followed by its own
        // entries. getFolders must not return null.
        final ArrayList<RepositoryNode> ret = new ArrayList<>();
        if( source != null )
        {
            List<RepositoryFile> files = source.getFiles();
            if( files != null )
            {
                ret.addAll( files );
            }
            List<com.inet.drive.setup.repository.RepositoryFolder> folders = source.getFolders();
            for( com.inet.drive.setup.repository.RepositoryFolder folder : folders )
            {
                ret.add( folder );
                ret.addAll( collectEntries( folder ) );
            }
        }
        return ret;
    }

    /**
     * @return true if the current user or guest has access to the root level of the private repository
     */
    public boolean hasRootAccess()
    {
        CurrentUserContext user = new CurrentUserContext();
        // With permission checks disabled, an active user with a login id is enough.
        if( !user.isActive() || user.getLoginId() == null )
        {
            return false;
        }

        // check if the global rights allow private folders
        PermissionUrlObject config = DrivePermissions.getPrivateRepositoryPermission();
        if( DrivePermissions.isPermissionCheckEnabled() && config.getAccess() == 0 )
        {
            return false;
        }

        return true;
    }

    @Override
    public com.inet.drive.setup.repository.RepositoryFolder getFallbackSource()
    {
        if( !hasRootAccess() )
        {
            return null;
        }

        com.inet.drive.setup.repository.RepositoryFolder root = getDefaultSource();
        if( root == null )
        {
            return null;
        }
        // This is null when every reserved name is taken. For a RepositoryFolder root,
        // getChild(null) would return the root itself, so there is no fallback then.
        String fallback = RepositoryHelper.findMissingReservedName( root );
        if( fallback == null )
        {
            return null;
        }
        return root.getChild( fallback );
    }
}
