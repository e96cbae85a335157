// Stand-in for Dropbox (API v2 "2/files/..." RPC and content endpoints as the drive's server/dropbox classes call
// them): a small HTTP server on loopback that serves exactly the requests of DropboxEntry, DropboxFolder,
// DropboxContent, DropboxMetaData, DropboxThumbnail and FolderListing on a real folder of this machine. RPC and
// content endpoints share one server: point both drive.mount.dropbox.baseurl (getAddress() + "/") and
// drive.mount.dropbox.contenturl (getAddress()) at it.
package standin.cloud;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.inet.lib.json.Json;

/**
 * Endpoints (all need "Authorization: Bearer &lt;token&gt;"). Paths in requests are "" (root), "/a/b" or "id:&lt;id&gt;".
 * <ul>
 * <li>POST /2/files/get_metadata {path}: metadata</li>
 * <li>POST /2/files/list_folder {path, ...}: {entries, cursor, has_more}; POST /2/files/list_folder/continue
 * {cursor}: the next page</li>
 * <li>POST /2/files/create_folder_v2 {path, autorename}: {metadata}</li>
 * <li>POST /2/files/delete_v2 {path}: {metadata} of the deleted entry</li>
 * <li>POST /2/files/move_v2 {from_path, to_path}: {metadata} (rename and move)</li>
 * <li>POST /2/files/upload, header Dropbox-API-Arg {path, mode add|overwrite, ...}, body the content: file metadata;
 * missing parent folders are created</li>
 * <li>GET /2/files/download, header Dropbox-API-Arg {path}: the content, metadata in header Dropbox-API-Result</li>
 * <li>GET /2/files/get_thumbnail_v2, header Dropbox-API-Arg {resource:{.tag:path, path}, size:wWhH, ...}: JPEG</li>
 * </ul>
 * Metadata: {".tag":"file"|"folder", id:"id:...", name, path_display, path_lower, server_modified
 * (yyyy-MM-dd'T'HH:mm:ss'Z'), size}. Errors: status 409 with {"error_summary":"path/not_found/...",
 * "error":{...}} (not_found, conflict with ".tag":"conflict", unsupported_extension), 400 for bad requests, 401
 * for a wrong token.
 */
public class DropboxStandIn extends CloudStandIn
{
    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern( "yyyy-MM-dd'T'HH:mm:ss'Z'" ).withZone( ZoneOffset.UTC );

    /**
     * Starts the server.
     * @param folder the folder with the data
     * @param accessToken the bearer token that requests must carry
     * @throws IOException if the server can not start
     */
    public DropboxStandIn( Path folder, String accessToken ) throws IOException
    {
        super( folder, accessToken );
    }

    @Override
    public Map<String, String> driveSettings()
    {
        return Map.of( "drive.mount.dropbox.baseurl", getAddress() + "/", "drive.mount.dropbox.contenturl", getAddress() );
    }

    @Override
    protected void unauthorized( Request request ) throws IOException
    {
        error( request, 401, "invalid_access_token/", Map.of( ".tag", "invalid_access_token" ) );
    }

    /**
     * Signals an endpoint error that is answered with status 409.
     */
    private static final class ApiError extends Exception
    {
        private static final long serialVersionUID = 1L;

        private final String summary;

        private final Map<String, Object> error;

        ApiError( String summary, Map<String, Object> error )
        {
            super( summary );
            this.summary = summary;
            this.error = error;
        }
    }

