// Stand-in for OneDrive / Office 365 (Microsoft Graph "v1.0/me/drive/..." as the drive's server/office365 classes
// call it): a small HTTP server on loopback that serves exactly the requests of Office365Entry, Office365Folder,
// Office365Content, Office365MetaData and GraphThumbnailProvider on a real folder of this machine. Point the drive at
// it with the setting drive.mount.office365.baseurl = getBaseUrl().
package standin.cloud;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URLConnection;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Endpoints below getBaseUrl() (= address + "/v1.0"), all with "Authorization: Bearer &lt;token&gt;":
 * <ul>
 * <li>GET /me/drive/root, GET /me/drive/items/{id}: the item</li>
 * <li>GET /me/drive/items/{id}/children[?$skiptoken=n]: {value, @odata.nextLink}</li>
 * <li>POST /me/drive/items/{id}/children {name, folder:{}, @microsoft.graph.conflictBehavior}: new folder (201)</li>
 * <li>PUT /me/drive/items/{parent}:/{name}:/content: new or replaced file; PUT /me/drive/items/{id}/content: new
 * content</li>
 * <li>POST /me/drive/items/{parent}:/{name}:/createUploadSession and /me/drive/items/{id}/createUploadSession
 * {item:{@microsoft.graph.conflictBehavior}}: {uploadUrl}</li>
 * <li>GET /me/drive/items/{id}/content: 302 to a one-time download URL</li>
 * <li>GET /me/drive/items/{id}/thumbnails/0/{small|medium|large}/content: JPEG (404 for no image)</li>
 * <li>PATCH /me/drive/items/{id} {name}: rename; DELETE /me/drive/items/{id}: delete (204)</li>
 * </ul>
 * Without token: PUT /upload/{session} with Content-Range "bytes a-b/total" (202 until the last chunk, then the item)
 * and GET /download/{token}. Errors: {"error":{"code":"itemNotFound"|"nameAlreadyExists"|"invalidRequest"|
 * "InvalidAuthenticationToken","message":...}}.
 */
public class OneDriveStandIn extends CloudStandIn
{
    private static final String PREFIX = "/v1.0/me/drive";

    /**
     * The name group cannot hold a slash, so only a direct child can be addressed, unlike Graph,
     * which resolves a deeper relative path between the colons.
     */
    private static final Pattern BY_NAME = Pattern.compile( "^/items/([^/:]+):/([^/:]+):/(content|createUploadSession)$" );

    private static final Pattern BY_ID = Pattern.compile( "^/items/([^/:]+)(/children|/content|/createUploadSession|/thumbnails/0/(small|medium|large)/content)?$" );

    private final Map<String, UploadSession> sessions = new ConcurrentHashMap<>();

    private final Map<String, String> downloads = new ConcurrentHashMap<>();

    /**
     * Starts the server.
     * @param folder the folder with the data
     * @param accessToken the bearer token that requests must carry
     * @throws IOException if the server can not start
     */
    public OneDriveStandIn( Path folder, String accessToken ) throws IOException
    {
        super( folder, accessToken );
    }

    /**
     * @return the Graph base URL of this server: getAddress() + "/v1.0"
     */
    public String getBaseUrl()
    {
        return getAddress() + "/v1.0";
    }

    @Override
    public Map<String, String> driveSettings()
    {
        return Map.of( "drive.mount.office365.baseurl", getBaseUrl() );
    }

    @Override
    protected boolean needsToken( Request request )
    {
        // upload session and download URLs are pre-authenticated
        return !request.rawPath.startsWith( "/upload/" ) && !request.rawPath.startsWith( "/download/" );
    }

    @Override
    protected void unauthorized( Request request ) throws IOException
    {
        error( request, 401, "InvalidAuthenticationToken", "Access token is empty or invalid." );
    }

    /**
     * An upload session: chunks are collected until the announced size is reached.
     */
    private static final class UploadSession
    {
        final String rel;

        final boolean replace;

        final ByteArrayOutputStream data = new ByteArrayOutputStream();

        UploadSession( String rel, boolean replace )
        {
            this.rel = rel;
            this.replace = replace;
        }
    }

