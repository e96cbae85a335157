// Stand-in for the cloud storage services (Google Drive, Dropbox, Microsoft Graph): the common part of the stand-in
// servers. A JDK HTTP server on loopback (free port) that checks the bearer token and hands each request to the
// service-specific handler, which works on a CloudFolder.
package standin.cloud;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import com.inet.lib.json.Json;
import com.inet.lib.json.JsonException;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Base of the stand-in servers.
 */
public abstract class CloudStandIn implements AutoCloseable
{
    /** The storage of this server. */
    protected final CloudFolder store;

    private final String accessToken;

    private final HttpServer server;

    private final ExecutorService executor;

    /** The number of entries per listing page. */
    protected volatile int pageSize = 100;

    /**
     * Starts the server on a free loopback port.
     * @param folder the folder that holds the data
     * @param accessToken the bearer token that requests must carry
     * @throws IOException if the folder or the server can not be set up
     */
    protected CloudStandIn( Path folder, String accessToken ) throws IOException
    {
        this.store = new CloudFolder( folder );
        this.accessToken = accessToken;
        server = HttpServer.create( new InetSocketAddress( InetAddress.getLoopbackAddress(), 0 ), 0 );
        executor = Executors.newCachedThreadPool( r -> {
            Thread t = new Thread( r, getClass().getSimpleName() );
            t.setDaemon( true );
            return t;
        } );
        server.setExecutor( executor );
        server.createContext( "/", this::dispatch );
        server.start();
    }

    /**
     * @return the port of the server
     */
    public int getPort()
    {
        return server.getAddress().getPort();
    }

    /**
     * @return "http://127.0.0.1:&lt;port&gt;" without a trailing slash
     */
    public String getAddress()
    {
        return "http://127.0.0.1:" + getPort();
    }

    /**
     * @return the drive's settings (system properties) that point its mounts of this service at this server
     */
    public abstract Map<String, String> driveSettings();

    /**
     * @param pageSize the number of entries per listing page
     */
    public void setPageSize( int pageSize )
    {
        this.pageSize = pageSize;
    }

    /**
     * Stops the server.
     */
    @Override
    public void close()
    {
        server.stop( 0 );
        executor.shutdownNow();
    }

    private void dispatch( HttpExchange exchange ) throws IOException
    {
        try( exchange )
        {
            Request request = new Request( exchange );
            if( needsToken( request ) && !("Bearer " + accessToken).equals( exchange.getRequestHeaders().getFirst( "Authorization" ) ) )
            {
                unauthorized( request );
                return;
            }
            handle( request );
        }
        catch( Exception e )
        {
            try
            {
                send( exchange, 500, "text/plain", String.valueOf( e ).getBytes( StandardCharsets.UTF_8 ) );
            }
            catch( IOException ignore )
            {
                // the answer was already started
            }
        }
    }

    /**
     * @param request the request
     * @return whether the request must carry the bearer token
     */
    protected boolean needsToken( Request request )
    {
        return true;
    }

    /**
     * Answers a request without valid bearer token.
     * @param request the request
     * @throws IOException on write failure
     */
    protected abstract void unauthorized( Request request ) throws IOException;

    /**
     * Answers a request.
     * @param request the request
     * @throws Exception on any failure; answered with status 500
     */
    protected abstract void handle( Request request ) throws Exception;

    /**
     * Parses a JSON object (a request body or a JSON header).
     * @param text the JSON text, null or empty gives an empty map
     * @return the object: Maps, Lists, Strings, Numbers, Booleans
     * @throws IllegalArgumentException if the text is no JSON object
     */
    @SuppressWarnings( "unchecked" )
    protected static Map<String, Object> jsonObject( String text )
    {
        if( text == null || text.isBlank() )
        {
            return new LinkedHashMap<>();
        }
        try
        {
            Map<String, Object> map = new Json().fromJson( text, Map.class );
            if( map == null )
            {
                throw new IllegalArgumentException( "JSON object expected" );
            }
            return map;
        }
        catch( JsonException e )
        {
            throw new IllegalArgumentException( e.getMessage(), e );
        }
    }

