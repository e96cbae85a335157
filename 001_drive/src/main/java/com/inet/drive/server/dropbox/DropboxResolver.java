package com.inet.drive.server.dropbox;

import com.inet.cache.MemoryStoreMap;
import com.inet.config.HostSettings;
import com.inet.drive.DrivePlugin;
import com.inet.drive.api.DriveEntry;
import com.inet.drive.api.mount.MountDescription;
import com.inet.drive.api.mount.MountManager;
import com.inet.drive.server.oauth.OauthMountProvider;
import com.inet.drive.server.oauth.PrefixedDriveEntry;
import com.inet.thread.ThreadUtils;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * This is the main resolver for the differend dropbox entries to cache entries
 */
public class DropboxResolver extends OauthMountProvider<DriveEntry>
{

    /**
     * Both maps are shared by every mount; EntryCache puts the mount ID in front of each key to
     * keep the mounts apart.
     */
    private MemoryStoreMap<String, DriveEntry> entriesById = new MemoryStoreMap<>( 600, true );

    private MemoryStoreMap<String, DriveEntry> entriesByPath = new MemoryStoreMap<>( 600, true );

    /**
     *  Create a new dropbox resolver
     */
    public DropboxResolver()
    {
        super( "dropbox", "https://api.dropboxapi.com/" );
    }

    /**
     * @return the base URL of the Dropbox content host (upload, download, thumbnails); the setting
     *         "drive.mount.dropbox.contenturl" overrides the built-in URL
     */
    static String getContentUrl()
    {
        return HostSettings.get( "drive.mount.dropbox.contenturl", "https://content.dropboxapi.com" );
    }

    @Override
    public @Nonnull String getScopes()
    {
        return "files.metadata.write files.metadata.read files.content.write files.content.read file_requests.write file_requests.read";
    }

    @Override
    public DriveEntry resolve( @Nullable DriveEntry parent, @Nonnull MountDescription mountDescription, @Nonnull String firstPathOrID, @Nonnull String secondPathOrID )
    {
        getConnectionProvider();

        DriveEntry parentEntry = null;
        // With "/" as the first value there is no parent, and the second value is resolved on its
        // own.
        if( !"/".equals( firstPathOrID ) )
        {
            parentEntry = resolveEntry( mountDescription, firstPathOrID );
            if( parentEntry == null )
            {
                return null;
            }
        }
        DriveEntry resolve = null;
        // A second value that starts with a slash is a path relative to the parent; otherwise it
        // is resolved as it is.
        if( secondPathOrID.startsWith( "/" ) && parentEntry != null )
        {
            resolve = "/".equals( secondPathOrID ) //
                            ? parentEntry
                            : resolveEntry( mountDescription,
                                            truncateLashSlash( parentEntry.getPath() )
                            + secondPathOrID );
        }
        else
        {
            resolve = resolveEntry( mountDescription, secondPathOrID );
        }
        if( resolve == null )
        {
            return null;
        }
        // With no parent entry, the prefix path and ID passed on are null.
        return new PrefixedDriveEntry( parentEntry == null ? null : parentEntry.getPath(), //
                                       parentEntry == null ? null : parentEntry.getID(), //
                                       parent, //
                                       resolve, //
                                       getExtensionName() );
    }

    /**
     * Remove a trailing slash of the path
     *
     * @param path the path
     * @return the path without a trailing slash
     */
    private static String truncateLashSlash( String path )
    {
        if( path.endsWith( "/" ) )
        {
            return path.substring( 0, path.length() - 1 );
        }
        return path;
    }

    private @Nullable DriveEntry resolveEntry( @Nonnull MountDescription mountDescription, @Nonnull String originID )
    {
        // One lock for each path or ID, so two threads resolving the same key do not both build a
        // new entry.
        try( ThreadUtils.Semaphore sem = ThreadUtils.getSemaphore( originID ) )
        {
            synchronized( sem )
            {
                EntryCache entryCache = new EntryCache( mountDescription );
                // The cache is checked inside the lock, so a second thread finds the entry the
                // first one just stored.
                var entry = entryCache.lookup( originID );
                if( entry != null )
                {
                    return entry;
                }

                var oAuthConfig = mountDescription.getOAuthConfig( this );
                try
                {
                    return new DropboxEntry( //
                                             oAuthConfig, //
                                             originID, //
                                             entryCache );
                }
                catch( Throwable e )
                {
                    // Unexpected runtime errors are logged as errors; MountOperationException and
                    // all other throwables are logged only at debug level.
                    if( e instanceof RuntimeException && !(e instanceof MountManager.MountOperationException) )
                    {
                        DrivePlugin.LOGGER.error( e );
                    }
                    else
                    {
                        DrivePlugin.LOGGER.debug( e );
                    }
                    // Any failure to build the entry resolves to null and is not thrown.
                    return null;
                }
            }
        }
    }

