// Stand-in for Google Drive (REST "drive/v3" as the drive's server/google classes call it): a small HTTP server on
// loopback that serves exactly the requests of GoogleDriveEntry, GoogleFolder, GoogleFileContent, GoogleMetaData and
// GoogleThumbnail on a real folder of this machine. Point the drive at it with the setting
// drive.mount.google.baseurl = getAddress().
package standin.cloud;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Endpoints (all need "Authorization: Bearer &lt;token&gt;"):
 * <ul>
 * <li>GET /drive/v3/files/{id|root}?fields=... : metadata; with alt=media the content; with fields=thumbnailLink
 * the thumbnail link (only for images)</li>
 * <li>GET /drive/v3/files/?q='{id}' in parents and trashed = false&amp;fields=files(...),nextPageToken[&amp;pageToken=]:
 * the children of a folder, in pages</li>
 * <li>POST /upload/drive/v3/files?uploadType=multipart: multipart/related body with JSON {name, parents, mimeType}
 * and the content; creates a folder (mimeType application/vnd.google-apps.folder) or a file</li>
 * <li>PATCH /upload/drive/v3/files/{id}?uploadType=media: replaces the content with the body</li>
 * <li>PATCH /drive/v3/files/{id}: JSON {name} renames</li>
 * <li>DELETE /drive/v3/files/{id}: deletes (folders with content)</li>
 * <li>GET /thumbnails/{id}: JPEG thumbnail (the target of thumbnailLink)</li>
 * </ul>
 * Errors: {"error":{"code":status,"message":text}} with status 400, 401, 404 or 409.
 */
public class GoogleDriveStandIn extends CloudStandIn
{
    /** Mime type that marks folders. */
    public static final String FOLDER_MIME = "application/vnd.google-apps.folder";

    /**
     * Only this exact form of query is understood, and any other q gives 400, unlike Drive, which
     * accepts a general query language with other terms, operators and orderings.
     */
    private static final Pattern PARENT_QUERY = Pattern.compile( "^'([^']*)' in parents and trashed = false$" );

    /**
     * Starts the server.
     * @param folder the folder with the data
     * @param accessToken the bearer token that requests must carry
     * @throws IOException if the server can not start
     */
    public GoogleDriveStandIn( Path folder, String accessToken ) throws IOException
    {
        super( folder, accessToken );
    }

    @Override
    public Map<String, String> driveSettings()
    {
        return Map.of( "drive.mount.google.baseurl", getAddress() );
    }

    @Override
    protected void unauthorized( Request request ) throws IOException
    {
        error( request, 401, "Request had invalid authentication credentials." );
    }

    @Override
    protected void handle( Request request ) throws Exception
    {
        String path = request.rawPath;
        try
        {
            if( path.equals( "/drive/v3/files" ) || path.equals( "/drive/v3/files/" ) )
            {
                if( "GET".equals( request.method ) )
                {
                    list( request );
                    return;
                }
            }
            else if( path.startsWith( "/drive/v3/files/" ) )
            {
                String rel = resolve( decodePath( path.substring( "/drive/v3/files/".length() ) ) );
                switch( request.method )
                {
                    case "GET":
                        if( "media".equals( request.query.get( "alt" ) ) )
                        {
                            if( store.isFolder( rel ) )
                            {
                                error( request, 400, "Only files with binary content can be downloaded." );
                                return;
                            }
                            sendStream( request.exchange, mimeType( rel ), Files.newInputStream( store.file( rel ) ) );
                        }
                        else if( "thumbnailLink".equals( request.query.get( "fields" ) ) )
                        {
                            Map<String, Object> link = new LinkedHashMap<>();
                            if( store.thumbnail( rel, 1, 1 ) != null )
                            {
                                link.put( "thumbnailLink", getAddress() + "/thumbnails/" + store.idOf( rel ) + "?sz=s220" );
                            }
                            sendJson( request.exchange, 200, link );
                        }
                        else
                        {
                            // Every field of the resource is sent whatever the fields parameter
                            // asks for, unlike Drive, which returns only the requested fields.
                            sendJson( request.exchange, 200, resource( rel ) );
                        }
                        return;
                    case "PATCH":
                        // Only the name is applied, unlike Drive, where the same request can also
                        // move a file with addParents and removeParents or change other metadata.
                        String newName = (String)request.jsonBody().get( "name" );
                        if( newName != null )
                        {
                            if( rel.isEmpty() )
                            {
                                error( request, 403, "The root folder can not be renamed." );
                                return;
                            }
                            String target = CloudFolder.child( CloudFolder.parent( rel ), newName );
                            store.move( rel, target );
                            rel = target;
                        }
                        sendJson( request.exchange, 200, resource( rel ) );
                        return;
                    case "DELETE":
                        if( rel.isEmpty() )
                        {
                            error( request, 403, "The root folder can not be deleted." );
                            return;
                        }
                        store.delete( rel );
                        send( request.exchange, 204, null, null );
                        return;
                    default:
                }
            }
            else if( path.equals( "/upload/drive/v3/files" ) && "POST".equals( request.method ) )
            {
                // The uploadType parameter is not checked, and only multipart/related bodies are
                // accepted here, unlike Drive, which also takes media and resumable uploads on
                // this path.
                create( request );
                return;
            }
            else if( path.startsWith( "/upload/drive/v3/files/" ) && "PATCH".equals( request.method ) )
            {
                String rel = resolve( decodePath( path.substring( "/upload/drive/v3/files/".length() ) ) );
                if( store.isFolder( rel ) )
                {
                    error( request, 400, "A folder has no content." );
                    return;
                }
                store.write( rel, new ByteArrayInputStream( request.body() ) );
                sendJson( request.exchange, 200, resource( rel ) );
                return;
            }
            else if( path.startsWith( "/thumbnails/" ) && "GET".equals( request.method ) )
            {
                byte[] jpeg = store.thumbnail( resolve( path.substring( "/thumbnails/".length() ) ), 220, 220 );
                if( jpeg == null )
                {
                    error( request, 404, "No thumbnail." );
                    return;
                }
                send( request.exchange, 200, "image/jpeg", jpeg );
                return;
            }
            error( request, 404, "Not found: " + request.method + " " + path );
        }
        catch( NoSuchFileException e )
        {
            error( request, 404, "File not found: " + e.getMessage() );
        }
        catch( FileAlreadyExistsException e )
        {
            error( request, 409, "An entry with this name already exists: " + e.getMessage() );
        }
        catch( IllegalArgumentException e )
        {
            error( request, 400, e.getMessage() );
        }
    }