    @Override
    protected void handle( Request request ) throws Exception
    {
        String path = request.rawPath;
        try
        {
            if( path.startsWith( "/upload/" ) && "PUT".equals( request.method ) )
            {
                uploadChunk( request, path.substring( "/upload/".length() ) );
                return;
            }
            if( path.startsWith( "/download/" ) && "GET".equals( request.method ) )
            {
                // The token is removed on first use, so each link works once, unlike Graph
                // download URLs, which can be used again for a short time.
                String rel = downloads.remove( path.substring( "/download/".length() ) );
                if( rel == null || !store.exists( rel ) || store.isFolder( rel ) )
                {
                    error( request, 404, "itemNotFound", "The download link is not valid." );
                    return;
                }
                sendStream( request.exchange, "application/octet-stream", Files.newInputStream( store.file( rel ) ) );
                return;
            }
            if( !path.startsWith( PREFIX + "/" ) )
            {
                error( request, 400, "invalidRequest", "Invalid request: " + path );
                return;
            }
            String rest = path.substring( PREFIX.length() );
            if( rest.equals( "/root" ) && "GET".equals( request.method ) )
            {
                sendJson( request.exchange, 200, item( "" ) );
                return;
            }
            Matcher byName = BY_NAME.matcher( rest );
            if( byName.matches() )
            {
                String parent = lookup( decodePath( byName.group( 1 ) ) );
                if( !store.isFolder( parent ) )
                {
                    error( request, 400, "invalidRequest", "The parent is no folder." );
                    return;
                }
                String rel = CloudFolder.child( parent, decodePath( byName.group( 2 ) ) );
                if( "content".equals( byName.group( 3 ) ) && "PUT".equals( request.method ) )
                {
                    boolean existed = store.exists( rel );
                    store.write( rel, new ByteArrayInputStream( request.body() ) );
                    sendJson( request.exchange, existed ? 200 : 201, item( rel ) );
                    return;
                }
                if( "createUploadSession".equals( byName.group( 3 ) ) && "POST".equals( request.method ) )
                {
                    createSession( request, rel );
                    return;
                }
            }
            Matcher byId = BY_ID.matcher( rest );
            if( byId.matches() )
            {
                String rel = lookup( decodePath( byId.group( 1 ) ) );
                String sub = byId.group( 2 ) == null ? "" : byId.group( 2 );
                switch( request.method + " " + (sub.startsWith( "/thumbnails/" ) ? "/thumbnails" : sub) )
                {
                    case "GET ":
                        sendJson( request.exchange, 200, item( rel ) );
                        return;
                    case "PATCH ":
                        rename( request, rel );
                        return;
                    case "DELETE ":
                        if( rel.isEmpty() )
                        {
                            error( request, 403, "accessDenied", "The root can not be deleted." );
                            return;
                        }
                        store.delete( rel );
                        send( request.exchange, 204, null, null );
                        return;
                    case "GET /children":
                        children( request, rel );
                        return;
                    case "POST /children":
                        createFolder( request, rel );
                        return;
                    case "GET /content":
                        if( store.isFolder( rel ) )
                        {
                            error( request, 400, "invalidRequest", "A folder has no content." );
                            return;
                        }
                        String token = UUID.randomUUID().toString();
                        downloads.put( token, rel );
                        request.exchange.getResponseHeaders().set( "Location", getAddress() + "/download/" + token );
                        send( request.exchange, 302, null, null );
                        return;
                    case "PUT /content":
                        if( store.isFolder( rel ) )
                        {
                            error( request, 400, "invalidRequest", "A folder has no content." );
                            return;
                        }
                        store.write( rel, new ByteArrayInputStream( request.body() ) );
                        sendJson( request.exchange, 200, item( rel ) );
                        return;
                    case "POST /createUploadSession":
                        createSession( request, rel );
                        return;
                    case "GET /thumbnails":
                        // These are the edge lengths Graph gives for small, medium and large
                        // thumbnails.
                        int box = "small".equals( byId.group( 3 ) ) ? 96 : "medium".equals( byId.group( 3 ) ) ? 176 : 800;
                        byte[] jpeg = store.thumbnail( rel, box, box );
                        if( jpeg == null )
                        {
                            error( request, 404, "itemNotFound", "No thumbnail for this item." );
                            return;
                        }
                        send( request.exchange, 200, "image/jpeg", jpeg );
                        return;
                    default:
                }
            }
            error( request, 400, "invalidRequest", "Unsupported request: " + request.method + " " + path );
        }
        catch( NoSuchFileException e )
        {
            error( request, 404, "itemNotFound", "Item not found: " + e.getMessage() );
        }
        catch( FileAlreadyExistsException e )
        {
            error( request, 409, "nameAlreadyExists", "An item with this name already exists: " + e.getMessage() );
        }
        catch( IllegalArgumentException e )
        {
            error( request, 400, "invalidRequest", e.getMessage() );
        }
    }