    @Override
    protected void handle( Request request ) throws Exception
    {
        try
        {
            switch( request.method + " " + request.rawPath )
            {
                case "POST /2/files/get_metadata":
                    sendJson( request.exchange, 200, metadata( lookup( arg( request.jsonBody(), "path" ), "path" ) ) );
                    return;
                case "POST /2/files/list_folder":
                    // This listing ignores the "recursive" and "limit" arguments and always pages
                    // by pageSize, while Dropbox honours both, listing sub folders too when
                    // "recursive" is true.
                    String folder = lookup( arg( request.jsonBody(), "path" ), "path" );
                    if( !store.isFolder( folder ) )
                    {
                        throw new ApiError( "path/not_folder/", tagged( "path", tag( "not_folder" ) ) );
                    }
                    listPage( request, folder, 0 );
                    return;
                case "POST /2/files/list_folder/continue":
                    String cursor = arg( request.jsonBody(), "cursor" );
                    int sep = cursor.lastIndexOf( ':' );
                    String cursorFolder = sep < 0 ? null : store.pathOf( cursor.substring( 0, sep ) );
                    if( cursorFolder == null || !store.isFolder( cursorFolder ) )
                    {
                        throw new ApiError( "reset/", tag( "reset" ) );
                    }
                    listPage( request, cursorFolder, Integer.parseInt( cursor.substring( sep + 1 ) ) );
                    return;
                case "POST /2/files/create_folder_v2":
                    // The "autorename" argument is ignored here, so an existing entry always gives
                    // a conflict, while Dropbox, when autorename is true, creates the folder under
                    // a new name instead.
                    String rel = CloudFolder.fromSlashPath( arg( request.jsonBody(), "path" ) );
                    checkFree( rel, "path" );
                    Files.createDirectories( store.file( CloudFolder.parent( rel ) ) );
                    store.createFolder( rel );
                    sendJson( request.exchange, 200, Map.of( "metadata", metadata( rel ) ) );
                    return;
                case "POST /2/files/delete_v2":
                    String victim = lookup( arg( request.jsonBody(), "path" ), "path_lookup" );
                    if( victim.isEmpty() )
                    {
                        throw new ApiError( "path_write/disallowed_name/", tagged( "path_write", tag( "disallowed_name" ) ) );
                    }
                    Map<String, Object> meta = metadata( victim );
                    store.delete( victim );
                    sendJson( request.exchange, 200, Map.of( "metadata", meta ) );
                    return;
                case "POST /2/files/move_v2":
                    Map<String, Object> body = request.jsonBody();
                    String from = lookup( arg( body, "from_path" ), "from_lookup" );
                    String to = CloudFolder.fromSlashPath( arg( body, "to_path" ) );
                    if( from.isEmpty() )
                    {
                        throw new ApiError( "from_lookup/not_found/", tagged( "from_lookup", tag( "not_found" ) ) );
                    }
                    if( !to.equals( from ) )
                    {
                        checkFree( to, "to" );
                    }
                    Files.createDirectories( store.file( CloudFolder.parent( to ) ) );
                    store.move( from, to );
                    sendJson( request.exchange, 200, Map.of( "metadata", metadata( to ) ) );
                    return;
                case "POST /2/files/upload":
                    upload( request );
                    return;
                case "GET /2/files/download":
                    String file = lookup( arg( jsonObject( request.header( "Dropbox-API-Arg" ) ), "path" ), "path" );
                    if( store.isFolder( file ) )
                    {
                        throw new ApiError( "path/not_file/", tagged( "path", tag( "not_file" ) ) );
                    }
                    request.exchange.getResponseHeaders().set( "Dropbox-API-Result", headerJson( metadata( file ) ) );
                    sendStream( request.exchange, "application/octet-stream", Files.newInputStream( store.file( file ) ) );
                    return;
                case "GET /2/files/get_thumbnail_v2":
                    thumbnail( request );
                    return;
                default:
                    send( request.exchange, 404, "text/plain", ("Unknown endpoint " + request.rawPath).getBytes( java.nio.charset.StandardCharsets.UTF_8 ) );
            }
        }
        catch( ApiError e )
        {
            error( request, 409, e.summary, e.error );
        }
        catch( NoSuchFileException e )
        {
            error( request, 409, "path/not_found/", tagged( "path", tag( "not_found" ) ) );
        }
        catch( FileAlreadyExistsException e )
        {
            error( request, 409, "path/conflict/file/", tagged( "path", tag( "conflict" ) ) );
        }
        catch( IllegalArgumentException e )
        {
            send( request.exchange, 400, "text/plain", ("Error in call: " + e.getMessage()).getBytes( java.nio.charset.StandardCharsets.UTF_8 ) );
        }
    }

    private void upload( Request request ) throws Exception
    {
        Map<String, Object> arg = jsonObject( request.header( "Dropbox-API-Arg" ) );
        String rel = CloudFolder.fromSlashPath( arg( arg, "path" ) );
        Object mode = arg.get( "mode" );
        if( mode instanceof Map )
        {
            mode = ((Map<?, ?>)mode).get( ".tag" );
        }
        boolean overwrite = "overwrite".equals( mode );
        if( store.isFolder( rel ) || (!overwrite && store.exists( rel )) )
        {
            throw new ApiError( "path/conflict/" + (store.isFolder( rel ) ? "folder" : "file") + "/",
                                Map.of( ".tag", "path", "reason", conflict( rel ) ) );
        }
        Files.createDirectories( store.file( CloudFolder.parent( rel ) ) );
        store.write( rel, new ByteArrayInputStream( request.body() ) );
        sendJson( request.exchange, 200, metadata( rel ) );
    }

