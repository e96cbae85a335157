/*
 * Works against the started test host, with its drive, HTTP port and user accounts, and checks the
 * report part end to end. Helpers build content in memory (PNG images, zips and .rpt zips), create
 * folders and files in a user's home as that user, and poll for what the drive produces in the
 * background: metadata, search hits and thumbnails. The tests then check metadata and search for
 * .rpt and .html.zip files, which files get a context menu entry, the execute right both by direct
 * checks and over HTTP, renderer lookup and the format list, and a JSON-RPC handler registered at
 * run time. Drive content persists between tests, and each test creates its own folder.
 */
package com.inet.report.test;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.Reader;
import java.io.Writer;
import java.net.URI;
import java.net.URL;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;

import com.inet.drive.TestHost;
import com.inet.drive.api.DataEntry;
import com.inet.drive.api.Drive;
import com.inet.drive.api.DriveEntry;
import com.inet.drive.api.feature.Folder;
import com.inet.drive.api.feature.MetaData;
import com.inet.drive.api.feature.MetaKey;
import com.inet.drive.api.feature.Permission;
import com.inet.drive.api.feature.Permissions;
import com.inet.drive.api.feature.Thumbnail;
import com.inet.drive.server.search.DriveSearchIndex;
import com.inet.drive.webgui.pluginapi.ContextMenuExtension;
import com.inet.file.CombinedFileDescription;
import com.inet.http.PluginServlet;
import com.inet.lib.json.Json;
import com.inet.permissions.AccessDeniedException;
import com.inet.plugin.ServerPluginManager;
import com.inet.report.jsonrpc.JsonRpcPacketHandler;
import com.inet.report.jsonrpc.JsonRpcServlet;
import com.inet.report.permissions.PermissionChecker;
import com.inet.report.plugins.drive.DriveReportPermissionChecker;
import com.inet.report.plugins.drive.HtmlZipContextMenuExtension;
import com.inet.report.plugins.drive.ReportContextMenuExtension;
import com.inet.report.renderer.api.RendererFactoryManager;
import com.inet.report.renderer.api.implementation.HtmlRendererFactory;
import com.inet.report.renderer.api.implementation.PdfRendererFactory;
import com.inet.search.SearchResultEntry;
import com.inet.search.command.TextSearchCommandBuilder;
import com.inet.usersandgroups.api.user.UserAccountScope;

import jakarta.servlet.http.HttpServletRequest;

/**
 * The report part as the start loads it (ReportingServerPlugin with its drive extension): report files in the drive,
 * context menus, execute permission, the format registry, page commands of the viewer servlet and JSON-RPC.
 */