    private String lookup( String id ) throws NoSuchFileException
    {
        String rel = store.pathOf( id );
        if( rel == null )
        {
            throw new NoSuchFileException( id );
        }
        return rel;
    }

    private void children( Request request, String rel ) throws IOException
    {
        if( !store.isFolder( rel ) )
        {
            error( request, 400, "invalidRequest", "The item is no folder." );
            return;
        }
        List<String> children = store.children( rel );
        String skip = request.query.get( "$skiptoken" );
        int offset = skip == null ? 0 : Integer.parseInt( skip );
        // The skip token is the decimal offset of the next child, unlike Graph's opaque tokens.
        // The $select value is only carried into the next link, because items always hold all
        // fields.
        int end = Math.min( children.size(), offset + pageSize );
        List<Object> value = new ArrayList<>();
        for( String child : children.subList( Math.min( offset, end ), end ) )
        {
            value.add( item( child ) );
        }
        Map<String, Object> result = new LinkedHashMap<>();
        result.put( "value", value );
        if( end < children.size() )
        {
            String select = request.query.get( "$select" );
            result.put( "@odata.nextLink", getBaseUrl() + "/me/drive/items/" + store.idOf( rel ) + "/children?"
                + (select != null ? "$select=" + select + "&" : "") + "$skiptoken=" + end );
        }
        sendJson( request.exchange, 200, result );
    }

    private void createFolder( Request request, String parent ) throws IOException
    {
        Map<String, Object> body = request.jsonBody();
        if( !(body.get( "name" ) instanceof String) || !(body.get( "folder" ) instanceof Map) )
        {
            error( request, 400, "invalidRequest", "name and folder expected" );
            return;
        }
        String rel = CloudFolder.child( parent, (String)body.get( "name" ) );
        Object behavior = body.get( "@microsoft.graph.conflictBehavior" );
        if( store.exists( rel ) )
        {
            // The value "rename" is handled like "fail" here, unlike Graph, which picks a free
            // name instead.
            if( !"replace".equals( behavior ) )
            {
                throw new FileAlreadyExistsException( rel );
            }
            store.delete( rel );
        }
        store.createFolder( rel );
        sendJson( request.exchange, 201, item( rel ) );
    }

    private void rename( Request request, String rel ) throws IOException
    {
        // Only the name is applied, unlike Graph, where a parentReference in the body also moves
        // the item.
        Object name = request.jsonBody().get( "name" );
        if( name instanceof String && !name.equals( CloudFolder.name( rel ) ) )
        {
            if( rel.isEmpty() )
            {
                error( request, 403, "accessDenied", "The root can not be renamed." );
                return;
            }
            String target = CloudFolder.child( CloudFolder.parent( rel ), (String)name );
            store.move( rel, target );
            rel = target;
        }
        sendJson( request.exchange, 200, item( rel ) );
    }

