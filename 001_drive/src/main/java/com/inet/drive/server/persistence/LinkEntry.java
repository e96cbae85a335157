/*
 * Presents a drive entry from another location as if it sat under a mount, by combining a base
 * target (a path or ID) with a link path (a path under that base, or an ID) and resolving both
 * lazily to the real DriveEntry. The three resolve methods cache their results in fields and share
 * the unresolvable flag, so a failed lookup is never retried. After a failure, accessors that call
 * requireTarget throw, and exists reports false. Returned paths are relative to the base. The
 * wrapped MetaData and Folder features keep that view by handing out further LinkEntry instances
 * with the same mount parent and base target.
 */
package com.inet.drive.server.persistence;

import com.inet.drive.DrivePlugin;
import com.inet.drive.api.DataEntry;
import com.inet.drive.api.DriveEntry;
import com.inet.drive.api.DriveIOException;
import com.inet.drive.api.DriveOperationConflictException;
import com.inet.drive.api.DriveUtils;
import com.inet.drive.api.OperationProgressListener;
import com.inet.drive.api.feature.DriveFeature;
import com.inet.drive.api.feature.Folder;
import com.inet.drive.api.feature.MetaData;
import com.inet.drive.api.feature.MetaKey;
import com.inet.drive.api.mount.MountDescription;
import com.inet.drive.api.mount.MountManager;
import com.inet.drive.server.ServerDrive;
import com.inet.usersandgroups.api.user.UserAccountScope;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 *
 * LinkEntry that defines a Link and links to a File/Folder which is associated with the given file/folder.
 *
 */
public class LinkEntry implements DriveEntry
{

    /**
     * Cached base path, always ending in "/" once computed; null until resolveBasePath first
     * succeeds.
     */
    private String basePath;

    /**
     * Cached path of the target relative to the base, starting with "/" and ending in "/" for
     * folders; also rewritten by the wrapped MetaData when the name changes.
     */
    private String resolvedPath;

    /**
     * Base of the link, given either as an absolute path (leading "/") or as an entry ID.
     */
    private final String linkTarget;

    /**
     * Either an absolute path under the base, or an entry ID that resolvePath turns into a
     * base-relative path.
     */
    private final String linkPath;

    private final MountDescription mountDescription;

    private final ServerDrive driveServer;

    private final DriveEntry mountParent;

    /**
     * Set by any resolve step that fails; from then on the caches are returned as they are,
     * possibly null.
     */
    private boolean unresolvable = false;

    /**
     * Cached real entry; resolvePath may fill it before resolveTarget does.
     */
    private DriveEntry targetEntry;

    /**
     * Creates this temp link-entry that points to the original entry
     * @param driveServer drive-server
     * @param parent the parent entry of the mount
     * @param mountDescription description of the mount
     * @param link the link
     * @param filePath the filePath
     */
    public LinkEntry( ServerDrive driveServer, DriveEntry parent, MountDescription mountDescription, @Nonnull String link, @Nonnull String filePath )
    {
        this.driveServer = driveServer;
        this.mountParent = parent;
        this.mountDescription = mountDescription;
        this.linkTarget = link;
        this.linkPath = filePath;
    }

    /**
     * Resolves the entry this link points to.
     */
    private DriveEntry resolveTarget()
    {
        // A resolved or known-bad link returns at once, so repeated accessor calls do no further
        // lookups.
        if( targetEntry != null || unresolvable )
        {
            return targetEntry;
        }
        // Lookups run privileged so that the link resolves no matter which user is current;
        // per-user scopes are applied only in the wrapped features.
        try (UserAccountScope priviledged = UserAccountScope.createPrivileged())
        {
            DriveEntry baseTargetEntry = driveServer.resolve( linkTarget );
            if( baseTargetEntry == null )
            {
                DrivePlugin.LOGGER.debug( "Can not resolve internal path or id for " + linkTarget + " '" + resolveBasePath() + "' and "
                    + linkPath );
                unresolvable = true;
                return null;
            }
            // Computes the relative path first, since it decides below whether the base itself or
            // an entry under it is the target, and it may mark the link unresolvable.
            resolvePath();
            if( unresolvable )
            {
                return null;
            }
            // A blank or root relative path means the link points at the base entry itself;
            // otherwise the relative path is resolved beneath the base, replacing any entry
            // resolvePath cached.
            if( resolvePath().isBlank() || resolvePath().equals( "/" ) )
            {
                targetEntry = baseTargetEntry;
            }
            else
            {
                targetEntry = driveServer.resolveRelative( baseTargetEntry, resolvePath() );
            }
        }
        if( targetEntry == null )
        {
            DrivePlugin.LOGGER.debug( "Can not resolve internal link for " + linkTarget + " - " + resolveBasePath() + " and " + linkPath );
            unresolvable = true;
        }
        return targetEntry;
    }