public class ReportPartTest
{
    /**
     * Encodes a blank image of the given size as PNG bytes.
     */
    private static byte[] png( int width, int height ) throws Exception
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write( new BufferedImage( width, height, BufferedImage.TYPE_INT_RGB ), "png", out );
        return out.toByteArray();
    }

    /**
     * Entries are written in the iteration order of the map; Map.of gives no fixed order, which
     * zip readers do not need.
     */
    private static byte[] zip( Map<String, byte[]> entries ) throws Exception
    {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Closing the ZipOutputStream writes the central directory, so the bytes are taken only
        // after the try block.
        try( ZipOutputStream zip = new ZipOutputStream( bytes ) )
        {
            for( Map.Entry<String, byte[]> entry : entries.entrySet() )
            {
                zip.putNextEntry( new ZipEntry( entry.getKey() ) );
                // putNextEntry closes the previous entry, so no closeEntry call is needed.
                zip.write( entry.getValue() );
            }
        }
        return bytes.toByteArray();
    }

    private static byte[] utf8( String text )
    {
        return text.getBytes( StandardCharsets.UTF_8 );
    }

    /** An .rpt as the engine stand-in reads it: summary properties, label texts and the thumbnail. */
    private static byte[] rpt( String title, String label ) throws Exception
    {
        // The comments value joins the label and "comment", so the label "wombatlabel" gives the
        // word "wombatlabelcomment" that a test searches for; the thumbnail is a 200 by 100 PNG
        // and the enabled formats are pdf and html.
        return zip( Map.of( "report.properties", utf8( "title=" + title + "\nauthor=Ann Author\nkeywords=alpha beta\ncreated=1000\nlastSaved=2000\n"
                        + "comments=figures of " + label + "comment\nformats=pdf,html\n" ), "labels.txt", utf8( label + "\n" ), "Thumbnails/thumbnail.png", png( 200, 100 ) ) );
    }

    /**
     * Creates the folder under the user's own home while acting as that user; the scope is closed
     * before the entry is returned.
     */
    private static DriveEntry folder( String user, String name ) throws Exception
    {
        try( UserAccountScope scope = TestHost.as( user ) )
        {
            return TestHost.home().getFeature( Folder.class ).createChild( name );
        }
    }

    private static DriveEntry file( String user, DriveEntry folder, String name, byte[] content ) throws Exception
    {
        try( UserAccountScope scope = TestHost.as( user ) )
        {
            // The folder is resolved again by id inside this user's scope, so the child is created
            // with that user's rights.
            return Drive.getInstance().resolve( folder.getID() ).getFeature( Folder.class ).createChild( new DataEntry( name, new ByteArrayInputStream( content ) ) );
        }
    }

    /** Reads metadata; the drive applies the metadata of a file type handler in the background. */
    private static <T> T meta( String user, DriveEntry entry, MetaKey<T> key ) throws Exception
    {
        // Tries at most 150 times and sleeps 100 ms only after a null read, so it waits about 15
        // seconds at most and returns null if the value never appears; every attempt opens a new
        // scope and resolves the entry again.
        T value = null;
        for( int i = 0; i < 150 && value == null; i++ )
        {
            try( UserAccountScope scope = TestHost.as( user ) )
            {
                value = Drive.getInstance().resolve( entry.getID() ).getMetaData( key );
            }
            if( value == null )
            {
                Thread.sleep( 100 );
            }
        }
        return value;
    }

    /** Gives the user the drive permission "execute" (of the report part) on an entry. */
    private static void grantExecute( String user, DriveEntry entry ) throws Exception
    {
        try( UserAccountScope scope = TestHost.as( user ) )
        {
            // Adds a permission with the report part's execute type name and the value TRUE for
            // the user on that single entry.
            Drive.getInstance().resolve( entry.getID() ).getFeature( Permissions.class )
                 .addPermissions( TestHost.user( user ), false, new Permission( DriveReportPermissionChecker.EXECUTE.getPermissionTypeName(), Boolean.TRUE ) );
        }
    }

    private static List<String> search( String user, String term ) throws Exception
    {
        try( UserAccountScope scope = TestHost.as( user ) )
        {
            List<String> ids = List.of();
            // Unlike meta, this sleeps before each query, including the first, and repeats until a
            // hit shows up or 150 rounds pass; it returns an empty list if nothing is found.
            for( int i = 0; i < 150 && ids.isEmpty(); i++ )
            {
                Thread.sleep( 100 ); // the index hears of new entries asynchronously
                // Returns the ids of all hits, so the tests' single-id lists require a search term
                // that matches exactly one entry.
                ids = Drive.getInstance().search( new TextSearchCommandBuilder( DriveSearchIndex.getInstance().getSearchEngine(), term ).build() )
                                .getEntries().stream().map( SearchResultEntry::getId ).toList();
            }
            return ids;
        }
    }

    private static BufferedImage thumbnail( String user, DriveEntry entry ) throws Exception
    {
        // Up to 100 rounds of 200 ms, about 20 seconds; a null stream or the WILL_RENDER_ASYNC
        // marker means the thumbnail is not ready yet, and null is returned when time runs out.
        for( int i = 0; i < 100; i++ )
        {
            try( UserAccountScope scope = TestHost.as( user ) )
            {
                InputStream in = Drive.getInstance().resolve( entry.getID() ).getFeature( Thumbnail.class ).getThumbnail( Thumbnail.Size.px96 );
                if( in != null && in != Thumbnail.WILL_RENDER_ASYNC )
                {
                    return ImageIO.read( in );
                }
            }
            Thread.sleep( 200 );
        }
        return null;
    }

    private static <T extends ContextMenuExtension> T menu( Class<T> type )
    {
        // Takes the first registered extension of the type; orElseThrow fails with
        // NoSuchElementException when none is registered.
        return ServerPluginManager.getInstance().get( ContextMenuExtension.class ).stream().filter( type::isInstance ).map( type::cast ).findFirst().orElseThrow();
    }

    private static HttpResponse<byte[]> get( String user, String path ) throws Exception
    {
        // Sends the user name as both the name and the password of a Basic header.
        HttpRequest request = HttpRequest.newBuilder( URI.create( "http://127.0.0.1:" + TestHost.port() + path ) )
                        .header( "Authorization", "Basic " + Base64.getEncoder().encodeToString( utf8( user + ':' + user ) ) ).build();
        return HttpClient.newHttpClient().send( request, HttpResponse.BodyHandlers.ofByteArray() );
    }

    @Test
    public void rptInTheDriveGetsMetadataThumbnailAndIsFound() throws Exception
    {
        // Creating the file starts the background handling, so each read below goes through the
        // polling meta helper.
        DriveEntry report = file( "alice", folder( "alice", "rpt-meta" ), "sales.rpt", rpt( "Sales Overview", "wombatlabel" ) );
        assertEquals( "Ann Author", meta( "alice", report, MetaData.AUTHOR ) );
        assertEquals( "alpha beta", String.valueOf( meta( "alice", report, MetaData.KEYWORDS ) ) );
        // The title is only checked to contain the value, not to equal it.
        assertTrue( String.valueOf( meta( "alice", report, MetaData.TITLE ) ).contains( "Sales Overview" ) );
        // The created value 1000 from report.properties comes back as a Long.
        assertEquals( Long.valueOf( 1000 ), meta( "alice", report, MetaData.CREATE ) );
        // The label from labels.txt must be searchable and must match only this report.
        assertEquals( List.of( report.getID() ), search( "alice", "wombatlabel" ) );
        assertEquals( List.of( report.getID() ), search( "alice", "wombatlabelcomment" ) );
        BufferedImage thumbnail = thumbnail( "alice", report );
        assertNotNull( thumbnail );
        // The 200 by 100 source image must come back scaled to 96 pixels wide.
        assertEquals( 96, thumbnail.getWidth() );
    }

    @Test
    public void zippedHtmlGetsMetadataThumbnailAndMenu() throws Exception
    {
        DriveEntry folder = folder( "alice", "html-zip" );
        // The report folder Sales holds 0.json with the metadata and a 120 by 60 thumbnail.
        byte[] valid = zip( Map.of( "Sales/0.json", utf8( "{\"report\":\"Sales.rpt\",\"title\":\"Html Sales\",\"author\":\"Hal\",\"created\":\"3000\",\"comments\":\"platypusnote\"}" ),
                                    "Sales/thumbnail.png", png( 120, 60 ) ) );
        DriveEntry html = file( "alice", folder, "Sales.html.zip", valid );
        assertEquals( "Hal", meta( "alice", html, MetaData.AUTHOR ) );
        // The created value is a JSON string, "3000", and must still come back as the Long 3000.
        assertEquals( Long.valueOf( 3000 ), meta( "alice", html, MetaData.CREATE ) );
        assertEquals( List.of( html.getID() ), search( "alice", "platypusnote" ) );
        assertNotNull( thumbnail( "alice", html ) );

        // the menu shows only for a zip whose report folder holds 0.json
        DriveEntry invalid = file( "alice", folder, "Other.html.zip", zip( Map.of( "Else/0.json", utf8( "{\"report\":\"Other.rpt\"}" ) ) ) );
        // Other.html.zip holds 0.json only under Else/, and the menu below must ignore it.
        HtmlZipContextMenuExtension menu = menu( HtmlZipContextMenuExtension.class );
        try( UserAccountScope scope = TestHost.as( "alice" ) )
        {
            assertEquals( ContextMenuExtension.AddType.defaultAction, menu.addForEntry( Drive.getInstance().resolve( html.getID() ) ) );
            assertEquals( ContextMenuExtension.AddType.none, menu.addForEntry( Drive.getInstance().resolve( invalid.getID() ) ) );
        }
    }

    @Test
    public void renderMenuShowsForReportsOnly() throws Exception
    {
        DriveEntry folder = folder( "alice", "rpt-menu" );
        // The upper-case .RPT extension must still count as a report, as the defaultAction below
        // shows.
        DriveEntry report = file( "alice", folder, "menu.RPT", rpt( "Menu", "label" ) );
        DriveEntry text = file( "alice", folder, "notes.txt", utf8( "notes" ) );
        ReportContextMenuExtension menu = menu( ReportContextMenuExtension.class );
        try( UserAccountScope scope = TestHost.as( "alice" ) )
        {
            // The owner sees no entry until execute has been granted.
            assertEquals( ContextMenuExtension.AddType.none, menu.addForEntry( Drive.getInstance().resolve( report.getID() ) ) ); // no execute permission yet
        }
        grantExecute( "alice", report );
        // The text file gets execute too, so its none below comes from its file type and not from
        // a missing right.
        grantExecute( "alice", text );
        try( UserAccountScope scope = TestHost.as( "alice" ) )
        {
            assertEquals( ContextMenuExtension.AddType.defaultAction, menu.addForEntry( Drive.getInstance().resolve( report.getID() ) ) );
            assertEquals( ContextMenuExtension.AddType.none, menu.addForEntry( Drive.getInstance().resolve( text.getID() ) ) );
        }
    }

    @Test
    public void executeNeedsTheGrantAndIsRefusedInAForeignHome() throws Exception
    {
        DriveEntry report = file( "alice", folder( "alice", "rpt-exec" ), "exec.rpt", rpt( "Exec", "label" ) );
        String path;
        try( UserAccountScope scope = TestHost.as( "alice" ) )
        {
            // The PATH metadata gives the drive path, which is prefixed with "drive:" to form the
            // report URL.
            path = Drive.getInstance().resolve( report.getID() ).getMetaData( MetaData.PATH );
        }
        URL url = new URL( "drive:" + path );
        try( UserAccountScope scope = TestHost.as( "alice" ) )
        {
            // the owner needs the drive permission "execute" too
            assertThrows( AccessDeniedException.class, () -> PermissionChecker.checkExecuteRight( url ) );
        }
        // a load for a request checks the right too
        String query = "/report/?report=" + url + "&cmd=get_pg_count";
        // A page-count request to the report servlet must be refused with 403 while the grant is
        // missing.
        assertEquals( 403, get( "alice", query ).statusCode() );
        String export = new Json().toJson( Map.of( "format", "pdf", "reportData", Map.of( "report", url.toString() ) ) );
        // The export action of the drive must be refused too, before any export starts.
        assertEquals( 403, TestHost.http( "alice", "POST", "/drive/?method=reportexportaction", export ).statusCode() );
        grantExecute( "alice", report );
        try( UserAccountScope scope = TestHost.as( "alice" ) )
        {
            // After the grant the same check passes without an exception.
            PermissionChecker.checkExecuteRight( url );
        }
        // The body text shows that the report was loaded and run, not refused.
        assertTrue( new String( get( "alice", query ).body(), StandardCharsets.UTF_8 ).contains( "Rendering reports into pages" ) ); // loaded
        assertEquals( 403, get( "bob", query ).statusCode() ); // the same request of another user does not reuse alice's report
        try( UserAccountScope scope = TestHost.as( "bob" ) )
        {
            assertThrows( AccessDeniedException.class, () -> PermissionChecker.checkExecuteRight( url ) );
        }
        try( UserAccountScope scope = TestHost.as( "admin" ) )
        {
            PermissionChecker.checkExecuteRight( url ); // administrators may run every report
        }
    }

    @Test
    public void formatsAreListedAndResolved() throws Exception
    {
        TestHost.port(); // the program is started
        RendererFactoryManager manager = RendererFactoryManager.getInstance();
        assertInstanceOf( PdfRendererFactory.class, manager.getDocumentRenderer( "pdf" ) );
        assertInstanceOf( HtmlRendererFactory.class, manager.getDocumentRenderer( "html5" ) ); // partial match
        // A name that no factory matches raises IllegalStateException instead of returning null.
        assertThrows( IllegalStateException.class, () -> manager.getDocumentRenderer( "nosuchformat" ) );

        Properties props = new Properties();
        // For "reports/sales.pdf" the method returns "rpt", puts the path with the extension .rpt
        // into report, and puts the old extension pdf into init.
        assertEquals( "rpt", manager.reportFileToInitParam( "reports/sales.pdf", props ) );
        assertEquals( "reports/sales.rpt", props.getProperty( "report" ) );
        assertEquals( "pdf", props.getProperty( "init" ) );

        // the drive client script carries the format list
        CombinedFileDescription script = ServerPluginManager.getInstance().get( CombinedFileDescription.class ).stream()
                        .filter( d -> d.getName().equals( "drive.js" ) && d.getFile().getContentType().contains( "javascript" ) )
                        .filter( d -> { try { return new String( d.getFile().getContent(), StandardCharsets.UTF_8 ).contains( "renderReportExtension" ); } catch( Exception e ) { return false; } } )
                        .findFirst().orElseThrow();
        // The script is picked as the drive.js that holds renderReportExtension, since more than
        // one drive.js may be registered.
        String content = new String( script.getFile().getContent(), StandardCharsets.UTF_8 );
        // The placeholder must have been replaced by the format map, which holds "pdf":"PDF".
        assertFalse( content.contains( "AVAILABLE_FORMATS" ) );
        assertTrue( content.contains( "\"pdf\":\"PDF\"" ), content );

        // the export web UI lists the formats of a report over HTTP
        DriveEntry report = file( "alice", folder( "alice", "rpt-formats" ), "formats.rpt", rpt( "Formats", "label" ) );
        grantExecute( "alice", report );
        String path;
        try( UserAccountScope scope = TestHost.as( "alice" ) )
        {
            path = Drive.getInstance().resolve( report.getID() ).getMetaData( MetaData.PATH );
        }
        // Asks for the formats of this one report; execute was granted above, so the call may
        // answer 200.
        HttpResponse<String> response = TestHost.http( "alice", "POST", "/drive/?method=reportexportformats", new Json().toJson( Map.of( "report", "drive:" + path ) ) );
        assertEquals( 200, response.statusCode(), response.body() );
        assertTrue( response.body().contains( "\"pdf\"" ), response.body() );
        assertFalse( response.body().contains( "\"docx\"" ), response.body() ); // the report enables pdf and html only

        // the export dialog's first step puts the report into the cache and names it for the export URL
        Map<String, Object> export = Map.of( "format", "pdf", "reportData", Map.of( "report", "drive:" + path ) );
        response = TestHost.http( "alice", "POST", "/drive/?method=reportexportaction", new Json().toJson( export ) );
        assertEquals( 200, response.statusCode(), response.body() );
        // The answer must name the report file and the engine format, and its parameter field is
        // used below to build the export URL.
        assertTrue( response.body().contains( "formats.rpt" ) && response.body().contains( "\"engineFormat\":\"pdf\"" ), response.body() );
        // the engine stand-in renders no pages: the export of the prepared report does not wait for them
        String parameter = (String)new Json().fromJson( response.body(), Map.class ).get( "parameter" );
        // The 20-second timeout makes a hanging export fail the test instead of blocking it.
        HttpRequest request = TestHost.request( "alice", "/report/?" + parameter + "&export_fmt=pdf&cmd=export" ).timeout( Duration.ofSeconds( 20 ) ).build();
        String body = HttpClient.newHttpClient().send( request, HttpResponse.BodyHandlers.ofString() ).body();
        assertTrue( body.contains( "Rendering reports into pages is not part of this program." ), body );
    }

    @Test
    public void jsonRpcCallAnswers() throws Exception
    {
        // Registers at run time a handler for the command "echo" that answers with the call's id
        // and params.
        ServerPluginManager.getInstance().register( JsonRpcPacketHandler.class, new JsonRpcPacketHandler()
        {
            @Override
            public String getCommand()
            {
                return "echo";
            }

            @Override
            public void handle( HttpServletRequest request, Reader jsonData, Writer out ) throws Throwable
            {
                // Joins the whole request body into one string and parses it as a map.
                Map<?, ?> call = JSON.fromJson( new java.io.BufferedReader( jsonData ).lines().collect( java.util.stream.Collectors.joining() ), Map.class );
                // For id 7 and params ["hi"] this writes {"id":7,"result":["hi"]}.
                out.write( JSON.toJson( Map.of( "id", call.get( "id" ), "result", call.get( "params" ) ) ) );
            }
        } );
        // the servlet reads the handlers when it starts: if it already runs, start it again
        for( PluginServlet servlet : ServerPluginManager.getInstance().get( PluginServlet.class ) )
        {
            // Only a servlet that has already been started has a config and is started again; one
            // that has not reads the new handler on its first init.
            if( servlet instanceof JsonRpcServlet && servlet.getServletConfig() != null )
            {
                servlet.init( servlet.getServletConfig() );
            }
        }
        HttpResponse<String> response = TestHost.http( "alice", "POST", "/jsonrpc/echo", "{\"jsonrpc\":\"2.0\",\"method\":\"echo\",\"params\":[\"hi\"],\"id\":7}" );
        assertEquals( 200, response.statusCode() );
        // Equal length means the body holds only the id and the result, whatever the order of the
        // keys.
        assertEquals( "{\"id\":7,\"result\":[\"hi\"]}".length(), response.body().length(), response.body() );
        assertTrue( response.body().contains( "\"result\":[\"hi\"]" ) );
        HttpResponse<String> unknown = TestHost.http( "alice", "POST", "/jsonrpc/nosuchcommand", "{}" );
        // An unknown command must answer with the application/error-json content type.
        assertTrue( unknown.headers().firstValue( "Content-Type" ).orElse( "" ).startsWith( "application/error-json" ) );
    }
}
