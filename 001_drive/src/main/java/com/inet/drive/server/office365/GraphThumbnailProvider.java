/*
 * Serves thumbnails for an Office 365 drive entry by fetching them from the Graph API on every
 * call, with no local caching. getThumbnail checks that the entry has a raw id and still exists,
 * then fetchThumbnail sends an authenticated GET for the item's first thumbnail set at the size
 * chosen by sizeParameter. The first request goes through a client that never follows redirects. A
 * redirect target is then fetched with a second client that does follow redirects, and that
 * request carries no Authorization header. Error statuses yield null, and I/O or interrupt
 * failures are rethrown through ErrorCode.throwAny.
 */
package com.inet.drive.server.office365;

import com.inet.drive.api.feature.Thumbnail;
import com.inet.drive.server.oauth.OauthHttpClient;
import com.inet.error.ErrorCode;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

class GraphThumbnailProvider implements Thumbnail, GraphUrls
{

  private final OauthHttpClient tokenSource;

  private final Office365Entry   driveEntry;

  private final HttpClient       noRedirectClient;

  private final HttpClient       redirectClient;

  private final String           baseUrl;

  /**
   * Builds the two default clients (redirects NEVER and NORMAL) and takes the base URL from the
   * token source.
   */
  GraphThumbnailProvider( @Nonnull OauthHttpClient tokenSource, @Nonnull Office365Entry driveEntry )
  {
    this( tokenSource, driveEntry,
          HttpClient.newBuilder().followRedirects( HttpClient.Redirect.NEVER ).build(),
          HttpClient.newBuilder().followRedirects( HttpClient.Redirect.NORMAL ).build(),
          tokenSource.getBaseUrl() );
  }

  /**
   * Accepts both clients and the base URL directly, so callers can supply their own.
   */
  GraphThumbnailProvider( @Nonnull OauthHttpClient tokenSource, @Nonnull Office365Entry driveEntry,
                          @Nonnull HttpClient noRedirectClient, @Nonnull HttpClient redirectClient,
                          @Nonnull String baseUrl )
  {
    this.tokenSource = tokenSource;
    this.driveEntry = driveEntry;
    this.noRedirectClient = noRedirectClient;
    this.redirectClient = redirectClient;
    this.baseUrl = baseUrl;
  }

  @Override
  @Nullable
  public InputStream getThumbnail( @Nonnull Size size ) throws IOException
  {
    String id = driveEntry.getRawId();
    // Returns null without any HTTP request when the entry has no raw id or no longer exists.
    if( id == null || !driveEntry.exists() )
    {
      return null;
    }
    return fetchThumbnail( id, size );
  }

  @Override
  public long getThumbnailTimestamp( @Nonnull Size size )
  {
    // Both sizes report the same timestamp, the entry's last modification time.
    return driveEntry.getLastModified();
  }

  @Override
  public void resetThumbnails( @Nullable Size... sizes )
  {
    // thumbnails are fetched from the Graph API and not cached here
  }

  @Nullable
  private InputStream fetchThumbnail( @Nonnull String itemId, @Nonnull Size size )
  {
    // Example: item id "abc" with size px96 gives baseUrl +
    // "/me/drive/items/abc/thumbnails/0/small/content". A fresh access token is requested for
    // every call.
    HttpRequest request = HttpRequest
                                      .newBuilder( URI
                                                       .create( baseUrl + "/me/drive/items/" + GraphUrls.encodeSegment( itemId ) + "/thumbnails/0/"
                                                                + sizeParameter( size ) + "/content" ) )
                                      .header( "Authorization", "Bearer " + tokenSource.getAccessToken() ).GET().build();
    try
    {
      HttpResponse<InputStream> response = noRedirectClient.send( request, HttpResponse.BodyHandlers.ofInputStream() );
      int status = response.statusCode();
      // Redirects are resolved by hand. The first body is closed before the Location target is
      // requested, which releases that response.
      if( status == 301 || status == 302 || status == 303 || status == 307 || status == 308 )
      {
        String location = response.headers().firstValue( "Location" ).orElse( null );
        response.body().close();
        // A redirect without a Location header is treated as no thumbnail.
        if( location == null )
        {
          return null;
        }
        HttpRequest redirectRequest = HttpRequest.newBuilder( URI.create( location ) ).GET().build();
        HttpResponse<InputStream> redirectResponse = redirectClient.send( redirectRequest,
                                                                          HttpResponse.BodyHandlers.ofInputStream() );
        // Any status below 400 from the redirect target is returned as an open stream that the
        // caller must close.
        if( redirectResponse.statusCode() >= 400 )
        {
          redirectResponse.body().close();
          return null;
        }
        return redirectResponse.body();
      }
      // Statuses that are not one of the listed redirects and are below 400 fall through, and
      // their body is returned to the caller.
      if( status >= 400 )
      {
        response.body().close();
        return null;
      }
      return response.body();
    }
    catch( InterruptedException e )
    {
      // Restores the interrupt flag before wrapping, so code further up still sees the
      // interruption.
      Thread.currentThread().interrupt();
      throw ErrorCode.throwAny( new IOException( e ) );
    }
    catch( IOException e )
    {
      throw ErrorCode.throwAny( e );
    }
  }

  @Nonnull
  private static String sizeParameter( @Nonnull Size size )
  {
    // Exhaustive switch over the two sizes: px96 maps to "small" and px512 maps to "large".
    return switch( size )
    {
      case px96 -> "small";
      case px512 -> "large";
    };
  }
}
