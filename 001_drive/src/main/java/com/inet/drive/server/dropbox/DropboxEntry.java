/*
 * Represents one file or folder of a mounted Dropbox account, built from a DropboxMetadata
 * response and registered in a per-mount EntryCache by ID and path. The response decides which
 * features the entry offers: files get content and thumbnail, folders get a folder feature, and
 * both get metadata and synchronization. Feature objects are created lazily and kept, except
 * synchronization, which is new per call. API calls go through execute, which sends a JSON body
 * with the OAuth client and maps Dropbox errors to mount exceptions. delete and refresh reset the
 * cached response, features and child lists, and a null response marks the entry as deleted.
 */
package com.inet.drive.server.dropbox;

import com.inet.drive.DrivePlugin;
import com.inet.drive.api.DriveEntry;
import com.inet.drive.api.OperationProgressListener;
import com.inet.drive.api.feature.DriveFeature;
import com.inet.drive.api.feature.Lock;
import com.inet.drive.api.feature.MetaData;
import com.inet.drive.api.feature.Permissions;
import com.inet.drive.api.feature.Revision;
import com.inet.drive.api.feature.Thumbnail;
import com.inet.drive.api.mount.MountManager;
import com.inet.drive.server.dropbox.DropboxResolver.EntryCache;
import com.inet.drive.server.dropbox.request.ApiRequest;
import com.inet.drive.server.dropbox.request.Delete;
import com.inet.drive.server.oauth.OauthHttpClient;
import com.inet.error.ErrorCode;
import com.inet.lib.json.Json;

import java.io.IOException;
import java.io.InputStream;
import java.net.http.HttpRequest.BodyPublisher;
import java.net.http.HttpRequest.BodyPublishers;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.HashSet;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A dropbox drive entry
 */
public class DropboxEntry implements DriveEntry
{

    private OauthHttpClient oauthConfig;

    /**
     * null means the entry was deleted; exists, getFeature and getName all test this field.
     */
    private com.inet.drive.server.dropbox.response.DropboxMetadata response;

    /**
     * Shared with every entry created from this one, so parents and children resolve through the
     * same mount-scoped cache.
     */
    private final EntryCache entryCache;

    /**
     * The key used by refresh to rebuild the response: the caller's ID or path in the public
     * constructor, the response's ID otherwise.
     */
    private String idOrPath;

    /**
     * Holds the feature classes chosen by applyFeatures; hasFeature and getFeature consult only
     * this set.
     */
    private HashSet<Class<? extends DriveFeature>> features = new HashSet<>();

    /**
     * Lazily created and kept across calls; refresh and delete clear the children it tracks.
     */
    private DropboxFolder folderFeature = null;

    private DropboxContent contentFeature = null;

    private Permissions permissionsFeature = null;

    private DropboxMetaData metaDataFeature = null;

    private Revision revisionFeature = null;

    private Lock lockFeature = null;

    private Thumbnail thumbnailFeature = null;

    /**
     * Cached after the first successful getParent; it stays null for the root.
     */
    private DriveEntry parentEntry = null;

    /**
     * @return the entryCache
     */
    EntryCache getEntryCache()
    {
        return entryCache;
    }

    /**
     * @return the oauthConfig
     */
    public OauthHttpClient getOAuthConfig()
    {
        return oauthConfig;
    }

    /**
     * @return the metaDataFeature
     */
    DropboxMetaData getMetaDataFeature()
    {
        // getFeature sets metaDataFeature as a side effect; if the entry is deleted the field
        // stays null and null is returned.
        if( metaDataFeature == null )
        {
            // resolve the metaDataFeature
            getFeature( META_DATA );
        }
        return metaDataFeature;
    }

    /**
     * The current response of the entry
     *
     * @return the respnse or <code>null</code> if not initialized or the entry was deleted
     */
    public @Nullable com.inet.drive.server.dropbox.response.DropboxMetadata getResponse()
    {
        return response;
    }

    /**
     * Set the response of the entry
     *
     * @param response the response
     */
    public void setResponse( @Nonnull com.inet.drive.server.dropbox.response.DropboxMetadata response )
    {
        this.response = response;
    }

    /**
     * create a new entry which is resolved
     *
     * @param oauthConfig the oauth config
     * @param idOrPath the id or the path
     * @param entryCache the entry cache to avoid double entries
     */
    public DropboxEntry( @Nonnull OauthHttpClient oauthConfig, @Nonnull String idOrPath, EntryCache entryCache )
    {
        this.oauthConfig = oauthConfig;
        // The response is built from idOrPath before anything else, because getID and getPath used
        // by store below read it.
        response = new com.inet.drive.server.dropbox.response.DropboxMetadata( idOrPath, this );
        this.idOrPath = idOrPath;
        this.entryCache = entryCache;
        // Features must be applied before the entry is published to the cache, so lookups never
        // see an entry without features.
        applyFeatures( response );

        // Registering here means every constructed entry becomes reachable by ID and by path,
        // replacing any earlier entry under the same ID.
        entryCache.store( this );
    }

