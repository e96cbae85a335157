/*
 * Exercises the drive's HTTP API end to end against the running server. send builds each request
 * through TestHost with an explicit method, Content-Type and body, and keeps the answer as bytes.
 * put, part and upload build the raw-body PUT and the multipart POST on top of send, while get,
 * json and childNames read answers back as text, maps and sorted name lists. Each test first
 * creates its entries with PUT and then checks them through the meta and content paths. The tests
 * share only the path constants and the server, and each works in a folder name of its own so that
 * they do not see each other's entries.
 */
package com.inet.drive.webapi;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.junit.jupiter.api.Test;

import com.inet.drive.TestHost;
import com.inet.lib.json.Json;

/**
 * The drive's web API (/api/drive, registered by DrivePlugin as DriveWebApiExtension) over HTTP against the running program.
 * Each test works in its own folder below alice's home, which the API addresses as /Drive/Home/.
 */
public class DriveWebApiTest
{
    /**
     * Prefix for reading and writing bytes. A path that ends in "/" names a folder, so PUT
     * "apiput/" creates a folder while "apiput/a.txt" creates a file, as putCreatesFolderAndFile
     * checks.
     */
    private static final String CONTENT = "/api/drive/content/Drive/Home/";

    /**
     * Prefix for the JSON description of an entry (name, path, type, id, children, contentHref).
     * unsupportedMethodsAnswer405 shows that it accepts only GET.
     */
    private static final String META    = "/api/drive/meta/Drive/Home/";

    /**
     * Separator for part and upload; it must not occur in any part's text, or the server would
     * split the body at that point.
     */
    private static final String BOUNDARY = "PartBoundary";

    /**
     * Calls HttpClient directly rather than TestHost.http, so that the Content-Type can be set and
     * the body kept as bytes, which the ZIP download needs. A body is always published, even for
     * GET, where it is the empty string.
     */
    static HttpResponse<byte[]> send( String user, String method, String path, String contentType, String body ) throws Exception
    {
        HttpRequest.Builder request = TestHost.request( user, path ).header( "Content-Type", contentType )
                        .method( method, HttpRequest.BodyPublishers.ofString( body ) );
        // A new client is made for each call, and the status is not checked here; callers assert
        // it themselves.
        return HttpClient.newHttpClient().send( request.build(), HttpResponse.BodyHandlers.ofByteArray() );
    }

    static String text( HttpResponse<byte[]> response )
    {
        // Decodes as UTF-8; used both for file content and for error bodies that go into assertion
        // messages.
        return new String( response.body(), StandardCharsets.UTF_8 );
    }

    /** PUT with a raw body, as the handler expects it (application/octet-stream). */
    static int put( String path, String body ) throws Exception
    {
        // Always sent as "alice" and below CONTENT, so path is relative to her home, e.g.
        // "apiput/a.txt" becomes /api/drive/content/Drive/Home/apiput/a.txt.
        return send( "alice", "PUT", CONTENT + path, "application/octet-stream", body ).statusCode();
    }

    /**
     * Fails the test with the path as its message unless the status is 200, so callers can use the
     * body without further checks.
     */
    static String get( String user, String path ) throws Exception
    {
        HttpResponse<String> response = TestHost.http( user, "GET", path, null );
        assertEquals( 200, response.statusCode(), path );
        return response.body();
    }

    @SuppressWarnings( "unchecked" )
    static Map<String, Object> json( String body )
    {
        // Nested JSON objects come back as Maps and arrays as Lists, which is what the casts in
        // childNames and the tests rely on.
        return new Json().fromJson( body, Map.class );
    }

    @SuppressWarnings( "unchecked" )
    static List<String> childNames( Map<String, Object> meta )
    {
        List<String> names = new ArrayList<>();
        // Expects the meta of a folder: without a "children" key the loop gets null and throws.
        for( Object child : (List<Object>)meta.get( "children" ) )
        {
            names.add( (String)((Map<String, Object>)child).get( "name" ) );
        }
        // Natural order, so assertions do not depend on the server's listing order; e.g. ["sub",
        // "b.txt"] becomes ["b.txt", "sub"].
        names.sort( null );
        return names;
    }

