/*
 * Reads and writes the bytes of a Dropbox file through the content host's download and upload
 * endpoints, using the OAuth client of the owning DropboxEntry. Each call passes its arguments as
 * JSON in the Dropbox-API-Arg header. After an upload, the returned metadata replaces the entry's
 * response, so name, size and modification time follow the new content. getOutputStream buffers
 * writes locally and uploads only when the stream is closed, reusing setInputStream. Size comes
 * from the entry's metadata feature, not from the content host.
 */
package com.inet.drive.server.dropbox;

import com.inet.drive.api.feature.Content;
import com.inet.drive.api.feature.UploadListener;
import com.inet.drive.server.dropbox.request.Download;
import com.inet.drive.server.dropbox.request.Upload;
import com.inet.error.ErrorCode;
import com.inet.lib.io.DiskBufferedOutputStream;
import com.inet.lib.json.Json;
import com.inet.permissions.AccessDeniedException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.http.HttpRequest.BodyPublisher;
import java.net.http.HttpRequest.BodyPublishers;
import java.util.HashMap;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Content feature of a dropbox drive entry
 */
public class DropboxContent implements Content
{

    /**
     * The entry supplies existence, ID, path and the OAuth client, and receives the new response
     * after an upload.
     */
    private DropboxEntry entry;

    /**
     * creates a new content of a dropbox drive entry
     *
     * @param entry the entry
     */
    public DropboxContent( DropboxEntry entry )
    {
        this.entry = entry;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public @Nullable InputStream getInputStream()
    {
        // A deleted or unresolved entry has no response, so no download request is made.
        if( !entry.exists() )
        {
            return null;
        }
        var headers = new HashMap<String, String>();
        Json json = new Json();
        // The file is addressed by its ID, not its path, so a download still finds the file after
        // a rename.
        headers.put( "Dropbox-API-Arg", json.toJson( new Download( entry.getID() ) ) );
        // The returned stream is the raw HTTP response body; the caller owns it and must close it.
        return entry.getOAuthConfig().sendRequest( URI.create( DropboxResolver.getContentUrl() + "/2/files/download" ), //
                                                   null, null, null, headers );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setInputStream( @Nonnull InputStream value, UploadListener listener ) throws NullPointerException
    {
        HashMap<String, String> headers = new HashMap<>();
        // Uploads go by path; without an explicit mode the request keeps its default mode, and
        // only an existing entry switches to overwrite.
        Upload file = new Upload( entry.getPath() );
        if( entry.exists() )
        {
            file.setMode( "overwrite" );
        }
        Json json = new Json();
        headers.put( "Dropbox-API-Arg", json.toJson( file ) );
        // The supplier hands out the caller's stream as is, so the body can be read only once and
        // is consumed during the request.
        BodyPublisher publisher = BodyPublishers.ofInputStream( () -> value );
        try( InputStream stream = entry.getOAuthConfig().sendRequest( //
                                                                      URI.create( DropboxResolver.getContentUrl() + "/2/files/upload" ), //
                                                                      null, //
                                                                      publisher, "application/octet-stream", //
                                                                      headers ) )
        {
            // The parsed upload result becomes the entry's response; the final true argument is
            // passed on to DropboxMetadata.parseEntry unchanged.
            entry.setResponse( com.inet.drive.server.dropbox.response.DropboxMetadata.parseEntry( stream, entry, true ) );
        }
        catch( IOException e )
        {
            // ErrorCode.throwAny turns the checked IOException into a throwable that needs no
            // throws clause.
            throw ErrorCode.throwAny( e );
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public @Nonnull OutputStream getOutputStream() throws AccessDeniedException
    {
        if( !entry.exists() )
        {
            return null;
        }
        // write is not overridden, so nothing reaches Dropbox until close.
        return new DiskBufferedOutputStream()
        {

            @Override
            public void close() throws IOException
            {
                // super.close() sits in finally so the local buffer is released even when the
                // upload throws.
                try
                {
                    DropboxContent.this.setInputStream( getInputStream(), null );
                }
                finally
                {
                    super.close();
                }
            }
        };
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public long getSize()
    {
        // Folders carry no SIZE value, so this yields 0 for them.
        return this.entry.getMetaDataFeature().getSize();
    }

}