    /**
     * Resolves the path.
     */
    private String resolvePath()
    {
        if( resolvedPath != null || unresolvable )
        {
            return resolvedPath;
        }
        // A leading "/" means the path is already relative to the base; anything else is looked up
        // as an entry ID.
        if( linkPath.startsWith( "/" ) || linkPath.isBlank() )
        {
            resolvedPath = linkPath;
        }
        else
        {
            try (UserAccountScope priviledged = UserAccountScope.createPrivileged())
            {
                targetEntry = driveServer.resolveEntry( linkPath );
                if( targetEntry == null )
                {
                    DrivePlugin.LOGGER.debug( "Can not resolve internal link for " + resolveBasePath() + " and " + linkPath );
                    unresolvable = true;
                    // Empty path after a failed ID lookup, so callers reading the cache get ""
                    // rather than null.
                    resolvedPath = "";
                }
                else
                {
                    // Strips the base prefix unless the base is just "/". Example: base "/docs/"
                    // and target "/docs/a/b.txt" gives "a/b.txt", which the step below turns into
                    // "/a/b.txt".
                    if( resolveBasePath().length() > 1 && targetEntry.getPath().startsWith( resolveBasePath() ) )
                    {
                        resolvedPath = targetEntry.getPath().substring( resolveBasePath().length() );
                    }
                    else
                    {
                        resolvedPath = targetEntry.getPath();
                    }
                    if( targetEntry.hasFeature( FOLDER ) && !resolvedPath.endsWith( "/" ) )
                    {
                        resolvedPath += '/';
                    }
                    if( !resolvedPath.startsWith( "/" ) )
                    {
                        resolvedPath = '/' + resolvedPath;
                    }
                }
            }
        }
        // Folders always end in "/", so children can be built by appending a name; this calls back
        // into resolveTarget for links given by path.
        if( resolveTarget() != null && resolveTarget().hasFeature( FOLDER ) && !resolvedPath.endsWith( "/" ) )
        {
            resolvedPath += '/';
        }
        return resolvedPath;
    }

    /**
     * Returns the base-path.
     */
    private String resolveBasePath()
    {
        if( basePath != null || unresolvable )
        {
            return basePath;
        }
        // A path-like or blank target is used as is; an ID is turned into the entry's path,
        // falling back to the raw string if the ID is unknown.
        if( linkTarget.startsWith( "/" ) || linkTarget.isBlank() )
        {
            basePath = linkTarget;
        }
        else
        {
            try (UserAccountScope priviledged = UserAccountScope.createPrivileged())
            {
                DriveEntry baseTargetEntry = driveServer.resolveEntry( linkTarget );
                basePath = baseTargetEntry == null ? linkTarget : baseTargetEntry.getPath();
            }
        }
        // The trailing "/" lets prefix checks in resolvePath and the MetaData wrapper match whole
        // path segments.
        if( !basePath.endsWith( "/" ) )
        {
            basePath += '/';
        }
        return basePath;
    }

    /**
     * Throws MountOperationException when the target cannot be resolved. Every accessor that
     * needs the target calls this first.
     */
    private void requireTarget()
    {
        if( resolveTarget() == null )
        {
            throw new MountManager.MountOperationException(
                DrivePlugin.MSG_SERVER.getMsg( "drive.entry.link.destinationNotFound", linkTarget ) );
        }
    }

    @Override
    @Nonnull
    public String getName()
    {
        requireTarget();
        return resolveTarget().getName();
    }

    @Override
    @Nonnull
    public String getPath()
    {
        requireTarget();
        // Returns the base-relative path, not the real entry's path.
        return resolvePath();
    }

    @Override
    @Nonnull
    public String getID()
    {
        requireTarget();
        return resolveTarget().getID();
    }

    @Override
    public long getLastModified() throws DriveIOException
    {
        requireTarget();
        return resolveTarget().getLastModified();
    }

    @Override
    public boolean exists()
    {
        // False both for a link that cannot be resolved and for a resolved target that no longer
        // exists.
        if( resolveTarget() != null && !unresolvable )
        {
            return resolveTarget().exists();
        }
        return false;
    }

    @Override
    public boolean hasFeature( @Nonnull Class<? extends DriveFeature> feature ) throws DriveIOException
    {
        requireTarget();
        if( exists() )
        {
            return resolveTarget().hasFeature( feature );
        }
        else
        {
            // A resolved target that does not exist is still presented as a folder with metadata.
            return feature == FOLDER || feature == META_DATA;
        }
    }