    static String part( String name, String fileName, String text )
    {
        // One form-data part with CRLF line ends; the blank line separates the headers from the
        // text, and the trailing CRLF ends the part before the next delimiter.
        return "--" + BOUNDARY + "\r\nContent-Disposition: form-data; name=\"" + name + "\"; filename=\"" + fileName
                        + "\"\r\nContent-Type: text/plain\r\n\r\n" + text + "\r\n";
    }

    static HttpResponse<byte[]> upload( String folder, String... parts ) throws Exception
    {
        // Joins the parts and appends the closing delimiter "--PartBoundary--", without which the
        // multipart body would be incomplete.
        return send( "alice", "POST", CONTENT + folder, "multipart/form-data; boundary=" + BOUNDARY, String.join( "", parts ) + "--" + BOUNDARY + "--\r\n" );
    }

    @Test
    public void listRoots() throws Exception
    {
        // Both the API root and the root's own path answer with the same one-entry map of root
        // names.
        assertEquals( Map.of( "Drive", "Drive" ), json( get( "alice", "/api/drive" ) ) );
        assertEquals( Map.of( "Drive", "Drive" ), json( get( "alice", "/api/drive/Drive" ) ) );
    }

    @Test
    public void putCreatesFolderAndFile() throws Exception
    {
        // An empty body on a path with a trailing slash creates a folder and answers 200.
        assertEquals( 200, put( "apiput/", "" ) );
        assertEquals( "FOLDER", json( get( "alice", META + "apiput/" ) ).get( "type" ) );
        assertEquals( 200, put( "apiput/a.txt", "hello" ) );
        assertEquals( "hello", get( "alice", CONTENT + "apiput/a.txt" ) );
        // A second PUT on an existing file replaces its content rather than ending in a conflict.
        assertEquals( 200, put( "apiput/a.txt", "replaced" ) );
        assertEquals( "replaced", get( "alice", CONTENT + "apiput/a.txt" ) );
    }

    @Test
    public void metaGivesEntryAndChildren() throws Exception
    {
        put( "apimeta/b.txt", "b" );
        put( "apimeta/sub/", "" );
        Map<String, Object> meta = json( get( "alice", META + "apimeta/" ) );
        assertEquals( "apimeta", meta.get( "name" ) );
        // The path in answers starts at /Home/, without the /Drive part that the request URL
        // carries.
        assertEquals( "/Home/apimeta/", meta.get( "path" ) );
        assertEquals( List.of( "b.txt", "sub" ), childNames( meta ) );

        // by id, by id plus a relative path, and the content link of the answer
        String id = (String)meta.get( "id" );
        // The id alone addresses the entry, and the id followed by a relative path addresses an
        // entry below it.
        assertEquals( "/Home/apimeta/", json( get( "alice", "/api/drive/meta/" + id ) ).get( "path" ) );
        Map<String, Object> file = json( get( "alice", "/api/drive/meta/" + id + "/b.txt" ) );
        assertEquals( "/Home/apimeta/b.txt", file.get( "path" ) );
        String href = (String)file.get( "contentHref" );
        // Everything before "/api/" is cut off, so the link can be passed to get like the other
        // paths.
        assertEquals( "b", get( "alice", href.substring( href.indexOf( "/api/" ) ) ) );
    }

    @Test
    public void postUploadsTwoFiles() throws Exception
    {
        // Two parts in one POST; the stored names come from each part's filename, not from its
        // field name f1 or f2.
        HttpResponse<byte[]> response = upload( "apipost/", part( "f1", "one.txt", "ONE" ), part( "f2", "two.txt", "TWO" ) );
        assertEquals( 200, response.statusCode(), text( response ) );
        assertEquals( List.of( "one.txt", "two.txt" ), childNames( json( get( "alice", META + "apipost/" ) ) ) );
        assertEquals( "TWO", get( "alice", CONTENT + "apipost/two.txt" ) );
    }

    @Test
    public void postReportsPartConflictAndWritesTheOtherParts() throws Exception
    {
        put( "apipostconflict/taken/", "" );
        // A part whose name clashes with an existing folder does not fail the request: the status
        // stays 200, the body names "alreadyExistsFolder", the other part is written and the
        // folder is kept.
        HttpResponse<byte[]> response = upload( "apipostconflict/", part( "f1", "taken", "X" ), part( "f2", "ok.txt", "OK" ) );
        assertEquals( 200, response.statusCode() );
        assertTrue( text( response ).contains( "alreadyExistsFolder" ), text( response ) );
        assertEquals( "OK", get( "alice", CONTENT + "apipostconflict/ok.txt" ) );
        assertEquals( "FOLDER", json( get( "alice", META + "apipostconflict/taken" ) ).get( "type" ) );
    }

