/*
 * Reads and writes the metadata of one Google Drive entry through the MetaData keys. Reads take
 * their values from the entry and its resource. NAME is the only writable key: a rename validates
 * the new name, checks the parent's other children for a clash, sends a PATCH with a JSON name,
 * and stores the returned resource on the entry. The other listed keys reject writes with
 * UnmodifiableEntryException, while writes to any unlisted key are ignored.
 */
package com.inet.drive.server.google;

import com.inet.drive.DrivePlugin;
import com.inet.drive.api.DriveEntry;
import com.inet.drive.api.DriveFileTypeHandler;
import com.inet.drive.api.DriveOperationConflictException;
import com.inet.drive.api.feature.Content;
import com.inet.drive.api.feature.Folder;
import com.inet.drive.api.feature.MetaData;
import com.inet.drive.api.feature.MetaKey;
import com.inet.drive.server.oauth.OauthHttpClient;
import com.inet.error.ErrorCode;
import com.inet.lib.io.FastByteArrayInputStream;
import com.inet.lib.io.FastByteArrayOutputStream;
import com.inet.lib.json.Json;

import java.io.IOException;
import java.io.InputStream;
import java.net.http.HttpRequest;
import java.util.HashMap;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * The implementation of {@link MetaData} feature.
 */
public class GoogleMetaData implements MetaData, DriveUrls
{

    @Nonnull
    private OauthHttpClient authClient;

    @Nonnull
    private GoogleDriveEntry entry;

    /**
     * Creates a new metadata object.
     * 
     * @param authClient the current user authentication
     * @param entry the current drive entry
     */
    GoogleMetaData( @Nonnull OauthHttpClient authClient, @Nonnull GoogleDriveEntry entry )
    {
        this.authClient = authClient;
        this.entry = entry;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public <@Nonnull T> void setMetaData( @Nonnull MetaKey<T> key, @Nullable T data )
        throws DriveEntry.UnmodifiableEntryException, DriveOperationConflictException
    {
        // Keys are compared by reference against the MetaData constants.
        if( key == NAME )
        {
            // An entry whose resource has no parent cannot be renamed; this throws
            // IllegalArgumentException rather than a conflict.
            if( entry.getResource().getParent() == null )
            {
                throw new IllegalArgumentException( DrivePlugin.MSG_SERVER.getMsg( "drive.entry.cannotchangename",
                                                                       entry.getName(), data ) );
            }
            // Null, empty or whitespace-only names such as "  " are rejected as an invalidName
            // conflict.
            if( data == null || data.toString().isBlank() )
            {
                throw DriveOperationConflictException
                        .createSingleConflictException( false, new DriveOperationConflictException.SingleEntryConflict(
                                                                                                                       null,
                                                                                                                       entry.getID(),
                                                                                                                       DriveOperationConflictException.CONFLICT.invalidName,
                                                                                                                       DrivePlugin.MSG_SERVER.getMsg( "drive.entry.cannotchangename",
                                                                                                                                          entry.getName(),
                                                                                                                                          data ) ) );
            }
            // The sibling check calls the parent's getChildren, which may reload the parent's
            // children from the server.
            GoogleDriveEntry parentEntry = entry.getParentEntry();
            if( parentEntry != null && parentEntry.hasFeature( Folder.class ) )
            {
                Folder parent = parentEntry.getFeature( Folder.class );
                for( DriveEntry child : parent.getChildren() )
                {
                    // Identity comparison skips the entry itself; names are compared
                    // case-sensitively, so "A.txt" and "a.txt" do not clash.
                    if( child != entry && child.getName().equals( data ) )
                    {
                        DriveOperationConflictException.SingleEntryConflict conflict = DriveOperationConflictException
                                .createAlreadyExistConflict( child.getID(), entry.getID(), entry.getName(),
                                                             child.getPath(), child.hasFeature( Folder.class ) );
                        throw DriveOperationConflictException.createSingleConflictException( false, conflict );
                    }
                }
            }

            try
            {
                HashMap<String, Object> files = new HashMap<>();
                files.put( "name", data );

                FastByteArrayOutputStream body = new FastByteArrayOutputStream();

                Json json = new Json();
                json.toJson( files, body );
                // Without a raw id the file cannot be addressed, so the entry is reported as
                // sourceNotFound.
                String rawId = entry.getRawId();
                if( rawId == null )
                {
                    throw DriveOperationConflictException
                            .createSingleConflictException( false, new DriveOperationConflictException.SingleEntryConflict(
                                                                                                                           entry.getID(),
                                                                                                                           DriveOperationConflictException.CONFLICT.sourceNotFound ) );
                }
                // The PATCH body holds only the JSON name, although the URL carries
                // uploadType=multipart.
                InputStream response = authClient.send( getFileUrl( rawId, "uploadType=multipart" ), "PATCH",
                                                        HttpRequest.BodyPublishers.ofInputStream( () -> new FastByteArrayInputStream(
                                                                                                                                      body.toByteArray() ) ),
                                                        "application/json; charset=utf-8" );
                // The parsed response replaces the entry's resource, so later reads of the name
                // return the server's new value.
                GoogleResourceResponse resource = json.fromJson( response, GoogleResourceResponse.class,
                                                                 new HashMap<>(), null );
                entry.setResource( resource );
            }
            catch( IOException e )
            {
                throw ErrorCode.throwAny( e );
            }

        }
        else if( key == MetaData.MODIFIED || key == MetaData.PARENT_ID || key == MetaData.ID || key == MetaData.SIZE
            || key == MetaData.PATH || key == MetaData.FILETYPE )
        {
            // These keys are read-only; writes to keys not listed here fall through and are
            // ignored.
            throw new DriveEntry.UnmodifiableEntryException( entry );
        }
    }


    /**
     * {@inheritDoc}
     */
    @Override
    public <@Nonnull T> @Nullable T getMetaData( @Nonnull MetaKey<T> key )
    {
        // The parent id is delegated to the entry rather than read from this object.
        if( key == PARENT_ID )
        {
            return entry.getMetaData( key );
        }
        if( key == PATH )
        {
            return (T)entry.getPath();
        }
        if( key == NAME )
        {
            return (T)entry.getName();
        }
        // Folders have no file type; content entries take the suffix of their name, for example
        // "report.pdf" gives the suffix from DriveFileTypeHandler; entries with neither feature
        // give null.
        if( key == FILETYPE )
        {
            if( entry.hasFeature( Folder.class ) )
            {
                return null;
            }
            if( entry.hasFeature( Content.class ) )
            {
                return (T)DriveFileTypeHandler.getSuffix( entry.getName() );
            }
            return null;
        }
        if( key == ID )
        {
            return (T)entry.getID();
        }
        if( key == MODIFIED )
        {
            // The modified time is boxed as a Long taken from the resource.
            return (T)Long.valueOf( entry.getResource().getModifiedTime() );
        }
        if( key == SIZE )
        {
            // Folders report no size, so null is returned for them.
            return entry.hasFeature( Folder.class ) ? null : (T)Long.valueOf( entry.getResource().getSize() );
        }

        // Unknown keys yield null.
        return null;
    }

}
