/*
 * Lists, creates and tracks the children of a Dropbox folder entry. Children are remembered only
 * as a list of IDs; the entries themselves live in the mount's EntryCache, which can drop them, so
 * getChildren checks every ID and re-lists the whole folder from Dropbox when any is missing. New
 * folders and uploaded files are turned into DropboxEntry children from the API response and
 * appended to the ID list. DropboxEntry calls removeChild and clearChildren on delete and refresh
 * to keep the list and the cache in step.
 */
package com.inet.drive.server.dropbox;

import com.inet.drive.api.DataEntry;
import com.inet.drive.api.DriveEntry;
import com.inet.drive.api.DriveOperationConflictException;
import com.inet.drive.api.DriveOperationConflictException.CONFLICT;
import com.inet.drive.api.DriveOperationConflictException.SingleEntryConflict;
import com.inet.drive.api.feature.Folder;
import com.inet.drive.server.dropbox.request.CreateFolder;
import com.inet.drive.server.dropbox.request.Upload;
import com.inet.drive.server.dropbox.response.FolderListing;
import com.inet.error.ErrorCode;
import com.inet.lib.json.Json;

import java.io.InputStream;
import java.net.URI;
import java.net.http.HttpRequest.BodyPublisher;
import java.net.http.HttpRequest.BodyPublishers;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.annotation.Nonnull;

/**
 * Folder feature of a dropbox drive entry
 */
public class DropboxFolder implements Folder
{

    /**
     * The folder entry whose ID is listed and whose path prefixes new children.
     */
    private DropboxEntry entry;

    /**
     * null means not listed yet or cleared; an empty list means the folder was listed and has no
     * children.
     */
    private List<String> childIds;