    /**
     * Sends a JSON answer.
     * @param exchange the exchange
     * @param status the HTTP status
     * @param json the value to write as JSON
     * @throws IOException on write failure
     */
    protected static void sendJson( HttpExchange exchange, int status, Object json ) throws IOException
    {
        send( exchange, status, "application/json", new Json().toJson( json ).getBytes( StandardCharsets.UTF_8 ) );
    }

    /**
     * Sends an answer.
     * @param exchange the exchange
     * @param status the HTTP status
     * @param contentType the content type or null
     * @param body the body or null for none
     * @throws IOException on write failure
     */
    protected static void send( HttpExchange exchange, int status, String contentType, byte[] body ) throws IOException
    {
        if( contentType != null )
        {
            exchange.getResponseHeaders().set( "Content-Type", contentType );
        }
        if( body == null || body.length == 0 )
        {
            exchange.sendResponseHeaders( status, -1 );
            return;
        }
        exchange.sendResponseHeaders( status, body.length );
        try( OutputStream out = exchange.getResponseBody() )
        {
            out.write( body );
        }
    }

    /**
     * Sends a stream as answer with status 200.
     * @param exchange the exchange
     * @param contentType the content type
     * @param in the content
     * @throws IOException on failure
     */
    protected static void sendStream( HttpExchange exchange, String contentType, InputStream in ) throws IOException
    {
        exchange.getResponseHeaders().set( "Content-Type", contentType );
        exchange.sendResponseHeaders( 200, 0 );
        try( OutputStream out = exchange.getResponseBody(); in )
        {
            in.transferTo( out );
        }
    }

    /**
     * Decodes %XX escapes of a URL path segment ('+' stays).
     * @param s the raw segment
     * @return the decoded text
     */
    protected static String decodePath( String s )
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for( int i = 0; i < s.length(); i++ )
        {
            char c = s.charAt( i );
            if( c == '%' && i + 2 < s.length() )
            {
                out.write( Integer.parseInt( s.substring( i + 1, i + 3 ), 16 ) );
                i += 2;
            }
            else
            {
                byte[] b = String.valueOf( c ).getBytes( StandardCharsets.UTF_8 );
                out.write( b, 0, b.length );
            }
        }
        return out.toString( StandardCharsets.UTF_8 );
    }

    /**
     * One request: method, raw path, decoded query parameters and body.
     */
    protected static final class Request
    {
        /** The exchange. */
        public final HttpExchange exchange;

        /** The HTTP method in upper case. */
        public final String method;

        /** The raw (still encoded) path. */
        public final String rawPath;

        /** The query parameters, decoded. */
        public final Map<String, String> query = new LinkedHashMap<>();

        private byte[] body;

        Request( HttpExchange exchange )
        {
            this.exchange = exchange;
            this.method = exchange.getRequestMethod().toUpperCase();
            this.rawPath = exchange.getRequestURI().getRawPath();
            String raw = exchange.getRequestURI().getRawQuery();
            if( raw != null )
            {
                for( String pair : raw.split( "&" ) )
                {
                    int eq = pair.indexOf( '=' );
                    String key = eq < 0 ? pair : pair.substring( 0, eq );
                    String value = eq < 0 ? "" : pair.substring( eq + 1 );
                    query.put( decodePath( key.replace( '+', ' ' ) ), decodePath( value.replace( '+', ' ' ) ) );
                }
            }
        }

        /**
         * @return the body bytes (read once)
         * @throws IOException on read failure
         */
        public byte[] body() throws IOException
        {
            if( body == null )
            {
                try( InputStream in = exchange.getRequestBody() )
                {
                    body = in.readAllBytes();
                }
            }
            return body;
        }

        /**
         * @return the body as JSON object, empty for no body
         * @throws IOException on read failure
         */
        public Map<String, Object> jsonBody() throws IOException
        {
            return jsonObject( new String( body(), StandardCharsets.UTF_8 ) );
        }

        /**
         * @param name a header name
         * @return the first value or null
         */
        public String header( String name )
        {
            return exchange.getRequestHeaders().getFirst( name );
        }
    }
}
