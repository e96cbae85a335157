/*
 * Lists, creates and tracks the children of one Google Drive folder through the Drive v3 files
 * API, sending requests through an OauthHttpClient and sharing entry objects through the
 * provider's entry cache. getChildren keeps a list of child ids: it reuses cached entries while
 * every id is still cached, and otherwise reloads all result pages from the server. createEntry
 * checks the new name against that id list, uploads JSON metadata and optional content as one
 * multipart request, and appends the new id. removeChild and detachChildren shrink or drop the
 * list, and a dropped list makes the next getChildren reload. getChildren and createEntry are
 * synchronized on the folder.
 */
package com.inet.drive.server.google;

import com.inet.drive.api.DataEntry;
import com.inet.drive.api.DriveEntry;
import com.inet.drive.api.DriveOperationConflictException;
import com.inet.drive.api.feature.Folder;
import com.inet.drive.server.oauth.OauthHttpClient;
import com.inet.error.ErrorCode;
import com.inet.http.utils.MimeTypes;
import com.inet.lib.io.FastByteArrayInputStream;
import com.inet.lib.io.FastByteArrayOutputStream;
import com.inet.lib.json.Json;
import com.inet.lib.util.EncodingFunctions;

import java.io.IOException;
import java.io.InputStream;
import java.net.http.HttpRequest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Implementation of {@link Folder} to access Google files.
 */
public class GoogleFolder implements Folder, DriveUrls
{
    @Nonnull
    private OauthHttpClient authClient;

    @Nonnull
    private String id;

    /**
     * Ids of the children from the last listing plus any created since; null means the children
     * are unknown, so getChildren must query the server.
     */
    private List<@Nonnull String> childIds;

    @Nonnull
    private GoogleDriveProvider.EntryCache cache;

    /**
     * Create a folder entry.
     * 
     * @param authClient the client to access the current user data
     * @param id the id of this folder
     * @param cache the current cache
     */
    GoogleFolder( @Nonnull OauthHttpClient authClient, @Nonnull String id, @Nonnull GoogleDriveProvider.EntryCache cache )
    {
        this.authClient = authClient;
        this.id = id;
        this.cache = cache;
    }

