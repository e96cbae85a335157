/*
 * Checks that the browser client's resources load through the running server and that the drive's
 * extensions name resources that exist. start redirects System.err through a tee into LOG and only
 * then calls TestHost.port(), so whatever the host logs at startup lands in LOG; stop restores the
 * stream. pageAndFilesServed collects every src/href of /drive/ plus every registered combined
 * file and requires each to answer 200 with a non-empty body. nothingMissing scans LOG for
 * "Resource not found" and asks the drive's extensions for their templates and icons. Both tests
 * gather their checks and run them with assertAll, so one failure does not hide the others.
 */
package com.inet.drive.webgui;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.URI;
import java.net.URL;
import java.net.http.HttpClient;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Supplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;

import com.inet.config.structure.provider.ConfigStructureProvider;
import com.inet.drive.DrivePlugin;
import com.inet.drive.TestHost;
import com.inet.drive.webgui.server.details.DetailsPanelExtension;
import com.inet.drive.webgui.server.DriveHolder;
import com.inet.drive.webgui.server.data.DriveGuiEntry;
import com.inet.drive.webgui.server.handler.FolderImageMethod;
import com.inet.file.CombinedFileDescription;
import com.inet.maintenance.api.backup.BackupTask;
import com.inet.plugin.PluginInfo;
import com.inet.plugin.ServerPluginManager;
import com.inet.plugin.webapi.api.WebAPIExtension;
import com.inet.remote.gui.IModule;
import com.inet.theme.server.ThemeResource;

/**
 * The client's resources through the running program: the page /drive/ and every file it names, every registered combined
 * file (/<module>/<name>), and no resource that the drive names is missing (no "Resource not found" warning at the start,
 * theme resources, icons and the folder images).
 */
public class ClientResourcesTest
{
    /**
     * Matches src= or href= with optional spaces around "=" and single or double quotes, capturing
     * the value up to the closing quote; e.g. <script src='app.js'> yields app.js.
     */
    private static final Pattern               LINK = Pattern.compile( "(?:src|href)\\s*=\\s*[\"']([^\"']+)[\"']" );

    /**
     * Static, so it collects everything written to stderr over the whole run of the class.
     */
    private static final ByteArrayOutputStream LOG  = new ByteArrayOutputStream();

    /**
     * The original stream: every byte is forwarded to it, and stop puts it back.
     */
    private static PrintStream                 stderr;

    /** Captures stderr (the host's log) from before the program starts; this class runs in a JVM of its own. */
    @BeforeAll
    static void start()
    {
        stderr = System.err;
        // A tee that writes each byte to LOG and to the original stream; autoflush is on and text
        // is encoded as UTF-8.
        System.setErr( new PrintStream( new OutputStream()
        {
            @Override
            public void write( int b )
            {
                LOG.write( b );
                stderr.write( b );
            }

            @Override
            public void write( byte[] b, int off, int len )
            {
                LOG.write( b, off, len );
                stderr.write( b, off, len );
            }
        }, true, StandardCharsets.UTF_8 ) );
        // Called last, so the host starts with stderr already redirected.
        TestHost.port();
    }

    @AfterAll
    static void stop()
    {
        System.setErr( stderr );
    }

    /** GET as alice; a failure names the path. */
    private static Executable served( String path )
    {
        // Returned as an Executable so assertAll can run every path and report each failure with
        // its path.
        return () -> {
            HttpResponse<byte[]> response = HttpClient.newHttpClient().send( TestHost.request( "alice", path ).build(),
                                                                             HttpResponse.BodyHandlers.ofByteArray() );
            assertEquals( 200, response.statusCode(), path );
            // A 200 with an empty body also counts as missing.
            assertTrue( response.body().length > 0, path + " is empty" );
        };
    }

    @Test
    public void pageAndFilesServed() throws Exception
    {
        HttpResponse<String> page = TestHost.http( "alice", "GET", "/drive/", null );
        assertEquals( 200, page.statusCode() );
        // Base for resolving links as the browser would: "app.js" becomes /drive/app.js and "../x"
        // becomes /x.
        URI base = URI.create( "http://127.0.0.1:" + TestHost.port() + "/drive/" );
        Set<String> paths = new LinkedHashSet<>();
        Matcher link = LINK.matcher( page.body() );
        while( link.find() )
        {
            // HTML-escaped ampersands in query strings are unescaped before resolving, e.g.
            // "?a=1&amp;b=2" becomes "?a=1&b=2".
            String ref = link.group( 1 ).replace( "&amp;", "&" );
            // Skips fragments and external or inline schemes, so only paths on this server are
            // requested.
            if( !ref.startsWith( "#" ) && !ref.matches( "(?i)(data|javascript|mailto|https?|wss?):.*" ) )
            {
                URI uri = base.resolve( ref );
                // Raw path and query are kept so the request matches what the browser sends; the
                // LinkedHashSet drops duplicates and keeps page order.
                paths.add( uri.getRawPath() + ( uri.getRawQuery() != null ? "?" + uri.getRawQuery() : "" ) );
            }
        }
        // Guards against the pattern matching nothing, which would let the test pass without
        // requesting anything.
        assertFalse( paths.isEmpty(), "the page names no file" );
        for( CombinedFileDescription file : ServerPluginManager.getInstance().get( CombinedFileDescription.class ) )
        {
            paths.add( "/" + file.getModule() + "/" + file.getName() );
        }
        assertAll( paths.stream().map( ClientResourcesTest::served ) );
    }