    private void createSession( Request request, String rel ) throws IOException
    {
        Object item = request.jsonBody().get( "item" );
        Object behavior = item instanceof Map ? ((Map<?, ?>)item).get( "@microsoft.graph.conflictBehavior" ) : null;
        // As with folders, "rename" is treated like "fail" here rather than choosing a free name.
        boolean replace = "replace".equals( behavior );
        if( !replace && store.exists( rel ) )
        {
            throw new FileAlreadyExistsException( rel );
        }
        String id = UUID.randomUUID().toString();
        sessions.put( id, new UploadSession( rel, replace ) );
        Map<String, Object> result = new LinkedHashMap<>();
        result.put( "uploadUrl", getAddress() + "/upload/" + id );
        // The expiry is only reported: a session stays usable until its last chunk arrives.
        result.put( "expirationDateTime", Instant.now().plus( 1, ChronoUnit.HOURS ).toString() );
        sendJson( request.exchange, 200, result );
    }

    private void uploadChunk( Request request, String sessionId ) throws IOException
    {
        UploadSession session = sessions.get( sessionId );
        if( session == null )
        {
            error( request, 404, "itemNotFound", "Unknown upload session." );
            return;
        }
        String range = request.header( "Content-Range" );
        Matcher m = range == null ? null : Pattern.compile( "^bytes (\\d+)-(\\d+)/(\\d+)$" ).matcher( range.trim() );
        byte[] chunk = request.body();
        synchronized( session )
        {
            // Only order and length are checked, unlike Graph, which also requires each chunk
            // except the last to be a multiple of 320 KiB.
            if( m == null || !m.matches() || Long.parseLong( m.group( 1 ) ) != session.data.size()
                || Long.parseLong( m.group( 2 ) ) - Long.parseLong( m.group( 1 ) ) + 1 != chunk.length )
            {
                error( request, 416, "invalidRange", "Expected the range starting at " + session.data.size() );
                return;
            }
            session.data.write( chunk );
            long total = Long.parseLong( m.group( 3 ) );
            if( session.data.size() < total )
            {
                Map<String, Object> result = new LinkedHashMap<>();
                result.put( "nextExpectedRanges", List.of( session.data.size() + "-" ) );
                sendJson( request.exchange, 202, result );
                return;
            }
            sessions.remove( sessionId );
            boolean existed = store.exists( session.rel );
            if( existed && !session.replace )
            {
                throw new FileAlreadyExistsException( session.rel );
            }
            store.write( session.rel, new ByteArrayInputStream( session.data.toByteArray() ) );
            sendJson( request.exchange, existed ? 200 : 201, item( session.rel ) );
        }
    }

    /**
     * The drive item as Office365ResourceResponse reads it.
     */
    private Map<String, Object> item( String rel ) throws IOException
    {
        boolean folder = store.isFolder( rel );
        Map<String, Object> item = new LinkedHashMap<>();
        item.put( "id", store.idOf( rel ) );
        item.put( "name", rel.isEmpty() ? "root" : CloudFolder.name( rel ) );
        // Folders report 0 here, unlike Graph, where a folder's size is the total size of its
        // contents.
        item.put( "size", folder ? 0L : store.size( rel ) );
        item.put( "createdDateTime", store.created( rel ).toString() );
        item.put( "lastModifiedDateTime", store.modified( rel ).toString() );
        if( rel.isEmpty() )
        {
            item.put( "root", new LinkedHashMap<>() );
        }
        else
        {
            String parent = CloudFolder.parent( rel );
            Map<String, Object> ref = new LinkedHashMap<>();
            ref.put( "id", store.idOf( parent ) );
            ref.put( "path", "/drive/root:" + (parent.isEmpty() ? "" : "/" + parent) );
            item.put( "parentReference", ref );
        }
        if( folder )
        {
            item.put( "folder", Map.of( "childCount", (long)store.children( rel ).size() ) );
        }
        else
        {
            String type = URLConnection.guessContentTypeFromName( CloudFolder.name( rel ) );
            item.put( "file", Map.of( "mimeType", type != null ? type : "application/octet-stream" ) );
        }
        return item;
    }

    private static void error( Request request, int status, String code, String message ) throws IOException
    {
        Map<String, Object> error = new LinkedHashMap<>();
        error.put( "code", code );
        error.put( "message", message );
        sendJson( request.exchange, status, Map.of( "error", error ) );
    }
}
