package com.inet.drive.server.oauth;

import com.inet.drive.DrivePlugin;
import com.inet.error.ErrorCode;
import com.inet.lib.json.Json;
import com.inet.lib.util.IOFunctions;
import com.inet.oauth.connection.api.token.OauthAccessTokenManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Type;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpRequest.BodyPublisher;
import java.net.http.HttpRequest.BodyPublishers;
import java.net.http.HttpResponse;
import java.net.http.HttpResponse.BodyHandlers;
import java.nio.charset.StandardCharsets;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.annotation.SuppressFBWarnings;

/**
 * A simple sync client to load data from a mount provider
 */
public class OauthHttpClient
{

    /**
     * One HttpClient is shared by all requests of this instance.
     */
    private HttpClient httpClient = HttpClient.newHttpClient();

    private OauthMountProvider<?> provider;

    @Nonnull
    private String tokenKey;

    @Nonnull
    private Consumer<String> tokenListener;

    /**
     * @param provider the MountProvider
     * @param tokenKey the token key
     * @param onTokenChange if the token key changes
     */
    public OauthHttpClient( @Nonnull OauthMountProvider<?> provider, @Nonnull String tokenKey,
            @Nonnull Consumer<OauthHttpClient> onTokenChange )
    {
        this.provider = provider;
        this.tokenKey = tokenKey;
        // The new key is stored before the callback runs, so onTokenChange already sees it through
        // getTokenKey.
        this.tokenListener = newToken -> {
            this.tokenKey = newToken;
            onTokenChange.accept( this );
        };
    }

    /**
     * @return token key
     */
    public String getTokenKey()
    {
        return tokenKey;
    }

    /**
     * @return the base URL of the mount provider, see {@link OauthMountProvider#getBaseUrl()}
     */
    public String getBaseUrl()
    {
        return provider.getBaseUrl();
    }

    /**
     * @return ensure a token and return them
     */
    public String getAccessToken()
    {
        // The token manager may refresh the token; if the key changes, tokenListener updates
        // tokenKey.
        return OauthAccessTokenManager.getAccessToken( provider.getExtensionName(), tokenKey, tokenListener );
    }

    /**
     * @param extendsUrl the path
     * @param method the POST or other methods
     * @param bodyPublisher the body of the content
     * @param contentType content type of the request
     * @return the InputStream from the result
     */
    @SuppressFBWarnings( value = "URLCONNECTION_SSRF_FD", justification = "Only well known URL is used" )
    public InputStream send( @Nonnull String extendsUrl, String method, @Nullable BodyPublisher bodyPublisher,
                             String contentType )
    {
        // The URL is plain string concatenation with no separator added, so extendsUrl must bring
        // its own leading '/' when the base URL has no trailing one.
        return sendRequest( URI.create( provider.getBaseUrl() + extendsUrl ), method, bodyPublisher, contentType, null );
    }

    /**
     * 
     * @param extendsUrl the path
     * @param method the POST or other methods
     * @param bodyPublisher the body of the content
     * @param contentType content type of the request
     * @param headers headers for this request. can be null
     * @return the InputStream from the result
     */
    public InputStream sendWithHeaders( @Nonnull String extendsUrl, String method, @Nullable BodyPublisher bodyPublisher,
                             String contentType, @Nullable HashMap<String,String> headers )
    {
        return sendRequest( URI.create( provider.getBaseUrl() + extendsUrl ), method, bodyPublisher, contentType, headers );
    }