    /**
     * Create a new entry based on an already existing parent and entry
     *
     * @param source the parent
     * @param response the response
     */
    DropboxEntry( @Nonnull DropboxEntry source, @Nonnull com.inet.drive.server.dropbox.response.DropboxMetadata response )
    {
        // The child shares the source's OAuth client and cache, and takes its ID as idOrPath, so a
        // later refresh reloads it by ID rather than by path.
        this.oauthConfig = source.getOAuthConfig();
        this.response = response;
        this.entryCache = source.getEntryCache();
        this.idOrPath = this.response.getID();
        applyFeatures( this.response );
        entryCache.store( this );

    }

    private void applyFeatures( com.inet.drive.server.dropbox.response.DropboxMetadata response )
    {
        // Clearing first matters on refresh: a path that changed from file to folder must not keep
        // CONTENT or THUMBNAIL.
        features.clear();
        if( response.isFile() )
        {
            features.add( CONTENT );
            features.add( THUMBNAIL );
        }
        else if( response.isFolder() )
        {
            features.add( FOLDER );
        }
        features.add( META_DATA );
        features.add( SYNCHRO );
    }

    @Override
    public @Nonnull String getName()
    {
        // "deleted" is returned only after delete has nulled the response.
        if( response == null )
        {
            return "deleted";
        }
        return response.getName();
    }

    @Override
    public @Nonnull String getPath()
    {
        String p = response.getPath();
        // Folder paths always get a trailing slash, so "/docs" becomes "/docs/" and children can
        // be formed by appending a name; file paths are returned as is.
        if( !p.endsWith( "/" ) && response.isFolder() )
        {
            return p + "/";
        }
        return p;
    }

    @Override
    public @Nonnull String getID()
    {
        return response.getID();
    }

    @Override
    public long getLastModified()
    {
        // After delete the feature set is empty, so this yields null and the method returns 0.
        MetaData feature = getFeature( META_DATA );
        if( feature != null )
        {
            Long modified = feature.getMetaData( MetaData.MODIFIED );
            if( modified != null )
            {
                return modified.longValue();
            }
        }
        return 0;
    }

    @Override
    public boolean exists()
    {
        // Only delete sets the response to null; refresh keeps it null once deleted.
        return response != null;
    }

    @Override
    public boolean hasFeature( @Nonnull Class<? extends DriveFeature> type )
    {
        return features.contains( type );
    }

    @SuppressWarnings( "unchecked" )
    @Override
    public <T extends DriveFeature> T getFeature( @Nonnull Class<T> type )
    {
        // Deleted entries and features missing from the set both give null; REVISON, PERMISSIONS
        // and LOCK return their fields as they stand.
        if( response != null && hasFeature( type ) )
        {
            if( type == FOLDER )
            {
                if( folderFeature == null )
                {
                    folderFeature = new DropboxFolder( this );
                }
                return (T)folderFeature;
            }
            else if( type == CONTENT )
            {
                if( contentFeature == null )
                {
                    contentFeature = new DropboxContent( this );
                }
                return (T)contentFeature;
            }
            else if( type == META_DATA )
            {
                if( metaDataFeature == null )
                {
                    metaDataFeature = new DropboxMetaData( this );
                }
                return (T)metaDataFeature;
            }
            else if( type == REVISON )
            {
                return (T)revisionFeature;
            }
            else if( type == PERMISSIONS )
            {
                return (T)permissionsFeature;
            }
            else if( type == THUMBNAIL )
            {
                if( thumbnailFeature == null )
                {
                    thumbnailFeature = new DropboxThumbnail( oauthConfig, this );
                }
                return (T)thumbnailFeature;
            }
            else if( type == LOCK )
            {
                return (T)lockFeature;
            }
            else if( type == SYNCHRO )
            {
                // Unlike the other features, a new synchronization object is returned on every
                // call.
                return (T)new DropboxSynchronization( this );
            }
        }
        return null;
    }

    @Override
    public @Nullable DriveEntry getParent()
    {
        if( parentEntry == null )
        {
            // The root has no parent; this result is not cached, so the check repeats on each
            // call.
            if( response.getPath().equals( "/" ) )
            {
                return null;
            }
            // Example: file "/a/b.txt" named "b.txt" gives "/a"; folder "/a/c/" named "c" removes
            // the last "/c" and gives "/a/".
            if( response.getParentID() == null )
            {
                // without a parent id the parent is resolved by its path
                String parent = removeLast( getPath(), "/" + getName() );
                parentEntry = entryCache.resolve( parent );
            }
            else
            {
                // With a parent ID the cache resolves by ID, which survives renames of the parent.
                parentEntry = entryCache.resolve( response.getParentID() );
            }
        }
        return parentEntry;
    }

