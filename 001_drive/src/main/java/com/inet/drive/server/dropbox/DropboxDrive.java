/*
 * Resolves Dropbox paths and IDs into drive entries for a mount, and keeps loaded entries in two
 * in-memory maps that all mounts share: one keyed by ID and one keyed by path. The resolve method
 * loads a base entry from the first path or ID, then loads the target from the second, and wraps
 * both in an OAuthEntry. Loading goes through loadEntry, which serializes work on each path and
 * checks the EntryCache before building a DropboxEntry from the mount's OAuth configuration. Each
 * new DropboxEntry receives the inner EntryCache, which offers adding, removing and resolving.
 * Every cache key carries the mount ID as a prefix, so mounts sharing the maps stay apart.
 */
package com.inet.drive.server.dropbox;

import com.inet.cache.MemoryStoreMap;
import com.inet.drive.DrivePlugin;
import com.inet.drive.api.DriveEntry;
import com.inet.drive.api.mount.MountDescription;
import com.inet.drive.api.mount.MountManager;
import com.inet.drive.server.oauth.OAuthConfig;
import com.inet.drive.server.oauth.OAuthDrive;
import com.inet.drive.server.oauth.OAuthEntry;
import com.inet.thread.ThreadUtils;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class DropboxDrive extends OAuthDrive<DriveEntry> {

    /**
     * Both maps are shared by all mounts of this drive. EntryCache writes each entry into both, so
     * a lookup can match either an ID or a path.
     */
    private MemoryStoreMap<String, DriveEntry> entriesById = new MemoryStoreMap<>( 10 * 60, true );
    private MemoryStoreMap<String, DriveEntry> entriesByPath = new MemoryStoreMap<>( 10 * 60, true );

    /**
     * Create a new instance for the server side.
     */
    public DropboxDrive() {
        super( "dropbox", "https://api.dropboxapi.com/" );
    }

    @Override
    public String getApiUrl() {
        return "https://api.dropboxapi.com/";
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public @Nonnull String getScopes() {
        // These are the space-separated OAuth scopes requested: read and write access to file
        // metadata, file content and file requests.
        return "files.metadata.write files.metadata.read files.content.write files.content.read file_requests.write file_requests.read";
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public DriveEntry resolve( @Nullable DriveEntry parent, @Nonnull MountDescription mountDescription, @Nonnull String firstPathOrID, @Nonnull String secondPathOrID )
    {
        ensureReady();

        // A first value of "/" leaves entry null, which means there is no base entry and the
        // second value is loaded on its own.
        DriveEntry entry = null;
        if( !"/".equals( firstPathOrID ) )
        {
            entry = loadEntry( mountDescription, firstPathOrID );
            if( entry == null )
            {
                return null;
            }
        }

        // an absolute second path is resolved relative to the first entry
        DriveEntry pathEntry;
        // For example, with base path "/docs/" and second value "/a.txt", the trailing slash is
        // cut, so the lookup is "/docs/a.txt" rather than "/docs//a.txt". A second value of just
        // "/" returns the base entry itself.
        if( secondPathOrID.startsWith( "/" ) && entry != null )
        {
            if( secondPathOrID.equals( "/" ) )
                pathEntry = entry;
            else
            {
                String parentPath = entry.getPath();
                if( parentPath.endsWith( "/" ) )
                {
                    parentPath = parentPath.substring( 0, parentPath.length() - 1 );
                }
                pathEntry = loadEntry( mountDescription, parentPath + secondPathOrID );
            }
        }
        else
        {
            pathEntry = loadEntry( mountDescription, secondPathOrID );
        }
        if( pathEntry == null )
        {
            return null;
        }
        // The base path and ID are null when the first value was "/".
        return new OAuthEntry( entry != null ? entry.getPath() : null, entry != null ? entry.getID() : null, parent, pathEntry,
            getExtensionName() );
    }

    private @Nullable DriveEntry loadEntry( @Nonnull MountDescription desc, @Nonnull String path )
    {
        // The semaphore for each path, together with the synchronized block, serializes loads of
        // the same path, so the cache check and the load happen as one step for that path.
        try( ThreadUtils.Semaphore lock = ThreadUtils.getSemaphore( path ) )
        {
            synchronized( lock )
            {
                EntryCache cache = new EntryCache( desc );
                DriveEntry entry = cache.getCached( path );
                if( entry != null )
                    return entry;

                OAuthConfig oauth = desc.getOAuthConfig( this );
                try
                {
                    return new DropboxEntry( oauth, path, cache );
                }
                catch( Throwable ex )
                {
                    // Unexpected runtime failures are logged as errors. Mount state problems,
                    // checked exceptions and errors are logged only at debug level. Either way
                    // null is returned, and resolve passes that on as not found.
                    if( ex instanceof RuntimeException && !( ex instanceof MountManager.MountStateException ) )
                        DrivePlugin.LOGGER.error( ex );
                    else
                        DrivePlugin.LOGGER.debug( ex );
                    return null;
                }
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void clearCache( @Nonnull MountDescription mountDescription )
    {
        // Both maps are shared, so this empties the entries of every mount, not only the given
        // one.
        entriesById.clear();
        entriesByPath.clear();
    }

    /**
     * Caching helper to store the entries for a mount point
     */
    public class EntryCache
    {

        private MountDescription desc;

        private String prefix;

        /**
         * Create a new cache
         *
         * @param desc the mount description to resolve using this cache.
         */
        public EntryCache( @Nonnull MountDescription desc )
        {
            this.desc = desc;
            // For example, mount ID "m1" and path "/docs" give the key "m1_/docs".
            prefix = desc.getID() + "_";
        }

        /**
         * Resolve a path to a entry, if the entry was already resolved.
         *
         * @param path to resolve
         * @return the entry or null
         */
        public @Nullable DriveEntry getCached( @Nonnull String path )
        {
            path = prefix + path;
            // The key is tried as an ID first and then as a path, so callers can pass either one.
            DriveEntry entry = entriesById.get( path );
            if( entry == null )
            {
                entry = entriesByPath.get( path );
                if( entry != null )
                {
                    entriesById.get( prefix + entry.getID() );
                }
            }
            else
            {
                entriesByPath.get( prefix + entry.getPath() );
            }
            return entry;
        }

        /**
         * Add a entry to the cache
         *
         * @param entry to add
         */
        public void cacheEntry( @Nonnull DropboxEntry entry )
        {
            String id = entry.getID();
            String path = entry.getPath();
            // A non-null old value means this ID was already cached and is now replaced; this is
            // only logged.
            DriveEntry old = entriesById.put( prefix + id, entry );
            entriesByPath.put( prefix + path, entry );
            if( old != null && DrivePlugin.LOGGER.isDebug() )
            {
                DrivePlugin.LOGGER.debug( "Dropbox: Invalid cache entry replacement for " + entry.getID() + "; " + entry.getPath() );
            }
            // A folder path such as "/docs/" is also stored as "/docs", so it is found with or
            // without the trailing slash. The length check keeps the root "/" as it is.
            if( path.endsWith( "/" ) && path.length() > 1 )
            {
                entriesByPath.put( prefix + path.substring( 0, path.length() - 1 ), entry );
            }
        }

        /**
         * Remove the entry with the given path.
         *
         * @param path the path to remove
         */
        public void removeByPath( String path )
        {
            entriesByPath.remove( prefix + path );
        }

        /**
         * Remove a entry from cache.
         *
         * @param entry to remove
         */
        public void removeEntry( @Nonnull DropboxEntry entry )
        {
            String id = prefix + entry.getID();
            String path = prefix + entry.getPath();
            // As with Map.remove(key, value), a key is dropped only while it still maps to this
            // same entry, so a newer entry cached under the same ID or path is left alone.
            entriesById.remove( id, entry );
            entriesByPath.remove( path, entry );
            if( path.endsWith( "/" ) && path.length() > 1 )
            {
                entriesByPath.remove( path.substring( 0, path.length() - 1 ), entry );
            }
        }

        /**
         * Resolve any path or ID
         *
         * @param fullPathOrID to resolve
         * @return the resolved entry or null
         */
        public @Nullable DriveEntry resolve( @Nonnull String fullPathOrID )
        {
            // This goes through the same locked, cache-first loading as the drive's resolve, using
            // this cache's mount.
            return loadEntry( desc, fullPathOrID );
        }
    }

}