    /**
     * 
     * @param requestURI the target URI to load
     * @param method the POST or other methods
     * @param bodyPublisher the body of the content
     * @param contentType content type of the request
     * @param headers headers for this request. can be null
     * @return the InputStream from the result
     */
    @Nonnull
    public InputStream sendRequest( @Nonnull URI requestURI, String method, @Nullable BodyPublisher bodyPublisher,
                                          String contentType, @Nullable HashMap<String,String> headers )
    {
        HttpRequest.Builder builder = HttpRequest.newBuilder().uri( requestURI );
        // The token is fetched for every request, including 429 retries, so a refreshed token is
        // used at once.
        builder.setHeader( "Authorization",
                           "Bearer "
                               + OauthAccessTokenManager.getAccessToken( provider.getExtensionName(), tokenKey,
                                                                         tokenListener ) );
        if( contentType != null )
        {
            builder.setHeader( "Content-Type", contentType );
        }

        // add possible header
        if( headers != null )
        {
            // These headers are set after Authorization and Content-Type, so a header with the
            // same name replaces those values.
            for( String name : headers.keySet() )
            {
                builder.setHeader( name, headers.get( name ) );
            }
        }

        // With a method, that method is sent and a missing body becomes an empty body. Without a
        // method, a body means POST. With neither, the builder's default GET is used.
        if( method != null )
        {
            if( bodyPublisher == null )
            {
                bodyPublisher = BodyPublishers.noBody();
            }
            builder.method( method, bodyPublisher );
        }
        else if( bodyPublisher != null )
        {
            builder.POST( bodyPublisher );
        }
        HttpRequest request = builder.build();

        try
        {
            HttpResponse<InputStream> response = httpClient.send( request, BodyHandlers.ofInputStream() );
            InputStream body = response.body();
            // Below 400 the body stream is returned unread, and the caller owns and must close it.
            if( response.statusCode() < 400 )
            {
                return body;
            }
            // The error body is read in full. A JSON object with a string error.message replaces
            // it; anything else keeps the raw text.
            String message = IOFunctions.readString( body, StandardCharsets.UTF_8 );
            try
            {
                Map<?, ?> error = new Json().fromJson( message, Map.class );
                if( error.get( "error" ) instanceof Map )
                {
                    Map<?, ?> errorDetails = (Map<?, ?>)error.get( "error" );
                    if( errorDetails.get( "message" ) instanceof String )
                    {
                        message = (String)errorDetails.get( "message" );
                    }
                }
            }
            catch( Exception ee )
            {
                DrivePlugin.LOGGER.debug( ee );
            }
            if( DrivePlugin.LOGGER.isDebug() )
            {
                DrivePlugin.LOGGER.debug( message + "\t" + requestURI.getPath() );
            }
            if( response.statusCode() == 404 )
            {
                // A 404 becomes FileNotFoundException, so callers can tell a missing resource from
                // other failures.
                throw new FileNotFoundException( message );
            }
            else if( response.statusCode() == 429 )
            {
                // Retry-After is read as whole seconds ("3" waits 3000 ms) or as an HTTP date; without
                // it there is no wait. The request is then sent again, and this repeats for as long
                // as 429 is answered.
                String retryAfter = response.headers().firstValue( "retry-after" ).orElse( null );
                Thread.sleep( retryAfterMillis( retryAfter ) );
                DrivePlugin.LOGGER.debug( "Retry-After " + retryAfter );
                return sendRequest( requestURI, method, bodyPublisher, contentType, headers );
            }
            throw new IOException( message );
        }
        catch( Throwable e )
        {
            // Every failure, including interruption during the wait, is rethrown unchecked.
            throw ErrorCode.throwAny( e );
        }
    }

    /**
     * @param retryAfter the Retry-After header value, delay seconds or HTTP date, can be null
     * @return the milliseconds to wait
     */
    private static long retryAfterMillis( @Nullable String retryAfter )
    {
        if( retryAfter == null )
        {
            return 0;
        }
        try
        {
            return Math.max( 0, Long.parseLong( retryAfter.trim() ) * 1000 );
        }
        catch( NumberFormatException e )
        {
            long until = ZonedDateTime.parse( retryAfter.trim(), DateTimeFormatter.RFC_1123_DATE_TIME ).toInstant().toEpochMilli();
            return Math.max( 0, until - System.currentTimeMillis() );
        }
    }

    /**
     * @param extendsUrl the path
     * @param bodyPublisher the body of the content
     * @param contentType content type of the request
     * @param jsonTransferableClass class that is supported by Json to parse the content
     * @return the result that contains the class to load
     * @param <T> class instance that is supported by Json to parse the content
     */
    public <T> T requestObject( @Nonnull String extendsUrl, @Nullable BodyPublisher bodyPublisher, String contentType,
                                Type jsonTransferableClass )
    {
        // No method is given, so the request is a GET without a body and a POST with one.
        return requestObjectWithMethod( extendsUrl, null, bodyPublisher, contentType, jsonTransferableClass );
    }

    /**
     * @param extendsUrl the path
     * @param method the POST or other method or null (= GET when there is no body other POST)
     * @param bodyPublisher the body of the content
     * @param contentType content type of the request
     * @param jsonTransferableClass class that is supported by Json to parse the content
     * @return the result that contains the class to load
     * @param <T> class instance that is supported by Json to parse the content
     */
    @Nonnull
    public <T> T requestObjectWithMethod( @Nonnull String extendsUrl, String method, @Nullable BodyPublisher bodyPublisher,
                                String contentType, Type jsonTransferableClass )
    {
        try
        {
            InputStream in = send( extendsUrl, method, bodyPublisher, contentType );
            HashMap<String, Object> jsonOptions = new HashMap<>();
            return new Json().fromJson( in, jsonTransferableClass, jsonOptions, null );
        }
        catch( IOException e )
        {
            throw ErrorCode.throwAny( e );
        }
    }

}
