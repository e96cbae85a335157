/*
 * Runs the dashboard widgets through DashboardManager the way a client would. awaitData shows a
 * widget definition for a new client id under a user's scope, collects the data the widget pushes
 * through the callback, and hides the widget again. The helpers create folders in the current
 * user's home, zero-filled files of a given size, and settings maps. Each test creates drive data
 * and then waits until the widget sends JSON with the expected content, because the values behind
 * some widgets arrive later.
 */
package com.inet.drive.server.dashboard;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.text.DateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

import org.junit.jupiter.api.Test;

import com.inet.dashboard.api.DashboardWidget;
import com.inet.dashboard.api.manager.DashboardManager;
import com.inet.dashboard.api.model.DashboardWidgetDefinition;
import com.inet.dashboard.api.model.DashboardWidgetPosition;
import com.inet.drive.TestHost;
import com.inet.drive.api.DataEntry;
import com.inet.drive.api.Drive;
import com.inet.drive.api.DriveEntry;
import com.inet.drive.api.DriveIDUtils;
import com.inet.drive.api.feature.Folder;
import com.inet.drive.api.feature.ShareAnonymLink;
import com.inet.drive.api.feature.ShareFeature;
import com.inet.drive.api.mount.MountManager;
import com.inet.http.servlet.ClientLocale;
import com.inet.id.GUID;
import com.inet.lib.json.Json;
import com.inet.plugin.ServerPluginManager;
import com.inet.usersandgroups.api.user.UserAccountScope;

/**
 * The eight dashboard widgets as the dashboard shows them: registered for a client, their values come back to that client.
 * Each computes its value from drive data made here.
 */
public class DashboardWidgetsTest
{
    /**
     * Shows the widget to a new client as the user until the data it sends matches, re-showing it (a new client) as the
     * storage statistics catch up.
     * @return the matching data as JSON
     */
    static String awaitData( String user, String extension, Map<String, Object> settings, Predicate<String> matches ) throws Exception
    {
        // Looks up the widget plugin by the extension name that the definitions below also carry.
        DashboardWidget widget = ServerPluginManager.getInstance().getSingleInstanceByName( DashboardWidget.class, extension, false );
        // One 60-second deadline covers all rounds of showing the widget.
        long end = System.currentTimeMillis() + 60_000;
        String last = null;
        while( System.currentTimeMillis() < end )
        {
            String client = "client-" + GUID.generateNew();
            DashboardWidgetDefinition definition = new DashboardWidgetDefinition( GUID.generateNew(), extension, new DashboardWidgetPosition( 0, 0, 2, 2 ), settings );
            // The callback adds each value the widget sends; poll below waits on this queue.
            BlockingQueue<Object> received = new LinkedBlockingQueue<>();
            try( UserAccountScope scope = TestHost.as( user ) )
            {
                // show is called within the user's scope, so the widget builds its data with that
                // user's rights, as the shortcut test shows for alice and bob.
                DashboardManager.getInstance().show( client, widget, definition, ( id, data ) -> received.add( data ) );
            }
            try
            {
                // Each poll waits up to 3 seconds. When nothing arrives in that time, this round
                // ends and the widget is shown again.
                for( Object data; (data = received.poll( 3, TimeUnit.SECONDS )) != null; )
                {
                    last = new Json().toJson( data );
                    if( matches.test( last ) )
                    {
                        return last;
                    }
                }
            }
            finally
            {
                // Runs after every round, including the one that returns, so no client stays
                // registered.
                DashboardManager.getInstance().hide( client, widget, definition );
            }
        }
        // fail throws, so nothing is returned; its generic return type lets it stand in the return
        // statement.
        return fail( extension + " sent no matching data; last: " + last );
    }

    static DriveEntry folder( String name ) throws Exception
    {
        // The nanoTime suffix makes each folder name unique, so a repeated run does not hit
        // alreadyExistsFolder.
        return TestHost.home().getFeature( Folder.class ).createChild( name + '-' + System.nanoTime() );
    }

    static DriveEntry file( DriveEntry folder, String name, int size ) throws Exception
    {
        // The file holds size zero bytes, so size sets the stored length that the statistics
        // count.
        return folder.getFeature( Folder.class ).createChild( new DataEntry( name, new ByteArrayInputStream( new byte[size] ) ) );
    }