    @Override
    @Nullable
    public <T extends DriveFeature> T getFeature( @Nonnull Class<T> feature ) throws DriveIOException
    {
        requireTarget();
        // The feature is fetched from the real entry, and only existing targets get a wrapped or
        // plain feature; otherwise null is returned.
        DriveFeature result = resolveTarget().getFeature( feature );
        if( exists() && result != null )
        {
            if( feature == META_DATA )
            {
                MetaData metaData = (MetaData)result;
                return (T)new MetaData()
                {
                    @Override
                    public <X> void setMetaData( @Nonnull MetaKey<X> metaKey, @Nullable X value )
                        throws UnmodifiableEntryException, DriveOperationConflictException
                    {
                        // Writes happen as the mount's user, so the real entry's access checks
                        // apply to that user.
                        try (UserAccountScope scope = UserAccountScope.create( mountDescription.getUserID() ))
                        {
                            metaData.setMetaData( metaKey, value );
                            // A rename changes the target's real path, so the cached relative path
                            // is recomputed with the same rules resolvePath uses.
                            if( metaKey == NAME )
                            {
                                String path = targetEntry.getPath();
                                if( resolveBasePath().length() > 1 && path.startsWith( resolveBasePath() ) )
                                {
                                    path = path.substring( resolveBasePath().length() );
                                }
                                if( targetEntry.hasFeature( FOLDER ) && !path.endsWith( "/" ) )
                                {
                                    path += '/';
                                }
                                if( !path.startsWith( "/" ) )
                                {
                                    path = '/' + path;
                                }
                                resolvedPath = path;
                            }
                        }
                    }

                    @Override
                    @Nullable
                    public <X> X getMetaData( @Nonnull MetaKey<X> metaKey )
                    {
                        // ID and path are answered by the link so that callers see the link's view
                        // rather than the real entry's.
                        if( metaKey == ID )
                        {
                            return (X)getID();
                        }
                        if( metaKey == PATH )
                        {
                            return (X)getPath();
                        }
                        else
                        {
                            return metaData.getMetaData( metaKey );
                        }
                    }

                };
            }
            // Only when the link reports the folder feature is the folder wrapped so that its
            // children stay inside the link.
            if( feature == FOLDER && hasFeature( feature ) )
            {
                Folder folder = (Folder)result;
                return (T)new Folder()
                {
                    @Override
                    @Nonnull
                    public List<DriveEntry> getChildren()
                    {
                        List<DriveEntry> list = new ArrayList<>();
                        List<DriveEntry> children;
                        try (UserAccountScope scope = UserAccountScope.create( mountDescription.getUserID() ))
                        {
                            children = folder.getChildren();
                        }
                        for( DriveEntry entry : children )
                        {
                            // The target itself is passed through unwrapped; each other child
                            // becomes a link whose path is this folder's path plus the child name,
                            // e.g. "/a/" + "c.txt" gives "/a/c.txt".
                            if( entry == resolveTarget() )
                            {
                                list.add( entry );
                            }
                            else
                            {
                                list.add( new LinkEntry( driveServer, mountParent, mountDescription, linkTarget,
                                    getPath() + entry.getName() ) );
                            }
                        }
                        return list;
                    }

                    @Override
                    public boolean hasChildren()
                    {
                        try (UserAccountScope scope = UserAccountScope.create( mountDescription.getUserID() ))
                        {
                            return folder.hasChildren();
                        }
                    }

                    @Override
                    @Nonnull
                    public DriveEntry createChild( @Nonnull String name ) throws DriveOperationConflictException
                    {
                        try (UserAccountScope scope = UserAccountScope.create( mountDescription.getUserID() ))
                        {
                            DriveEntry entry = folder.createChild( name );
                            // The new child is addressed by its ID, which resolvePath later
                            // converts to a base-relative path.
                            return new LinkEntry( driveServer, mountParent, mountDescription, linkTarget, entry.getID() );
                        }
                    }

                    @Override
                    @Nonnull
                    public DriveEntry createChild( @Nonnull DataEntry child ) throws DriveOperationConflictException
                    {
                        try (UserAccountScope scope = UserAccountScope.create( mountDescription.getUserID() ))
                        {
                            DriveEntry entry = folder.createChild( child );
                            return new LinkEntry( driveServer, mountParent, mountDescription, linkTarget, entry.getID() );
                        }
                    }
                };
            }
            return (T)result;
        }
        else
        {
            return null;
        }
    }

    @Override
    @Nullable
    public DriveEntry getParent()
    {
        requireTarget();
        String path = resolvePath();
        String[] parts = DriveUtils.splitPath( path );
        // The link root, or an entry whose path has a single element, belongs directly under the
        // mount, so the mount parent is returned.
        if( mountParent != null && (path.isBlank() || path.equals( "/" ) || parts.length == 1) )
        {
            return mountParent;
        }
        else if( resolveTarget() != null && resolveTarget().getParent() != null )
        {
            // When the target is the base itself there is nothing above it inside the link.
            if( resolveBasePath().equals( resolveTarget().getPath() ) )
            {
                return null; // can not go higher
            }
            else
            {
                // Higher parents stay inside the link by being addressed through the parent's ID.
                return new LinkEntry( driveServer, mountParent, mountDescription, linkTarget,
                    resolveTarget().getParent().getID() );
            }
        }
        //else orphan
        return null;
    }

    @Override
    public void delete( @Nullable OperationProgressListener progress ) throws DriveOperationConflictException
    {
        requireTarget();
        // Deleting the link deletes the real target entry.
        resolveTarget().delete( progress );
        //nothing to delete for the link.
    }

    @Override
    @Nonnull
    public String getExtensionName()
    {
        return "PERSISTENCE_PROVIDER";
    }
}
