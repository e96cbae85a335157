/*
 * Reads and writes the bytes of a Graph drive item and updates the wrapped entry with the item
 * Graph returns. A download requests the item's content endpoint without following redirects, then
 * fetches the redirect target in a second request that has no Authorization header. An upload
 * first copies the whole input to a disk buffer so its size is known. Below 4 MiB one PUT replaces
 * the content; otherwise an upload session is created and the buffer is sent in 5 MiB
 * Content-Range chunks, with retries on throttling and server errors. createUploadSession is
 * static and takes the client and session URL, so it does not depend on an entry.
 */
package com.inet.drive.server.office365;

import com.inet.drive.api.DriveOperationConflictException;
import com.inet.drive.api.feature.Content;
import com.inet.drive.api.feature.UploadListener;
import com.inet.drive.server.oauth.OauthHttpClient;
import com.inet.error.ErrorCode;
import com.inet.lib.io.DiskBufferedOutputStream;
import com.inet.lib.json.Json;
import com.inet.lib.util.IOFunctions;
import com.inet.permissions.AccessDeniedException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Arrays;
import java.util.HashMap;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Content feature for Microsoft Graph DriveItems.
 */
class Office365Content implements Content, GraphUrls
{
  /**
   * Bytes per upload-session PUT (5,242,880). It is also the size of the reused buffer. A 12 MiB
   * file goes as chunks of 5, 5 and 2 MiB.
   */
  private static final long CHUNK_SIZE = 5 * 1024 * 1024;

  /**
   * Counts retries after the first attempt, so each chunk is sent at most four times.
   */
  private static final int MAX_CHUNK_RETRIES = 3;

  @Nonnull
  private final OauthHttpClient oauth;

  private final Office365Entry entry;

  Office365Content( @Nonnull OauthHttpClient oauth, Office365Entry entry )
  {
    this.oauth = oauth;
    this.entry = entry;
  }

  @Override
  public @Nullable InputStream getInputStream()
  {
    String id = entry.getRawId();
    // A deleted entry or one without an id gives null instead of an exception.
    if( id == null || !entry.exists() )
    {
      return null;
    }
    return openContentStream( id );
  }

  @Override
  public void setInputStream( @Nonnull InputStream value, @Nullable UploadListener listener ) throws DriveOperationConflictException
  {
    String id = entry.getRawId();
    // Writing to a missing or deleted entry does nothing.
    if( id == null || !entry.exists() )
    {
      return;
    }
    // Read before the upload because the returned item may lack a parent reference; it is written
    // back below so the parent lookup and PARENT_ID keep working.
    String parentID = entry.getItem().getParentId();
    // The buffer lets the code pick the upload path by size, and the chunked upload reads it back.
    // It is closed after the upload completes.
    try( DiskBufferedOutputStream stream = new DiskBufferedOutputStream() )
    {
      value.transferTo( stream );
      if( listener != null )
      {
        listener.uploadSize( stream.getSize() );
      }
      Office365ResourceResponse resource;
      // Threshold is 4,194,304 bytes: a file of 4,194,303 bytes goes as one PUT, and one of
      // 4,194,304 bytes goes through a session with conflict behavior replace.
      if( stream.getSize() >= 4L * 1024 * 1024 )
      {
        resource = createUploadSession( oauth, "/me/drive/items/" + GraphUrls.encodeSegment( id ) + "/createUploadSession", stream, "replace" );
      }
      else
      {
        // The supplier gives the publisher a stream over the buffered bytes instead of the already
        // consumed input.
        resource = oauth.requestObjectWithMethod( "/me/drive/items/" + GraphUrls.encodeSegment( id ) + "/content", "PUT",
                                                  HttpRequest.BodyPublishers.ofInputStream( stream::getInputStream ), "application/octet-stream",
                                                  Office365ResourceResponse.class );
      }
      if( parentID != null )
      {
        resource.setParentId( parentID );
      }
      // setItem also drops the entry's cached path and feature objects, including this one, so
      // later lookups are rebuilt from the new item.
      entry.setItem( resource );
    }
    catch( IOException e )
    {
      // The method declares no IOException, so the failure is passed through ErrorCode.throwAny,
      // whose result is thrown.
      throw ErrorCode.throwAny( e );
    }
  }