    /**
     * @return a list with all children.
     */
    @SuppressWarnings( "resource" )
    @Override
    public synchronized @Nonnull List<DriveEntry> getChildren()
    {
        List<DriveEntry> children = new ArrayList<>();

        // return the known children if all of them are still in the cache
        if( childIds != null )
        {
            boolean allFound = true;
            for( String id : childIds )
            {
                GoogleDriveEntry entry = cache.lookup( id );
                if( entry == null )
                {
                    // A single missing entry ends the cache check, because a partial list cannot
                    // be returned as the full set of children.
                    allFound = false;
                    break;
                }
                children.add( entry );
            }

            if( allFound )
                return children;

            // if not all children are loaded clear children
            children.clear();
        }

        // The id list is rebuilt from scratch so it matches exactly the pages returned by the
        // server.
        childIds = new ArrayList<>();

        // A null token requests the first page; the loop repeats while the response carries a
        // nextPageToken.
        String nextPageToken = null;
        do
        {
            StringBuilder sb = new StringBuilder();
            sb.append( "/drive/v3/files/" );
            // Only the folder id is inserted unencoded between the quotes; the rest of the query
            // is URL-encoded, and trashed files are excluded.
            sb.append( "?q='" ).append( id ).append( '\'' ).append(
                    EncodingFunctions.encodeUrlParameter( " in parents and trashed = false" ) );
            // The fields parameter limits each file to the metadata and capability flags used by
            // the entries, plus the page token.
            sb.append( "&fields=files(" );
            sb.append( "parents,id,modifiedTime,name,mimeType,size,capabilities/canDownload,capabilities/canDelete,capabilities/canRename,capabilities/canModifyContent," );
            sb.append( "capabilities/canListChildren,capabilities/canAddChildren,capabilities/canRemoveChildren" );
            sb.append( ")" );
            sb.append( ",nextPageToken" );
            if( nextPageToken != null )
            {
                sb.append( "&pageToken=" ).append( EncodingFunctions.encodeUrlParameter( nextPageToken ) );
            }
            GoogleFilesListResponse response = authClient.requestObject( sb.toString(), null, null,
                                                                         GoogleFilesListResponse.class );

            for( GoogleResourceResponse resource : response.getFiles() )
            {
                // The resource is tagged with this folder as parent, whatever its parents list
                // contains.
                resource.setParent( this.id );
                // An entry that is already cached gets the fresh resource instead of being
                // replaced, so existing references to it see the new metadata.
                GoogleDriveEntry entry = cache.lookup( resource.getId() );
                if( entry != null )
                {
                    entry.setResource( resource );
                }
                else
                {
                    entry = new GoogleDriveEntry( authClient, this.id, resource, cache );
                }
                children.add( entry );
                childIds.add( entry.getID() );
            }
            nextPageToken = response.getNextPageToken();
        }
        while( nextPageToken != null );
        return children;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean hasChildren()
    {
        // Calls getChildren, so this may run a full server listing when the cached id list is
        // missing or stale.
        return !getChildren().isEmpty();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public @Nonnull DriveEntry createChild( @Nonnull String name )
        throws DriveOperationConflictException
    {
        // A null data entry makes createEntry create a folder instead of uploading a file.
        return createEntry( name, null );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public @Nonnull DriveEntry createChild( @Nonnull DataEntry dataEntry )
        throws DriveOperationConflictException
    {
        return createEntry( dataEntry.getName(), dataEntry );
    }

    /**
     * Create a new driver entry by uploading {@code file} or just create an empty directory when {@code file} is null.
     */
    @SuppressWarnings( "resource" )
    private synchronized @Nonnull DriveEntry createEntry( String name, DataEntry file )
        throws DriveOperationConflictException
    {
        // check name conflict
        if( childIds != null )
        {
            // Names are checked only against children already in the id list; when the folder was
            // never listed, no local check is done.
            for( String id : childIds )
            {
                GoogleDriveEntry entry = cache.findEntry( id );
                if( entry != null && name.equals( entry.getName() ) )
                {
                    DriveOperationConflictException.SingleEntryConflict conflict = DriveOperationConflictException
                            .createAlreadyExistConflict( id, null, name, "", entry.hasFeature( Folder.class ) );
                    throw DriveOperationConflictException.createSingleConflictException( false, conflict );
                }
            }
        }

        try
        {
            StringBuilder sb = new StringBuilder();
            // Multipart upload sends metadata and content in one request; the fields list matches
            // the one used when listing children.
            sb.append( "/upload/drive/v3/files" );
            sb.append( "?uploadType=multipart" );
            sb.append(
                    "&fields=parents,id,modifiedTime,name,mimeType,size,capabilities/canDownload,capabilities/canDelete,capabilities/canRename,capabilities/canModifyContent,"
                            + "capabilities/canListChildren,capabilities/canAddChildren,capabilities/canRemoveChildren" );

            // Without a file the Google folder mime type is used; otherwise the type is derived
            // from the name by MimeTypes.
            String mimetye = file == null ? "application/vnd.google-apps.folder" : MimeTypes.getMimeType( name );

            // create the metadata in JSON
            HashMap<String, Object> files = new HashMap<>();
            files.put( "name", name );
            // Parents is sent as an array holding only this folder's id, which places the new
            // entry inside this folder.
            files.put( "parents", new String[] { this.id } );
            files.put( "mimeType", mimetye );

            FastByteArrayOutputStream body = new FastByteArrayOutputStream();

            Json json = new Json();
            json.toJson( files, body );

            // The first part is always the JSON metadata and the second part is the content, added
            // only when the data entry has a stream; closing happens after the request has
            // returned.
            try( MultipartUploadStream mus = new MultipartUploadStream() )
            {
                mus.addPart( "application/json; charset=utf-8", new FastByteArrayInputStream( body.toByteArray() ) );

                if( file != null )
                {
                    InputStream content = file.getContent();
                    if( content != null )
                        mus.addPart( mimetye, content );
                }
                String contentType = "Multipart/Related; boundary=" + mus.getBoundary();
                // The body supplier hands out the same multipart stream object on each call, and
                // the boundary from the content type must match the one the stream writes.
                GoogleResourceResponse resource = authClient.requestObject( sb.toString(),
                                                                            HttpRequest.BodyPublishers
                                                                                    .ofInputStream( () -> mus ),
                                                                            contentType, GoogleResourceResponse.class );
                // A null response is reported as a sourceNotFound conflict on this folder.
                if( resource == null )
                {
                    throw DriveOperationConflictException
                            .createSingleConflictException( false, new DriveOperationConflictException.SingleEntryConflict(
                                                                                                                           this.id,
                                                                                                                           DriveOperationConflictException.CONFLICT.sourceNotFound ) );
                }

                // The parent id is passed through GoogleDriveProvider.unescapeId here, whereas
                // getChildren passes the folder id unchanged.
                GoogleDriveEntry entry = new GoogleDriveEntry( authClient, GoogleDriveProvider.unescapeId( this.id ),
                                                               resource, cache );
                // If the folder was never listed, the list is created holding only the new child.
                if( childIds == null )
                    childIds = new ArrayList<>();
                childIds.add( entry.getID() );
                return entry;
            }
        }
        catch( IOException e )
        {
            // IOException is rethrown unchecked through ErrorCode.throwAny, so callers see only
            // DriveOperationConflictException as a checked exception.
            throw ErrorCode.throwAny( e );
        }
    }

    /**
     * Remove a child from the known child list.
     */
    void removeChild( GoogleDriveEntry entry )
    {
        if( childIds == null )
            return;

        // Removes by id; this does nothing when the id is not in the list.
        childIds.remove( entry.getID() );
    }

    /**
     * Detach all children to set unknown state
     */
    void detachChildren()
    {
        if( childIds == null )
            return;

        // Every known child is evicted from the cache, and subfolders recurse so their subtree is
        // evicted too. The list is then reset to null.
        for( String id : childIds )
        {
            // Children that are no longer cached are skipped, so their own child lists are not
            // visited.
            GoogleDriveEntry entry = cache.lookup( id );
            if( entry == null )
                continue;

            cache.remove( entry );

            if( entry.hasFeature( Folder.class ) )
                ((GoogleFolder)entry.getFeature( Folder.class )).detachChildren();
        }
        childIds = null;
    }

}