    /**
     * @param id an id or the alias "root"
     * @return the relative path
     * @throws NoSuchFileException if the id is unknown
     */
    private String resolve( String id ) throws NoSuchFileException
    {
        if( "root".equals( id ) )
        {
            return "";
        }
        String rel = store.pathOf( id );
        if( rel == null )
        {
            throw new NoSuchFileException( id );
        }
        return rel;
    }

    private void list( Request request ) throws IOException
    {
        String q = request.query.get( "q" );
        Matcher m = PARENT_QUERY.matcher( q == null ? "" : q );
        if( !m.matches() )
        {
            error( request, 400, "Unsupported query: " + q );
            return;
        }
        String folder = resolve( m.group( 1 ) );
        if( !store.isFolder( folder ) )
        {
            error( request, 400, "Not a folder: " + m.group( 1 ) );
            return;
        }
        List<String> children = store.children( folder );
        // The page token is just the decimal offset of the next child, unlike Drive's opaque
        // tokens. A value that is not a number fails in parseInt and reaches the
        // IllegalArgumentException handler as a 400.
        int offset = request.query.containsKey( "pageToken" ) ? Integer.parseInt( request.query.get( "pageToken" ) ) : 0;
        int end = Math.min( children.size(), offset + pageSize );
        List<Object> files = new ArrayList<>();
        for( String child : children.subList( Math.min( offset, end ), end ) )
        {
            files.add( resource( child ) );
        }
        Map<String, Object> result = new LinkedHashMap<>();
        result.put( "files", files );
        if( end < children.size() )
        {
            result.put( "nextPageToken", String.valueOf( end ) );
        }
        sendJson( request.exchange, 200, result );
    }

    private void create( Request request ) throws IOException
    {
        String contentType = request.header( "Content-Type" );
        int b = contentType == null ? -1 : contentType.toLowerCase().indexOf( "boundary=" );
        if( contentType == null || !contentType.toLowerCase().startsWith( "multipart/related" ) || b < 0 )
        {
            error( request, 400, "multipart/related body expected" );
            return;
        }
        List<byte[]> parts = multipartBodies( request.body(), contentType.substring( b + "boundary=".length() ).trim() );
        if( parts.isEmpty() )
        {
            error( request, 400, "metadata part missing" );
            return;
        }
        Map<String, Object> meta = jsonObject( new String( parts.get( 0 ), StandardCharsets.UTF_8 ) );
        String name = (String)meta.get( "name" );
        List<?> parents = meta.get( "parents" ) instanceof List ? (List<?>)meta.get( "parents" ) : List.of( "root" );
        String parent = resolve( String.valueOf( parents.isEmpty() ? "root" : parents.get( 0 ) ) );
        String rel = CloudFolder.child( parent, name );
        // A second entry with the same name in one folder gives 409 here, unlike Drive, which
        // allows several files with the same name in one folder.
        if( store.exists( rel ) )
        {
            throw new FileAlreadyExistsException( rel );
        }
        if( FOLDER_MIME.equals( meta.get( "mimeType" ) ) )
        {
            store.createFolder( rel );
        }
        else
        {
            store.write( rel, new ByteArrayInputStream( parts.size() > 1 ? parts.get( 1 ) : new byte[0] ) );
        }
        sendJson( request.exchange, 200, resource( rel ) );
    }