  @Override
  public @Nullable OutputStream getOutputStream() throws AccessDeniedException
  {
    if( !entry.exists() )
    {
      return null;
    }
    // Collects written bytes on disk. Inside close, getInputStream is this buffer's own method, so
    // close uploads the buffered bytes to the entry.
    return new DiskBufferedOutputStream()
    {
      @Override
      public void close() throws IOException
      {
        try
        {
          setInputStream( getInputStream(), null );
        }
        finally
        {
          // Runs even when the upload fails, so the disk buffer is always released.
          super.close();
        }
      }
    };
  }

  @Override
  public long getSize()
  {
    // Gives 0 for a deleted entry; for folders it is whatever size Graph reported.
    return entry.exists() ? entry.getItem().getSize() : 0;
  }

  private @Nonnull InputStream openContentStream( @Nonnull String id )
  {
    HttpRequest request = HttpRequest.newBuilder( URI.create( oauth.getBaseUrl() + "/me/drive/items/" +
                                                              GraphUrls.encodeSegment( id ) + "/content" ) )
                                     .header( "Authorization", "Bearer " + oauth.getAccessToken() )
                                     .GET()
                                     .build();
    try
    {
      // Redirects are turned off so the target can be requested separately below, without the
      // bearer token.
      HttpResponse<InputStream> response = HttpClient.newBuilder()
                                                     .followRedirects( HttpClient.Redirect.NEVER )
                                                     .build()
                                                     .send( request, HttpResponse.BodyHandlers.ofInputStream() );
      int status = response.statusCode();
      // For any of these five codes the first body is discarded and the Location URL is fetched by
      // a client that follows any further redirects.
      if( status == 301 || status == 302 || status == 303 || status == 307 || status == 308 )
      {
        closeQuietly( response.body() );
        HttpRequest redirected = HttpRequest.newBuilder( URI.create( response.headers().firstValue( "Location" )
                                                                             .orElseThrow( () -> new IOException( "Office 365 content redirect without Location header." ) ) ) )
                                            .GET()
                                            .build();
        HttpResponse<InputStream> redirectedResponse = HttpClient.newBuilder()
                                                                 .followRedirects( HttpClient.Redirect.NORMAL )
                                                                 .build()
                                                                 .send( redirected, HttpResponse.BodyHandlers.ofInputStream() );
        // The body is returned unread on success; the caller owns it and must close it.
        if( redirectedResponse.statusCode() < 400 )
        {
          return redirectedResponse.body();
        }
        throw new IOException( readErrorMessage( redirectedResponse ) );
      }
      if( status >= 400 )
      {
        throw new IOException( readErrorMessage( response ) );
      }
      return response.body();
    }
    catch( InterruptedException e )
    {
      // Restores the interrupt flag before the failure is rethrown.
      Thread.currentThread().interrupt();
      throw ErrorCode.throwAny( new IOException( e ) );
    }
    catch( IOException e )
    {
      throw ErrorCode.throwAny( e );
    }
  }

  /**
   * Consumes the error body into a message such as "HTTP 404: " followed by the server's text.
   */
  private static @Nonnull String readErrorMessage( @Nonnull HttpResponse<InputStream> response ) throws IOException
  {
    String body = IOFunctions.readString( response.body(), StandardCharsets.UTF_8 );
    return "HTTP " + response.statusCode() + ": " + body;
  }

  static @Nonnull Office365ResourceResponse createUploadSession( @Nonnull OauthHttpClient oauth, @Nonnull String url,
                                                                 @Nonnull DiskBufferedOutputStream stream, @Nonnull String conflictBehavior ) throws IOException
  {
    HashMap<String, Object> item = new HashMap<>();
    item.put( "@microsoft.graph.conflictBehavior", conflictBehavior );
    HashMap<String, Object> body = new HashMap<>();
    body.put( "item", item );
    Office365UploadSessionResponse session = oauth.requestObject( url, HttpRequest.BodyPublishers.ofString(
      new Json().toJson( body ) ), "application/json", Office365UploadSessionResponse.class );
    return uploadInChunks( URI.create( session.getUploadUrl() ), stream );
  }