    @Test
    public void downloadFileAndFolderAsZip() throws Exception
    {
        put( "apizip/a.txt", "alpha" );
        put( "apizip/sub/b.txt", "beta" );
        // Uses send instead of get, so the raw bytes and the headers remain available.
        HttpResponse<byte[]> file = send( "alice", "GET", CONTENT + "apizip/a.txt", "application/octet-stream", "" );
        assertEquals( "alpha", text( file ) );
        assertTrue( file.headers().firstValue( "Content-Disposition" ).orElse( "" ).contains( "a.txt" ) );

        // A folder path without a trailing slash answers a ZIP whose attachment name is the folder
        // name plus ".zip".
        HttpResponse<byte[]> zip = send( "alice", "GET", CONTENT + "apizip", "application/octet-stream", "" );
        assertEquals( 200, zip.statusCode() );
        assertTrue( zip.headers().firstValue( "Content-Disposition" ).orElse( "" ).contains( "apizip.zip" ) );
        List<String> names = new ArrayList<>();
        try( ZipInputStream in = new ZipInputStream( new ByteArrayInputStream( zip.body() ) ) )
        {
            for( ZipEntry entry; (entry = in.getNextEntry()) != null; )
            {
                // Directory entries are recorded by name alone and file entries as name=content,
                // so a single list compares both structure and data.
                names.add( entry.getName() + (entry.isDirectory() ? "" : "=" + new String( in.readAllBytes(), StandardCharsets.UTF_8 )) );
            }
        }
        names.sort( null );
        // Entry names start with the folder itself, and subfolders appear as entries of their own
        // with a trailing slash.
        assertEquals( List.of( "apizip/", "apizip/a.txt=alpha", "apizip/sub/", "apizip/sub/b.txt=beta" ), names );
    }

    @Test
    public void deleteRemovesEntry() throws Exception
    {
        put( "apidelete/gone.txt", "x" );
        assertEquals( 200, TestHost.http( "alice", "DELETE", CONTENT + "apidelete/gone.txt", null ).statusCode() );
        assertEquals( 404, TestHost.http( "alice", "GET", META + "apidelete/gone.txt", null ).statusCode() );
        // Only the file is gone; its folder remains, now empty.
        assertEquals( List.of(), childNames( json( get( "alice", META + "apidelete/" ) ) ) );
    }

    @Test
    public void unknownPathsAnswer404() throws Exception
    {
        assertEquals( 404, TestHost.http( "alice", "GET", "/api/drive/NoSuchRoot", null ).statusCode() );
        // Under the roots list, a path more than one segment deep is not resolved and answers 404.
        assertEquals( 404, TestHost.http( "alice", "GET", "/api/drive/Drive/too/deep", null ).statusCode() );
        assertEquals( 404, TestHost.http( "alice", "GET", META + "apinothing/x.txt", null ).statusCode() );
        HttpResponse<String> content = TestHost.http( "alice", "GET", CONTENT + "apinothing/x.txt", null );
        assertEquals( 404, content.statusCode() );
        // A missing content path names the error key "sourceNotFound" in its body.
        assertTrue( content.body().contains( "sourceNotFound" ), content.body() );
        assertEquals( 404, TestHost.http( "alice", "DELETE", CONTENT + "apinothing/x.txt", null ).statusCode() );
    }

    @Test
    public void unsupportedMethodsAnswer405() throws Exception
    {
        HttpResponse<String> content = TestHost.http( "alice", "PATCH", CONTENT + "apiany.txt", "x" );
        assertEquals( 405, content.statusCode() );
        // The Allow header lists exactly these methods in this order for content; for meta it
        // lists only GET.
        assertEquals( "GET, POST, PUT, DELETE", content.headers().firstValue( "Allow" ).orElse( null ) );
        HttpResponse<String> meta = TestHost.http( "alice", "PUT", META + "apiany.txt", "x" );
        assertEquals( 405, meta.statusCode() );
        assertEquals( "GET", meta.headers().firstValue( "Allow" ).orElse( null ) );
        // The API root refuses DELETE with 405.
        assertEquals( 405, TestHost.http( "alice", "DELETE", "/api/drive", null ).statusCode() );
    }