    /**
     * Splits a multipart body into the contents of its parts (headers removed).
     */
    private static List<byte[]> multipartBodies( byte[] body, String boundary )
    {
        if( boundary.startsWith( "\"" ) && boundary.endsWith( "\"" ) && boundary.length() > 1 )
        {
            boundary = boundary.substring( 1, boundary.length() - 1 );
        }
        byte[] delimiter = ("--" + boundary).getBytes( StandardCharsets.ISO_8859_1 );
        List<byte[]> parts = new ArrayList<>();
        int start = indexOf( body, delimiter, 0 );
        while( start >= 0 )
        {
            int afterDelimiter = start + delimiter.length;
            if( afterDelimiter + 1 < body.length && body[afterDelimiter] == '-' && body[afterDelimiter + 1] == '-' )
            {
                break; // closing delimiter
            }
            int next = indexOf( body, delimiter, afterDelimiter );
            if( next < 0 )
            {
                break;
            }
            int headersEnd = indexOf( body, "\r\n\r\n".getBytes( StandardCharsets.ISO_8859_1 ), afterDelimiter );
            int contentStart;
            if( headersEnd >= 0 && headersEnd < next )
            {
                contentStart = headersEnd + 4;
            }
            else
            {
                contentStart = afterDelimiter + 2; // part without headers
            }
            int contentEnd = next - 2; // CRLF before the next delimiter
            parts.add( java.util.Arrays.copyOfRange( body, contentStart, Math.max( contentStart, contentEnd ) ) );
            start = next;
        }
        return parts;
    }

    private static int indexOf( byte[] data, byte[] pattern, int from )
    {
        outer: for( int i = from; i <= data.length - pattern.length; i++ )
        {
            for( int j = 0; j < pattern.length; j++ )
            {
                if( data[i + j] != pattern[j] )
                {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    private String mimeType( String rel )
    {
        if( store.isFolder( rel ) )
        {
            return FOLDER_MIME;
        }
        // The type is guessed from the file name, so a mimeType sent in the metadata of a new file
        // is dropped, unlike Drive, which stores the mimeType it is given.
        String type = URLConnection.guessContentTypeFromName( CloudFolder.name( rel ) );
        return type != null ? type : "application/octet-stream";
    }

    /**
     * The file resource as GoogleResourceResponse reads it.
     */
    private Map<String, Object> resource( String rel ) throws IOException
    {
        boolean folder = store.isFolder( rel );
        boolean writable = Files.isWritable( store.file( rel ) );
        Map<String, Object> res = new LinkedHashMap<>();
        res.put( "id", store.idOf( rel ) );
        res.put( "name", rel.isEmpty() ? "My Drive" : CloudFolder.name( rel ) );
        res.put( "mimeType", mimeType( rel ) );
        res.put( "modifiedTime", store.modified( rel ).toString() );
        if( !folder )
        {
            res.put( "size", store.size( rel ) );
        }
        if( !rel.isEmpty() )
        {
            res.put( "parents", List.of( store.idOf( CloudFolder.parent( rel ) ) ) );
        }
        Map<String, Object> caps = new LinkedHashMap<>();
        caps.put( "canDownload", Files.isReadable( store.file( rel ) ) );
        caps.put( "canDelete", writable && !rel.isEmpty() );
        caps.put( "canRename", writable && !rel.isEmpty() );
        caps.put( "canModifyContent", writable );
        caps.put( "canListChildren", folder );
        caps.put( "canAddChildren", folder && writable );
        caps.put( "canRemoveChildren", folder && writable );
        res.put( "capabilities", caps );
        return res;
    }

    /**
     * The body carries only code and message, unlike Drive's error object, which also lists the
     * individual errors.
     */
    private static void error( Request request, int status, String message ) throws IOException
    {
        Map<String, Object> error = new LinkedHashMap<>();
        error.put( "code", status );
        error.put( "message", message );
        sendJson( request.exchange, status, Map.of( "error", error ) );
    }

}