    /**
     * Remove the last appearance (like the lastIndexOf method) of the suffix in the path
     *
     * @param path the path where the suffix is removed
     * @param suffix the suffix which should be removed
     * @return the path without the suffix
     */
    public static String removeLast( final String path, final String suffix )
    {
        // A null or empty suffix leaves the path unchanged, as does a null path.
        if( path == null || suffix == null || suffix.isEmpty() )
        {
            return path;
        }
        // Only the last occurrence is removed: "/x/y/y" with suffix "/y" gives "/x/y".
        int i = path.lastIndexOf( suffix );
        if( i == -1 )
        {
            return path; // the suffix is not even a part of the path
        }

        // Deleting characters i to i + suffix length keeps any text after the match, such as a
        // trailing slash.
        return new StringBuilder( path ).delete( i, i + suffix.length() ).toString();
    }


    @Override
    public void delete( @Nullable OperationProgressListener listener )
    {
        // The server delete runs first; if it throws, the entry and cache are left untouched.
        executeJson( new Delete( response.getID() ) );
        // The parent must be resolved while the response still exists, because getParent reads its
        // path and parent ID.
        DriveEntry parent = getParent();
        if( parent instanceof DropboxEntry )
        {
            DropboxFolder folder = (DropboxFolder)parent.getFeature( FOLDER );
            if( folder != null )
            {
                folder.removeChild( this );
            }
        }
        // Descendants are evicted recursively so no cached child of a deleted folder can be looked
        // up.
        if( folderFeature != null )
        {
            folderFeature.clearChildren();
        }
        // Eviction needs getID and getPath, which read the response, so it must come before the
        // response is cleared.
        entryCache.evict( this );
        // From here on exists is false, getFeature returns null and getName returns "deleted".
        response = null;
        features.clear();
    }

    @Override
    public @Nonnull String getExtensionName()
    {
        return "dropbox";
    }

    /**
     * Refresh the current data of the entry
     */
    public void refresh()
    {
        if( response == null )
        {
            return;
        }
        // The response is rebuilt from idOrPath; the folder, metadata and content features are
        // dropped below so they are recreated against the new response.
        response = new com.inet.drive.server.dropbox.response.DropboxMetadata( idOrPath, this );
        if( folderFeature != null )
        {
            folderFeature.clearChildren();
        }
        folderFeature = null;
        metaDataFeature = null;
        contentFeature = null;
        applyFeatures( response );
    }

    /**
     * Execute the api request and return the result as bytes
     *
     * @param request the request
     * @return the result
     */
    public byte[] executeJson( ApiRequest request )
    {
        return execute( request, "application/json", null );
    }

    /**
     * Execute the api request and return the result as bytes
     *
     * @param json the api request
     * @param contentType the content type of the json body
     * @param headers all additional header which should be send to the api call
     * @return the api response
     */
    public byte[] execute( ApiRequest json, @Nonnull String contentType, @Nullable HashMap<String, String> headers )
    {
        try
        {
            Json jconfig = new Json();
            // The whole request object is serialized as the JSON body; the target URL comes from
            // the request itself.
            BodyPublisher publisher = BodyPublishers.ofString( jconfig.toJson( json ) );
            try( InputStream is = oauthConfig.sendWithHeaders( //
                                                           json.getAPIURL(), //
                                                           null, //
                                                           publisher, contentType, //
                                                           headers ) )
            {
                // The full response is read into memory before the stream is closed, so callers
                // get bytes that outlive the connection.
                byte[] result = is.readAllBytes();
                if( DrivePlugin.LOGGER.isDebug() )
                {
                    DrivePlugin.LOGGER.debug( json.getAPIURL() + " => "
                        + new String( result, StandardCharsets.UTF_8 ) );
                }
                return result;
            }
        }
        catch( IOException e )
        {
            // Checked I/O failures are rethrown unchecked via ErrorCode.throwAny and skip the
            // Dropbox error mapping below.
            throw ErrorCode.throwAny( e );
        }
        catch( Exception e )
        {
            // A malformed refresh token becomes a mount state error, and a missing path becomes a
            // mount operation error carrying this entry's idOrPath and the request.
            if( DropboxErrors.isRefreshTokenMalformed( e ) )
            {
                throw new MountManager.MountStateException( "refresh token is malformed" );
            }
            else if( DropboxErrors.isPathNotFound( e ) )
            {
                throw new MountManager.MountOperationException( "invalid path " + idOrPath + "\tdata: " + json );
            }
            // Any other exception is rethrown unchanged.
            throw e;
        }
    }

}