    /**
     * Reads the arguments as key-value pairs: settings("a", 1, "b", true) gives {a=1, b=true}. An
     * odd count throws ArrayIndexOutOfBoundsException, and a key that is not a String throws
     * ClassCastException.
     */
    static Map<String, Object> settings( Object... keyValues )
    {
        Map<String, Object> settings = new HashMap<>();
        for( int i = 0; i < keyValues.length; i += 2 )
        {
            settings.put( (String)keyValues[i], keyValues[i + 1] );
        }
        return settings;
    }

    @Test
    public void shortcutShowsTheEntryOfTheRegisteringUser() throws Exception
    {
        String path;
        try( UserAccountScope scope = TestHost.as( "alice" ) )
        {
            path = file( folder( "shortcut" ), "plan.txt", 10 ).getPath();
        }
        // The predicate accepts the first data sent; the assertion then checks its status and
        // name.
        String data = awaitData( "alice", "drive.dashboard.widget.shortcut", settings( "drive.dashboard.widget.shortcut.entry", "drive:" + path ), d -> true );
        assertTrue( data.contains( "\"status\":\"ready\"" ) && data.contains( "\"name\":\"plan.txt\"" ), data );
        // bob has no such entry: his own view of the same setting
        data = awaitData( "bob", "drive.dashboard.widget.shortcut", settings( "drive.dashboard.widget.shortcut.entry", "drive:" + path ), d -> true );
        assertTrue( data.contains( "\"status\":\"notFound\"" ), data );
    }

    @Test
    public void eventLogCountCountsTheChosenTypesOfToday() throws Exception
    {
        // Counts only Create events of one day, shown as a single value.
        Map<String, Object> settings = settings( "representation", "value", "numberOfDays", 1, "eventType.Create", Boolean.TRUE );
        String before = awaitData( "admin", "drive.dashboard.widget.eventlogcount", settings, d -> true );
        double count = value( before );
        try( UserAccountScope scope = TestHost.as( "alice" ) )
        {
            DriveEntry folder = folder( "eventlog" );
            folder.getFeature( Folder.class ).createChild( "one" );
        }
        // Waits until the count has risen by exactly 2, one for the folder and one for its child;
        // if it was 10, the widget must send 12.
        awaitData( "admin", "drive.dashboard.widget.eventlogcount", settings, d -> value( d ) == count + 2 );
    }

    @Test
    public void eventLogCountLabelsTheDaysInTheClientsLanguage() throws Exception
    {
        TestHost.port();
        // The expected label is today's date in Germany's medium format, matched below as a quoted
        // JSON string.
        String today = DateFormat.getDateInstance( DateFormat.MEDIUM, Locale.GERMANY ).format( new Date() );
        // The ClientLocale scope makes the widget label the days for a German client.
        try( ClientLocale.Scope locale = ClientLocale.scope( Locale.GERMANY ) )
        {
            String data = awaitData( "admin", "drive.dashboard.widget.eventlogcount", settings( "representation", "bar", "numberOfDays", 1 ), d -> true );
            assertTrue( data.contains( '"' + today + '"' ), data );
        }
    }

    static double value( String json )
    {
        // Reads only the first "value": key. The number runs up to the next comma, or up to the
        // closing brace when no comma follows. For {"value":3,"n":1}, rest is 3,"n":1} and the
        // result is 3.0.
        int i = json.indexOf( "\"value\":" );
        String rest = json.substring( i + 8 );
        return Double.parseDouble( rest.substring( 0, rest.indexOf( rest.contains( "," ) ? ',' : '}' ) ).trim() );
    }

    @Test
    public void folderStatsCountsTheFilesOfTheFolder() throws Exception
    {
        String id;
        try( UserAccountScope scope = TestHost.as( "alice" ) )
        {
            DriveEntry folder = folder( "stats" );
            file( folder, "a.txt", 100 );
            file( folder, "b.txt", 200 );
            file( folder, "c.txt", 300 );
            id = folder.getID();
        }
        // Three files are created, so the widget must report 3 for the "files" figure.
        awaitData( "admin", "drive.dashboard.widget.folderstats",
                   settings( "folder", id, "representation", "value", "drive.dashboard.widget.folderstats.kpi", "files" ), d -> d.contains( "\"value\":3" ) );
    }

    @Test
    public void diskSpaceUsageCountsTheStoredBytes() throws Exception
    {
        try( UserAccountScope scope = TestHost.as( "alice" ) )
        {
            file( folder( "disk" ), "big.bin", 300_000 );
        }
        // the home folders row counts alice's bytes; until the storage index is built the widget says so instead
        awaitData( "admin", "drive.diskspaceusage", settings( "representation", "table" ),
                   d -> d.contains( "\"Home folders\"" ) && !d.contains( "\"values\":[\"0 Byte\"" ) );
    }