    private void thumbnail( Request request ) throws Exception
    {
        Map<String, Object> arg = jsonObject( request.header( "Dropbox-API-Arg" ) );
        Object resource = arg.get( "resource" );
        if( !(resource instanceof Map) )
        {
            throw new IllegalArgumentException( "resource missing" );
        }
        String rel = lookup( arg( (Map<?, ?>)resource, "path" ), "path" );
        // The "format" and "mode" arguments are ignored and the answer is always JPEG, while
        // Dropbox returns PNG when format is png; the default size w64h64 is the same as
        // Dropbox's.
        String size = String.valueOf( arg.getOrDefault( "size", "w64h64" ) );
        int h = size.indexOf( 'h' );
        if( !size.startsWith( "w" ) || h < 0 )
        {
            throw new IllegalArgumentException( "bad size " + size );
        }
        byte[] jpeg = store.thumbnail( rel, Integer.parseInt( size.substring( 1, h ) ), Integer.parseInt( size.substring( h + 1 ) ) );
        if( jpeg == null )
        {
            throw new ApiError( "unsupported_extension/", tag( "unsupported_extension" ) );
        }
        request.exchange.getResponseHeaders().set( "Dropbox-API-Result", headerJson( metadata( rel ) ) );
        send( request.exchange, 200, "image/jpeg", jpeg );
    }

    private void listPage( Request request, String folder, int offset ) throws IOException
    {
        List<String> children = store.children( folder );
        int end = Math.min( children.size(), offset + pageSize );
        List<Object> entries = new ArrayList<>();
        for( String child : children.subList( Math.min( offset, end ), end ) )
        {
            entries.add( metadata( child ) );
        }
        Map<String, Object> result = new LinkedHashMap<>();
        result.put( "entries", entries );
        result.put( "cursor", store.idOf( folder ) + ":" + end );
        result.put( "has_more", end < children.size() );
        sendJson( request.exchange, 200, result );
    }

    /**
     * @param path "" for the root, "/a/b" or "id:..."
     * @param errorTag the error tag for a missing entry (path, path_lookup, from_lookup)
     * @return the relative path
     */
    private String lookup( String path, String errorTag ) throws ApiError
    {
        String rel;
        if( path.startsWith( "id:" ) )
        {
            rel = store.pathOf( path.substring( 3 ) );
        }
        else
        {
            rel = CloudFolder.fromSlashPath( path );
            if( !store.exists( rel ) )
            {
                rel = null;
            }
        }
        if( rel == null )
        {
            throw new ApiError( errorTag + "/not_found/", tagged( errorTag, tag( "not_found" ) ) );
        }
        return rel;
    }

    private void checkFree( String rel, String errorTag ) throws ApiError
    {
        if( store.exists( rel ) )
        {
            throw new ApiError( errorTag + "/conflict/" + (store.isFolder( rel ) ? "folder" : "file") + "/", tagged( errorTag, conflict( rel ) ) );
        }
    }

    private Map<String, Object> conflict( String rel )
    {
        Map<String, Object> conflict = new LinkedHashMap<>();
        conflict.put( ".tag", "conflict" );
        conflict.put( "conflict", tag( store.isFolder( rel ) ? "folder" : "file" ) );
        return conflict;
    }

    private static Map<String, Object> tag( String tag )
    {
        Map<String, Object> map = new LinkedHashMap<>();
        map.put( ".tag", tag );
        return map;
    }

    private static Map<String, Object> tagged( String tag, Map<String, Object> value )
    {
        Map<String, Object> map = tag( tag );
        map.put( tag, value );
        return map;
    }

    /**
     * @param value the value to write
     * @return its JSON text for a header: header values are ASCII, so other characters are written as JSON escapes
     */
    private static String headerJson( Object value )
    {
        StringBuilder text = new StringBuilder();
        for( char c : new Json().toJson( value ).toCharArray() )
        {
            text.append( c > 0x7e ? String.format( "\\u%04x", (int)c ) : String.valueOf( c ) );
        }
        return text.toString();
    }

    private static String arg( Map<?, ?> json, String name )
    {
        Object value = json.get( name );
        if( !(value instanceof String) )
        {
            throw new IllegalArgumentException( "missing \"" + name + "\"" );
        }
        return (String)value;
    }

    /**
     * The metadata as DropboxMetadata reads it.
     */
    private Map<String, Object> metadata( String rel ) throws IOException
    {
        Map<String, Object> meta = new LinkedHashMap<>();
        boolean folder = store.isFolder( rel );
        meta.put( ".tag", folder ? "folder" : "file" );
        meta.put( "name", CloudFolder.name( rel ) );
        meta.put( "id", "id:" + store.idOf( rel ) );
        meta.put( "path_display", "/" + rel );
        meta.put( "path_lower", ("/" + rel).toLowerCase() );
        // File metadata here has no "rev", which Dropbox always includes for files.
        if( !folder )
        {
            String time = TIME.format( store.modified( rel ).truncatedTo( ChronoUnit.SECONDS ) );
            meta.put( "client_modified", time );
            meta.put( "server_modified", time );
            meta.put( "size", store.size( rel ) );
        }
        return meta;
    }

    private static void error( Request request, int status, String summary, Map<String, Object> error ) throws IOException
    {
        Map<String, Object> body = new LinkedHashMap<>();
        body.put( "error_summary", summary );
        body.put( "error", error );
        sendJson( request.exchange, status, body );
    }
}