    /**
     * Create a new folder feature
     *
     * @param entry the entry
     */
    public DropboxFolder( DropboxEntry entry )
    {
        this.entry = entry;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public synchronized @Nonnull List<DriveEntry> getChildren()
    {
        // check all entrie for null objects by memory store map
        // the cache could have deleted entries
        List<DriveEntry> result = new ArrayList<>();
        // With cached IDs no request is made if every child is still cached; an empty list returns
        // an empty result at once.
        if( childIds != null )
        {
            boolean allAvailable = true;
            for( String id : childIds )
            {
                // A cache miss means the cache dropped the entry, so the partial result cannot be
                // trusted.
                DriveEntry resolve = entry.getEntryCache().lookup( id );
                if( resolve == null )
                {
                    allAvailable = false;
                    break;
                }
                result.add( resolve );
            }
            // Example: three IDs with the second evicted stops at the second, clears the list and
            // re-lists all three from Dropbox.
            if( allAvailable )
            {
                return result;
            }
            result.clear();
        }
        // The ID list is rebuilt from scratch so it matches the listing exactly.
        childIds = new ArrayList<>();
        var listing = new FolderListing( entry.getID(), entry );
        for( var file : listing.getFiles() )
        {
            // Each new child registers itself in the cache in its constructor, so the next call
            // can resolve it by ID.
            result.add( new DropboxEntry( entry, file ) );
            childIds.add( file.getID() );
        }
        return result;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean hasChildren()
    {
        // This can trigger a full folder listing when the children are not cached.
        return !getChildren().isEmpty();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public @Nonnull DriveEntry createChild( @Nonnull String name ) throws DriveOperationConflictException
    {
        // The folder path ends with a slash, so "/docs/" plus "new" gives "/docs/new".
        String newPath = entry.getPath() + name;
        try
        {
            byte[] result = entry.executeJson( new CreateFolder( newPath ) );
            Json json = new Json();
            HashMap<String, Object> mapByKey = json.fromJson( new String( result ), HashMap.class );
            // The create-folder response is expected to wrap the new entry's fields in a
            // "metadata" object; without it a conflict carrying the raw response body is thrown.
            if( mapByKey.get( "metadata" ) == null )
            {
                throw DriveOperationConflictException.createSingleConflictException( true, new SingleEntryConflict( //
                                                                                                                    entry.getID(), //
                                                                                                                    null, //
                                                                                                                    CONFLICT.exception, //
                                                                                                                    "Couldn't read the dropbox metadata. Data was " //
                                                                                                                        + new String( result,
                                                                                                                                      StandardCharsets.UTF_8 ) ) );
            }
            HashMap<String, Object> metaData = (HashMap<String, Object>)mapByKey.get( "metadata" );

            // The ".tag" key is set to "folder" before the map is wrapped in DropboxMetadata.
            metaData.put( ".tag", "folder" );
            return addChild( new com.inet.drive.server.dropbox.response.DropboxMetadata( metaData, entry.getID() ) );
        }
        catch( Throwable e )
        {
            // DropboxErrors.throwConflict may turn the failure into a conflict for this name; when
            // it returns, the original error is rethrown unchecked.
            DropboxErrors.throwConflict( e, name, entry );
            throw ErrorCode.throwAny( e );
        }
    }

    @Override
    public @Nonnull DriveEntry createChild( @Nonnull DataEntry dataEntry ) throws DriveOperationConflictException
    {
        HashMap<String, String> headers = new HashMap<>();
        // The new file goes directly under this folder's path, named after the data entry.
        String newPath = entry.getPath() + dataEntry.getName();
        Json json = new Json();
        headers.put( "Dropbox-API-Arg", json.toJson( new Upload( newPath ) ) );
        // The content is fetched from the data entry only when the HTTP client reads the body.
        BodyPublisher body = BodyPublishers.ofInputStream( () -> dataEntry.getContent() );
        try( InputStream result = entry.getOAuthConfig().sendRequest( //
                                                                      URI.create( DropboxResolver.getContentUrl() + "/2/files/upload" ), //
                                                                      null, //
                                                                      body, //
                                                                      "application/octet-stream", headers ) )
        {
            // The upload response holds the file's fields at top level, unlike create-folder, so
            // the map is used directly and tagged "file".
            byte[] bytes = result.readAllBytes();
            HashMap<String, Object> mapByKey = json.fromJson( new String( bytes, StandardCharsets.UTF_8 ),
                                                              HashMap.class );
            mapByKey.put( ".tag", "file" );
            return addChild( new com.inet.drive.server.dropbox.response.DropboxMetadata( mapByKey, entry.getID() ) );
        }
        catch( Throwable e )
        {
            DropboxErrors.throwConflict( e, dataEntry.getName(), entry );
            throw ErrorCode.throwAny( e );
        }
    }

    /**
     * Synchronized with getChildren so the ID list is not changed during a listing.
     */
    private synchronized DriveEntry addChild( com.inet.drive.server.dropbox.response.DropboxMetadata entryResponse )
    {
        DropboxEntry newEntry = new DropboxEntry( entry, entryResponse );
        // When the folder was never listed, a new list is started that holds only the created
        // children.
        if( childIds == null )
        {
            childIds = new ArrayList<>();
        }
        childIds.add( entryResponse.getID() );
        return newEntry;
    }

    /**
     * Remove a child from the entry
     * @param child the child which should be removed
     */
    void removeChild( DropboxEntry child )
    {
        // No-op when the folder was never listed or was cleared.
        if( childIds == null )
        {
            return;
        }
        // Only the ID is removed; the child's cache eviction is left to the caller.
        childIds.remove( child.getID() );
    }

    /**
     * Clear all children
     */
    void clearChildren()
    {
        // Nothing was listed, so there are no tracked children to evict.
        if( childIds == null )
        {
            return;
        }
        for( String id : childIds )
        {
            // Children already dropped by the cache return null and are skipped.
            DropboxEntry e = (DropboxEntry)entry.getEntryCache().lookup( id );
            if( e != null )
            {
                entry.getEntryCache().evict( e );
                // Only cached subfolders are recursed into; a subfolder that was never listed has
                // a null ID list and stops there.
                if( e.hasFeature( Folder.class ) )
                {
                    ((DropboxFolder)e.getFeature( Folder.class )).clearChildren();
                }
            }
        }
        // Reset to null, so the next getChildren lists the folder again.
        childIds = null;
    }

}