    /** @return the extensions of the drive (its package) */
    private static <T> List<T> drives( List<T> extensions )
    {
        // Filters by the class name prefix "com.inet.drive.", so extensions of the host and of
        // other plug-ins are not counted.
        return extensions.stream().filter( extension -> extension.getClass().getName().startsWith( "com.inet.drive." ) ).toList();
    }

    @Test
    public void nothingMissing()
    {
        // Keeps each matching line only from the marker onwards, so log prefixes stay out of the
        // failure message.
        List<String> notFound = LOG.toString( StandardCharsets.UTF_8 ).lines().filter( line -> line.contains( "Resource not found" ) )
                        .map( line -> line.substring( line.indexOf( "Resource not found" ) ) ).toList();
        ServerPluginManager spm = ServerPluginManager.getInstance();
        List<Executable> checks = new ArrayList<>();
        checks.add( () -> assertEquals( List.of(), notFound, "missing resources at the start" ) );
        for( ThemeResource theme : spm.get( ThemeResource.class ) )
        {
            // A null resource counts as missing.
            checks.add( () -> assertNotNull( theme.getResource(), "a theme resource of " + theme.getApplication() + " is missing" ) );
        }

        // the page, the details templates and the drive's icons, as the host asks the drive's extensions for them
        Map<String, Supplier<Object>> icons = new LinkedHashMap<>();
        // Keyed by description; a repeated key overwrites the earlier supplier, so the map holds
        // one entry per distinct description.
        icons.put( "page drive.html", () -> DriveServlet.class.getResource( "client/drive.html" ) );
        for( DetailsPanelExtension details : spm.get( DetailsPanelExtension.class ) )
        {
            // Suppliers are only called inside the checks, so a getter that throws fails that
            // check alone.
            icons.put( "details template of " + details.getExtensionName(), details::getTemplateURL );
        }
        icons.put( "plug-in icon", () -> DrivePlugin.class.getClassLoader().getResource( DrivePlugin.class.getAnnotation( PluginInfo.class ).icon() ) );
        for( IModule module : drives( spm.get( IModule.class ) ) )
        {
            // The keys do not name the module, so a second drive module would overwrite the first
            // one's entries.
            icons.put( "module icon", module::getIconUrl );
            for( int size : new int[] { 32, 48, 64, 96, 128, 256, 512 } )
            {
                icons.put( "module icon " + size, () -> module.getBigIconUrl( size ) );
            }
        }
        drives( spm.get( BackupTask.class ) ).forEach( task -> icons.put( "backup icon", task::getIconURL ) );
        drives( spm.get( WebAPIExtension.class ) ).forEach( api -> icons.put( "web API icon", api::getIconURL ) );
        // Asks the settings provider for the icon of the category "category.drive".
        drives( spm.get( ConfigStructureProvider.class ) ).forEach( p -> icons.put( "settings icon", () -> p.getCategoryIcon( "category.drive" ) ) );
        for( int size : new int[] { 64, 128 } )
        {
            // Two preview sizes, 64 and 128, from the images folder beside DriveHolder.
            icons.put( "folder preview " + size, () -> DriveHolder.class.getResource( "images/folder_open_transparent_" + size + ".png" ) );
        }
        icons.put( "provider fallback", () -> FolderImageMethod.resolveImageURL( 32, "mountr_none" ) );
        // With each kind of drive extension present, the fixed keys come to 16 (page, plug-in
        // icon, module icon and its 7 sizes, backup, web API, settings, 2 previews, fallback), so
        // 21 leaves room for exactly 5 distinctly named details templates; a missing extension or
        // an extra template fails here.
        assertEquals( 21, icons.size(), "the drive's extensions: " + icons.keySet() );
        // Each supplier is evaluated inside its own check, so a null or an exception is reported
        // under its name.
        icons.forEach( ( name, icon ) -> checks.add( () -> assertNotNull( icon.get(), name + " is missing" ) ) );

        // the folder images are the drive's own, not the host's MIME-type fallback
        for( DriveGuiEntry.EntryType type : DriveGuiEntry.EntryType.values() )
        {
            // The lowercased constant name is the image name passed to resolveImageURL.
            String name = type.name().toLowerCase();
            checks.add( () -> {
                URL url = FolderImageMethod.resolveImageURL( 32, name );
                // The path test separates the drive's own images from a fallback stored elsewhere;
                // a null URL fails as well.
                assertTrue( url != null && url.getPath().contains( "/com/inet/drive/webgui/server/images/" ), name + ": " + url );
            } );
        }
        assertAll( checks );
    }
}
