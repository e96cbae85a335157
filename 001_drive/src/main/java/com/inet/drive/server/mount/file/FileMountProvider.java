package com.inet.drive.server.mount.file;

import com.inet.cache.MemoryStoreMap;
import com.inet.drive.DrivePlugin;
import com.inet.drive.api.DriveEntry;
import com.inet.drive.api.mount.MountDescription;
import com.inet.drive.api.mount.MountProvider;
import com.inet.drive.api.mount.MountUtils;
import com.inet.id.GUID;
import com.inet.permissions.Permission;
import com.inet.permissions.SystemPermissionChecker;
import com.inet.thread.ServerLock;

import java.net.URL;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A MountProvider that works on a local file system
 */
public class FileMountProvider implements MountProvider<DriveEntry>
{

    /**
     * Holds one FileMount per mount ID so repeated resolves reuse it; clearCache drops the entry
     * and the next resolve builds a new one.
     */
    private MemoryStoreMap<GUID, FileMount> mountCache = new MemoryStoreMap<>(600, true);

    @Override
    @Nonnull
    public String getExtensionName()
    {
        return "file";
    }

    /**
     * Name of the UI directive
     * 
     * @return the UI Directive name
     */
    @Override
    @Nullable
    public String getConfigurationUIDirective()
    {
        return "file-configuration";
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public DriveEntry resolve( @Nonnull DriveEntry parent,
                               @Nonnull MountDescription mountDescription,
                               @Nonnull String firstPathOrID,
                               @Nonnull String secondPathOrID )
    {
        // An empty first part leaves the base path empty, so the whole mount root is the base.
        if( firstPathOrID.isEmpty() )
        {
            firstPathOrID = "";
        }
        else
        {
            // A value without a leading '/' is taken as an ID and turned into a path; otherwise
            // the '/' is stripped so the base path is relative.
            if( !firstPathOrID.startsWith( "/" ) )
            {
                // mount can start with an ID instead of a path
                firstPathOrID = MountUtils.getPathFromID( firstPathOrID );
            }
            else
            {
                // remove the first '/'
                firstPathOrID = firstPathOrID.substring( 1 );
            }
        }

        if( !secondPathOrID.startsWith( "/" ) )
        {
            // creating a file entry requires the path from the file system to combine with the
            // mount point
            String pathFromID = MountUtils.getPathFromID( secondPathOrID );
            // An ID whose path lies outside the mount's base path resolves to null.
            if( !pathFromID.startsWith( firstPathOrID ) )
            {
                // support only for path that starts with the path from the mount
                return null;
            }

            // the original path must be global
            secondPathOrID = '/' + pathFromID;
        }

        // Example: base "data/" becomes "data", and with second part "/x.txt" the path is
        // "data/x.txt".
        String basePath = firstPathOrID;
        if( basePath.endsWith( "/" ) )
        {
            // remove the trailing '/'
            basePath = basePath.substring( 0, basePath.length() - 1 );
        }

        // secondPathOrID starts with a '/', skip it if basePath still ends with one
        String path = basePath + (basePath.endsWith( "/" ) ? secondPathOrID.substring( 1 ) : secondPathOrID);

        // get or create the mount access
        GUID id = mountDescription.getID();
        FileMount mount;
        // The cache lookup and the creation of the FileMount both run while the lock for this
        // mount ID is held.
        try( ServerLock lock = FileMount.getLock( id ) )
        {
            mount = mountCache.computeIfAbsent( id, k -> new FileMount( mountDescription ) );
        }

        FileMount.MountNode node = mount.createNode( path );

        FileEntry entry = new FileEntry( node, basePath );
        // A path with no existing file resolves to null, not to an entry whose exists() is false.
        if( !entry.exists() )
        {
            // check that file exists
            return null;
        }

        return entry;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    @Nonnull
    public String getDisplayName()
    {
        return DrivePlugin.MSG_SERVER.getMsg( "mount.file.name" );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    @Nullable
    public URL getIconUrl()
    {
        return null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void clearCache( @Nonnull MountDescription mountDescription )
    {
        mountCache.remove( mountDescription.getID() );
    }

    @Nonnull
    private static final Permission[] requiredPermissions = { Permission.CONFIGURATION };

    /**
     * {@inheritDoc}
     */
    @Override
    @Nullable
    public Permission[] getRequiredPermissions()
    {
        return requiredPermissions;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean userHasPermission( @Nonnull GUID userID )
    {
        // The result does not depend on userID; only hosting access with the CONFIGURATION
        // permission is checked.
        return SystemPermissionChecker.checkHostingAccess( Permission.CONFIGURATION );
    }

}