    @Test
    public void largestFilesListsTheLargestSharedFile() throws Exception
    {
        String name = "huge-" + System.nanoTime() + ".bin";
        try( UserAccountScope scope = TestHost.as( "admin" ) )
        {
            // The folder goes into the root rather than a home folder, so alice, who views the
            // widget, can see the file.
            DriveEntry shared = Drive.getInstance().resolve( "/" ).getFeature( Folder.class ).createChild( "largest-" + System.nanoTime() );
            file( shared, name, 5_000_000 );
        }
        String data = awaitData( "alice", "drive.dashboard.widget.largestfiles", settings( "representation", "table" ), d -> d.contains( name ) );
        // 5,000,000 bytes divided by 1,048,576 is 4.768, shown as "4.77 MB", so the widget counts
        // a megabyte as 1024 × 1024 bytes.
        assertTrue( data.contains( "4.77 MB" ), data );
    }

    @Test
    public void externalProviderUsageCountsTheMountsPerProvider() throws Exception
    {
        try( UserAccountScope scope = TestHost.as( "alice" ) )
        {
            // Mounts the system temp directory with the "file" provider, so that provider appears
            // in the usage table.
            MountManager.getInstance().addMountDescription( "file", Map.of( "root", System.getProperty( "java.io.tmpdir" ) ), TestHost.user( "alice" ), "tmp-" + System.nanoTime() );
        }
        awaitData( "admin", "drive.dashboard.widget.externalproviderusage", settings( "representation", "table" ),
                   d -> d.contains( "\"file\"" ) );
    }

    @Test
    public void brokenLinksReportsAConnectionWithoutTarget() throws Exception
    {
        String name = "nowhere-" + System.nanoTime();
        try( UserAccountScope scope = TestHost.as( "alice" ) )
        {
            // The description has no root setting, so the mount has no target and the widget lists
            // it with "No connection".
            MountManager.getInstance().addMountDescription( "file", Map.of(), TestHost.user( "alice" ), name );
        }
        String data = awaitData( "admin", "drive.dashboard.widget.brokenlinks", settings( "representation", "table" ), d -> d.contains( name ) );
        assertTrue( data.contains( "No connection" ), data );
    }

    @Test
    public void sharedLinksListsTheAnonymousLinks() throws Exception
    {
        String name = "shared-" + System.nanoTime() + ".txt";
        try( UserAccountScope scope = TestHost.as( "alice" ) )
        {
            DriveEntry file = file( folder( "share" ), name, 10 );
            // The link has no password (null) and an expiration of 0.
            file.getFeature( ShareFeature.class ).addAnonymLink( new ShareAnonymLink( DriveIDUtils.generateShareID(), TestHost.user( "alice" ), file.getID(), List.of( "read" ), System.currentTimeMillis(), null, 0 ) );
        }
        String data = awaitData( "alice", "drive.dashboard.widget.sharedlinks", settings( "representation", "table" ), d -> d.contains( name ) );
        assertTrue( data.contains( "\"Never\"" ), data ); // no expiration set
    }

    @Test
    public void sharedLinksListsOnlyTheEntriesTheViewerCanOpen() throws Exception
    {
        String name = "private-" + System.nanoTime() + ".txt";
        try( UserAccountScope scope = TestHost.as( "alice" ) )
        {
            DriveEntry file = file( folder( "private" ), name, 10 );
            file.getFeature( ShareFeature.class ).addAnonymLink( new ShareAnonymLink( DriveIDUtils.generateShareID(), TestHost.user( "alice" ), file.getID(), List.of( "read" ), System.currentTimeMillis(), null, 0 ) );
        }
        Map<String, Object> settings = settings( "representation", "table", "drive.dashboard.widget.sharedlinks.showDetails", Boolean.TRUE );
        // Waiting until alice's list shows the link first ensures that its absence from bob's list
        // below is not just a delay.
        awaitData( "alice", "drive.dashboard.widget.sharedlinks", settings, d -> d.contains( name ) );
        // bob cannot open alice's home folder, so her link is not listed to him
        String data = awaitData( "bob", "drive.dashboard.widget.sharedlinks", settings, d -> true );
        assertFalse( data.contains( name ), data );
    }
}