    @Test
    public void withoutDrivePermission403() throws Exception
    {
        // "carol" is refused with 403 on listing, meta and writing alike.
        assertEquals( 403, TestHost.http( "carol", "GET", "/api/drive", null ).statusCode() );
        assertEquals( 403, TestHost.http( "carol", "GET", "/api/drive/meta/Drive/", null ).statusCode() );
        assertEquals( 403, send( "carol", "PUT", "/api/drive/content/Drive/Home/carol.txt", "application/octet-stream", "x" ).statusCode() );
    }

    @Test
    public void otherUsersEntriesStayHidden() throws Exception
    {
        put( "apiprivate/secret.txt", "secret" );
        String id = (String)json( get( "alice", META + "apiprivate/secret.txt" ) ).get( "id" );
        // Another user's id answers 404 rather than 403 for every method, so the existence of the
        // entry is not revealed; the last line shows the content is unchanged.
        assertEquals( 404, TestHost.http( "bob", "GET", "/api/drive/meta/" + id, null ).statusCode() );
        assertEquals( 404, TestHost.http( "bob", "GET", "/api/drive/content/" + id, null ).statusCode() );
        assertEquals( 404, TestHost.http( "bob", "DELETE", "/api/drive/content/" + id, null ).statusCode() );
        assertEquals( 404, send( "bob", "PUT", "/api/drive/content/" + id, "application/octet-stream", "x" ).statusCode() );
        assertEquals( "secret", get( "alice", CONTENT + "apiprivate/secret.txt" ) );
    }

    @Test
    public void uploadRulesRefuseWrongBodiesAndTargets() throws Exception
    {
        put( "apirules/file.txt", "f" );
        // PUT takes a raw body, POST only multipart
        assertEquals( 415, send( "alice", "PUT", CONTENT + "apirules/form.txt", "application/x-www-form-urlencoded", "a=1" ).statusCode() );
        assertEquals( 415, send( "alice", "POST", CONTENT + "apirules/", "text/plain", "x" ).statusCode() );
        // a folder takes no content, a file no children, the root no new files and no deletion
        assertEquals( 409, put( "apirules/newfolder/", "content" ) );
        assertEquals( 409, put( "apirules/file.txt/child.txt", "x" ) );
        assertEquals( 409, upload( "apirules/file.txt", part( "f", "x.txt", "x" ) ).statusCode() );
        // The top-level root refuses new files with 403, whereas the other refusals here answer
        // 409.
        assertEquals( 403, send( "alice", "PUT", "/api/drive/content/Drive/top.txt", "application/octet-stream", "x" ).statusCode() );
        assertEquals( 409, TestHost.http( "alice", "DELETE", "/api/drive/content/Drive/", null ).statusCode() );
        // None of the refused requests created anything in the folder.
        assertEquals( List.of( "file.txt" ), childNames( json( get( "alice", META + "apirules/" ) ) ) );
    }

    @Test
    public void checkOnlyRunsTheChecksAndChangesNothing() throws Exception
    {
        put( "apidry/keep.txt", "keep" );
        // The query parameter follows the path, so put sends it unchanged; the answer is the
        // status that the checks alone give.
        assertEquals( 200, put( "apidry/new.txt?checkonly=true", "x" ) );
        assertEquals( 200, put( "apidry/newfolder/?checkonly=true", "" ) );
        assertEquals( 200, TestHost.http( "alice", "DELETE", CONTENT + "apidry/keep.txt?checkonly=true", null ).statusCode() );
        // Checks still refuse with the same status a real request would get.
        assertEquals( 403, send( "alice", "PUT", "/api/drive/content/Drive/top.txt?checkonly=true", "application/octet-stream", "x" ).statusCode() );
        assertEquals( List.of( "keep.txt" ), childNames( json( get( "alice", META + "apidry/" ) ) ) );
        assertEquals( "keep", get( "alice", CONTENT + "apidry/keep.txt" ) );
    }
}