  /**
   * Sends chunks in order. Only a 200 or 201 response carries the final DriveItem; other success
   * codes just accept a chunk. If the data runs out without that response, the method fails.
   */
  private static @Nonnull Office365ResourceResponse uploadInChunks( @Nonnull URI uploadUrl, @Nonnull DiskBufferedOutputStream stream ) throws IOException
  {
    HttpClient client = HttpClient.newHttpClient();
    long size = stream.getSize();
    long position = 0;
    byte[] buffer = new byte[(int)CHUNK_SIZE];
    try( InputStream input = stream.getInputStream() )
    {
      while( position < size )
      {
        // Never reads past the remaining size, so only the final chunk is short; a read of zero or
        // less ends the loop and leads to the failure below.
        int read = input.readNBytes( buffer, 0, (int)Math.min( CHUNK_SIZE, size - position ) );
        if( read <= 0 )
        {
          break;
        }
        // Inclusive end offset. For a 12,582,912-byte file the second chunk starts at 5,242,880
        // and sends bytes 5242880-10485759/12582912.
        long end = position + read - 1;
        // Full chunks reuse the buffer; a short chunk is copied to its exact length so no stale
        // bytes from the previous chunk are sent.
        byte[] chunk = read == buffer.length ? buffer : Arrays.copyOf( buffer, read );
        for( int retry = 0; retry <= MAX_CHUNK_RETRIES; retry++ )
        {
          HttpRequest request = HttpRequest.newBuilder( uploadUrl )
                                           .header( "Content-Range", "bytes " + position + "-" + end + "/" + size )
                                           .PUT( HttpRequest.BodyPublishers.ofByteArray( chunk ) )
                                           .build();
          try
          {
            HttpResponse<InputStream> response = client.send( request, HttpResponse.BodyHandlers.ofInputStream() );
            int status = response.statusCode();
            if( status == 200 || status == 201 )
            {
              return new Json().fromJson( response.body(), Office365ResourceResponse.class, new HashMap<>(), null );
            }
            // Throttling and server errors (429, 500, 502, 503, 504) are retried after
            // Retry-After; on the last attempt they fall through to the error below.
            if( isRetryableStatus( status ) && retry < MAX_CHUNK_RETRIES )
            {
              closeQuietly( response.body() );
              sleepForRetryAfter( response );
              continue;
            }
            if( status >= 400 )
            {
              throw new IOException( new String( response.body().readAllBytes(), StandardCharsets.UTF_8 ) );
            }
            // Any other status below 400 accepts the chunk and moves on to the next one.
            closeQuietly( response.body() );
            break;
          }
          catch( InterruptedException e )
          {
            Thread.currentThread().interrupt();
            throw new IOException( e );
          }
        }
        position += read;
      }
    }
    // Reached when every chunk was sent but none got a 200 or 201 answer.
    throw new IOException( "Office 365 upload session did not return a final DriveItem." );
  }

  private static boolean isRetryableStatus( int status )
  {
    return status == 429 || status == 503 || status == 504 || status == 502 || status == 500;
  }

  private static void sleepForRetryAfter( @Nonnull HttpResponse<InputStream> response ) throws IOException
  {
    // "Retry-After: 3" sleeps 3,000 ms. A missing header, a non-numeric value such as an HTTP
    // date, or zero retries at once.
    long sleep = response.headers().firstValue( "Retry-After" )
                         .map( Office365Content::parseRetryAfter )
                         .orElse( 0L );
    if( sleep <= 0 )
    {
      return;
    }
    try
    {
      Thread.sleep( sleep );
    }
    catch( InterruptedException e )
    {
      Thread.currentThread().interrupt();
      throw new IOException( e );
    }
  }

  private static Long parseRetryAfter( @Nonnull String retryAfter )
  {
    try
    {
      return Duration.ofSeconds( Long.parseLong( retryAfter.trim() ) ).toMillis();
    }
    catch( NumberFormatException e )
    {
      return 0L;
    }
  }

  /**
   * Used for bodies that are discarded, so a failed close cannot hide the real outcome.
   */
  private static void closeQuietly( @Nullable InputStream stream )
  {
    if( stream == null )
    {
      return;
    }
    try
    {
      stream.close();
    }
    catch( IOException e )
    {
      // ignore close errors
    }
  }
}