    @Override
    public void clearCache( @Nonnull MountDescription mountDescription )
    {
        // The maps are shared, so this drops the cached entries of every mount, not only the one
        // given.
        entriesById.clear();
        entriesByPath.clear();
    }

    public class EntryCache
    {
        
        private MountDescription mountDescription;
        
        private String keyPrefix;

        /**
         * Create a new entry cache for a mount
         * @param mountDescription the mount
         */
        public EntryCache( @Nonnull MountDescription mountDescription )
        {
            this.mountDescription = mountDescription;
            // For mount ID "m1" the path "/a/" is stored under the key "m1_/a/".
            keyPrefix = mountDescription.getID()+"_";
        }
        
        /**
         * Find the correct drive entry by its path or its ID and return the matching or null
         * 
         * @param originID the path or id to lookup
         * @return the correct {@link DropboxEntry} or null
         */
        public @Nullable DriveEntry lookup( @Nonnull String originID )
        {
            originID = keyPrefix+originID;
            var entry = entriesById.get( originID );
            if( entry == null )
            {
                entry = entriesByPath.get( originID );
                if( entry != null )
                {
                    // The result of this get is not used; the lookup reads the ID key as well as
                    // the path key.
                    entriesById.get( keyPrefix+entry.getID() ); // the cache puts always the id and the last used path
                }
            }
            else
            {
                // The result of this get is not used; the lookup reads the path key as well as the
                // ID key.
                entriesByPath.get( keyPrefix + entry.getPath() ); // the cache puts always the id and the last used path
            }
            return entry;
        }

        /**
         * Store an entry in the cach allover paths (e.g. the case differences, trailing slash) points directly to this entry
         * 
         * @param entry the entry to store
         */
        public void store( @Nonnull DropboxEntry entry )
        {
            String id = entry.getID();
            String path = entry.getPath();
            // Only the ID key's previous value is checked; a replaced path key is not logged.
            var oldEntry = entriesById.put( keyPrefix+id, entry );
            entriesByPath.put( keyPrefix+path, entry );
            if( oldEntry != null && DrivePlugin.LOGGER.isDebug() )
            {
                DrivePlugin.LOGGER.debug( "Dropbox: Invalid cache entry replacement for " + entry.getID() + "; "
                    + entry.getPath() );
            }
            // A folder path is stored with and without its trailing slash, so "/docs/" and "/docs"
            // both find it; the root "/" is stored only once.
            if( path.endsWith( "/" ) && path.length() > 1 )
            {
                entriesByPath.put( keyPrefix+truncateLashSlash( path ), entry );
            }
        }

        
        /**
         * Remove all cache entries which are with the path in relation 
         * @param path the path which is removed
         */
        public void evictPath( String path )
        {
            // Both spellings are removed: "/a/" also drops "/a", and "/a" also drops "/a/".
            entriesByPath.remove( keyPrefix + path );
            if( path.endsWith( "/" ) && path.length() > 1 )
            {
                entriesByPath.remove( keyPrefix + truncateLashSlash( path ) );
            }
            else
            {
                entriesByPath.remove( keyPrefix + path + "/" );
            }
        }
        
        
        /**
         * Remove all stored paths of the entry in the cache. This means the entry is deleted and should not found any more
         * 
         * @param entry the entry which should be removed
         */
        public void evict( @Nonnull DropboxEntry entry )
        {
            String id = keyPrefix+entry.getID();
            String path = keyPrefix+entry.getPath();

            // The entry is passed to each remove along with the key.
            entriesById.remove( id, entry );
            entriesByPath.remove( path, entry );
            if( path.endsWith( "/" ) && path.length() > 1 )
            {
                entriesByPath.remove( truncateLashSlash( path ), entry );
            }
        }
        
        /**
         * Resolve the correct entry based on its path or id
         * 
         * @param fullPathOrID the path or id
         * @return the resolved entry or null, if the entry not exists
         */
        public @Nullable DriveEntry resolve( @Nonnull String fullPathOrID )
        {
            // Resolves through the shared resolver, so the entry found is cached for this mount.
            return resolveEntry( mountDescription, fullPathOrID );
        }

        
    }
}
