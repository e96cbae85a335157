/*
 * Drives the web GUI the way the browser does, through GuiClient: events over the web socket and
 * service methods over HTTP. connect waits for drive.tree and picks the home folder. list sends
 * drive.listFolder and waits for the drive.folderContents of that folder. createFolder follows the
 * create call with a listing to learn the new id. Most tests therefore start with connect and
 * build a folder of their own below home. Long jobs (copy, move, delete, zip, unzip) answer a task
 * whose id taskEnd follows through the progress events, so each task request carries the pollingID
 * of the same client. Files are seeded with GuiClient.file and read back through the drive API in
 * read, so results are checked apart from the GUI.
 */
package com.inet.drive.webgui;

import static com.inet.drive.webgui.GuiClient.enc;
import static com.inet.drive.webgui.GuiClient.file;
import static com.inet.drive.webgui.GuiClient.map;
import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.junit.jupiter.api.Test;

import com.inet.drive.TestHost;
import com.inet.drive.api.Drive;
import com.inet.drive.api.feature.Content;
import com.inet.lib.json.Json;
import com.inet.usersandgroups.api.user.UserAccountScope;

/**
 * The jobs of the web GUI through the running program: events over the web socket /ws and service methods at
 * /drive/?method=..., as the browser client uses them.
 */
public class DriveWebGuiTest
{
    /** The content of a ZIP file made by zipOfFolder. */
    private static final Map<String, String> PACKED = Map.of( "a.txt", "alpha", "inner/", "", "inner/b.txt", "beta" );

    /**
     * Connects a client and returns the id of the user's home folder from the tree.
     */
    @SuppressWarnings( "unchecked" )
    static String connect( GuiClient client ) throws Exception
    {
        // The tree event is awaited only after connecting; the first node must be the root
        // "Drive", and home is found among its children by type.
        client.connect();
        Map<String, Object> tree = (Map<String, Object>)client.await( "drive.tree" );
        Map<String, Object> root = ((List<Map<String, Object>>)tree.get( "tree" )).get( 0 );
        assertEquals( "Drive", root.get( "id" ) );
        for( Map<String, Object> child : (List<Map<String, Object>>)root.get( "children" ) )
        {
            if( "HOME".equals( child.get( "type" ) ) )
            {
                return (String)child.get( "id" );
            }
        }
        // fail throws, so no id is returned when no child has type HOME.
        return fail( "no home in " + tree );
    }

    /**
     * Lists a folder through drive.listFolder and returns the entries by name.
     */
    @SuppressWarnings( "unchecked" )
    static Map<String, Map<String, Object>> list( GuiClient client, String folderID ) throws Exception
    {
        // A window of 100 with reload asks for the folder from its start in one answer; a folder
        // with more than 100 entries would come back cut off.
        client.send( "drive.listFolder", map( "id", folderID, "windowSize", 100, "reload", true ) );
        // The await filters on parentID, so answers for other folders on the same socket are
        // passed over.
        Map<String, Object> contents = client.await( "drive.folderContents", "parentID", folderID );
        // TreeMap sorts by name, so keySet gives the alphabetical order that tests compare as a
        // list; a duplicate name would keep only the last entry.
        Map<String, Map<String, Object>> byName = new TreeMap<>();
        for( Map<String, Object> entry : (List<Map<String, Object>>)contents.get( "entries" ) )
        {
            byName.put( (String)entry.get( "name" ), entry );
        }
        return byName;
    }

    /**
     * Creates a folder through drive.createfolder and returns its id.
     */
    static String createFolder( GuiClient client, String parentID, String name ) throws Exception
    {
        // A null result means the folder was made; a name clash returns a map with a "content"
        // message instead, as nameClashesGiveAMessageAndChangeNothing shows.
        assertNull( client.ok( "drive.createfolder", map( "parentId", parentID, "name", name ) ) );
        // The create call returns no id, so the parent is listed again and the entry is looked up
        // by name.
        return (String)list( client, parentID ).get( name ).get( "id" );
    }

    /**
     * Reads a file with the drive API as the user.
     */
    static String read( String user, String fileID ) throws Exception
    {
        // The scope is opened first so that resolve runs as the user; both are closed when the
        // read ends.
        try( UserAccountScope scope = TestHost.as( user ); InputStream in = Drive.getInstance().resolve( fileID ).getFeature( Content.class ).getInputStream() )
        {
            return new String( in.readAllBytes(), StandardCharsets.UTF_8 );
        }
    }

    /**
     * Uploads files through the multipart service method drive.upload.
     * @param data the JSON data of the upload (the attachments are "attachment0", "attachment1", ... in order)
     * @param texts the contents of the files
     */
    static HttpResponse<String> upload( GuiClient client, String data, String... texts ) throws Exception
    {
        String boundary = "wgboundary";
        // The first part, "data", carries the JSON; the attachments follow, numbered from 0, and
        // match the "attachments" array of the JSON by position.
        StringBuilder body = new StringBuilder( "--" + boundary + "\r\nContent-Disposition: form-data; name=\"data\"\r\n\r\n" + data + "\r\n" );
        for( int i = 0; i < texts.length; i++ )
        {
            // The filename f0, f1, ... is a placeholder; the names the files get come from the
            // JSON data.
            body.append( "--" + boundary + "\r\nContent-Disposition: form-data; name=\"attachment" + i + "\"; filename=\"f" + i + "\"\r\n" )
                .append( "Content-Type: text/plain\r\n\r\n" + texts[i] + "\r\n" );
        }
        body.append( "--" + boundary + "--\r\n" );
        return client.post( "?method=drive.upload", "multipart/form-data; boundary=" + boundary, body.toString().getBytes( StandardCharsets.UTF_8 ) );
    }

    /**
     * Waits for the end of a task: the last progress event of the task.
     */
    static Map<String, Object> taskEnd( GuiClient client, Object taskResult ) throws Exception
    {
        // The task answer is a map whose "id" identifies its progress events.
        String taskID = (String)((Map<?, ?>)taskResult).get( "id" );
        // Waiting for the start event first ties the search for the end to this task's run.
        client.await( "drive.progress.start", "identifier", taskID );
        @SuppressWarnings( "unchecked" )
        Map<String, Object> end = (Map<String, Object>)client.await( "drive.progress",
                        d -> taskID.equals( ((Map<?, ?>)d).get( "identifier" ) ) && !"running".equals( ((Map<?, ?>)d).get( "state" ) ) );
        return end;
    }

    /**
     * Downloads an entry through drive.download (a folder or a selection as ZIP).
     */
    static HttpResponse<byte[]> download( GuiClient client, String id ) throws Exception
    {
        // The id is encoded by enc before going into the query string.
        return client.get( "?method=drive.download&entry=" + enc( id ) );
    }

    /**
     * The conflicts of a task that ended with conflicts.
     */
    @SuppressWarnings( "unchecked" )
    static List<Map<String, Object>> conflicts( Map<String, Object> taskEnd )
    {
        // The conflict list sits two levels deep: the "conflicts" map of the end event holds a
        // "conflicts" list.
        return (List<Map<String, Object>>)((Map<String, Object>)taskEnd.get( "conflicts" )).get( "conflicts" );
    }

    /**
     * Fills a folder with a.txt and inner/b.txt (the files of PACKED), zips both through drive.zipentry into a target
     * folder and returns the id of the ZIP file.
     */
    static String zipOfFolder( GuiClient client, String folder, String targetID, String zipFileName ) throws Exception
    {
        // a.txt is seeded directly, while inner is made through the GUI so that its id comes from
        // a listing.
        String a = file( "alice", folder, "a.txt", "alpha" ).getID();
        String inner = createFolder( client, folder, "inner" );
        file( "alice", inner, "b.txt", "beta" );
        // Both ids belong to the same parent; the pollingID links the task's progress events to
        // this client.
        Object zipTask = client.ok( "drive.zipentry", map( "parentID", folder, "ids", List.of( a, inner ), "targetID", targetID, "zipFileName", zipFileName,
                                                           "pollingID", client.pollingID ) );
        assertEquals( "finished", taskEnd( client, zipTask ).get( "state" ) );
        // The target may be the packed folder itself; the ZIP is found by zipFileName, which must
        // not already be taken there.
        return (String)list( client, targetID ).get( zipFileName ).get( "id" );
    }

    /**
     * Reads a ZIP answer into name -> content (folders with an empty content).
     */
    static Map<String, String> unzip( byte[] zip ) throws Exception
    {
        Map<String, String> files = new TreeMap<>();
        try( ZipInputStream in = new ZipInputStream( new ByteArrayInputStream( zip ) ) )
        {
            for( ZipEntry entry; (entry = in.getNextEntry()) != null; )
            {
                // Folder entries carry no data, so they read as "", matching "inner/" in PACKED.
                files.put( entry.getName(), new String( in.readAllBytes(), StandardCharsets.UTF_8 ) );
            }
        }
        return files;
    }

    @Test
    @SuppressWarnings( "unchecked" )
    public void connectShowsSettingsTreeAndFolderList() throws Exception
    {
        try( GuiClient client = new GuiClient( "alice" ) )
        {
            // The connect answer lists the registered extensions and the field definitions.
            Map<String, Object> connect = client.connect();
            assertTrue( connect.get( "extensions" ).toString().contains( "drive.download" ), connect.toString() );
            assertNotNull( ((Map<String, Object>)connect.get( "fields" )).get( "name" ) );
            Map<String, Object> tree = (Map<String, Object>)client.await( "drive.tree" );
            assertTrue( tree.toString().contains( "HOME" ), tree.toString() );

            // Listing the id "Drive" gives the roots, from which the home id is taken.
            Map<String, Map<String, Object>> roots = list( client, "Drive" );
            String home = (String)roots.get( "Home" ).get( "id" );
            String folder = createFolder( client, home, "wg-list" );
            file( "alice", folder, "b.txt", "bb" );
            file( "alice", folder, "a.txt", "a" );
            Map<String, Map<String, Object>> entries = list( client, folder );
            assertEquals( List.of( "a.txt", "b.txt" ), List.copyOf( entries.keySet() ) );
            assertEquals( "CONTENT", entries.get( "a.txt" ).get( "type" ) );

            // paging: a window of one entry, then the next one
            client.send( "drive.listFolder", map( "id", folder, "windowSize", 1, "sortBy", "name", "ascending", false ) );
            Map<String, Object> first = client.await( "drive.folderContents", "parentID", folder );
            assertEquals( List.of( "b.txt" ), ((List<Map<String, Object>>)first.get( "entries" )).stream().map( e -> e.get( "name" ) ).toList() );
            assertEquals( true, first.get( "hasMore" ) );
            // The follow-up request, without reload, answers the entry after b.txt; hasMore and
            // replace are both false.
            client.send( "drive.listFolder", map( "id", folder, "windowSize", 2, "sortBy", "name", "ascending", false ) );
            Map<String, Object> next = client.await( "drive.folderContents", "parentID", folder );
            assertEquals( List.of( "a.txt" ), ((List<Map<String, Object>>)next.get( "entries" )).stream().map( e -> e.get( "name" ) ).toList() );
            assertEquals( List.of( false, false ), List.of( next.get( "hasMore" ), next.get( "replace" ) ) );
        }
    }

    @Test
    @SuppressWarnings( "unchecked" )
    public void changeBehindTheWindowKeepsTheListWhole() throws Exception
    {
        try( GuiClient client = new GuiClient( "alice" ) )
        {
            String folder = createFolder( client, connect( client ), "wg-window" );
            file( "alice", folder, "a.txt", "a" );
            file( "alice", folder, "b.txt", "b" );
            String c = file( "alice", folder, "c.txt", "c" ).getID();
            // Ascending with a window of one and reload: the session has sent only a.txt.
            client.send( "drive.listFolder", map( "id", folder, "windowSize", 1, "sortBy", "name", "ascending", true, "reload", true ) );
            client.await( "drive.folderContents", "parentID", folder );
            try( UserAccountScope scope = TestHost.as( "alice" ) )
            {
                // c.txt changes outside the GUI, behind the window the client has seen.
                Drive.getInstance().resolve( c ).getFeature( Content.class ).setInputStream( new ByteArrayInputStream( "cc".getBytes( StandardCharsets.UTF_8 ) ), null );
            }
            Thread.sleep( 3000 ); // the session hears of changes with a delay
            // The window grows to 10 without reload; the answer holds exactly b.txt and c.txt, the
            // entries after a.txt, so the change neither repeats nor drops an entry.
            client.send( "drive.listFolder", map( "id", folder, "windowSize", 10, "sortBy", "name", "ascending", true ) );
            Map<String, Object> next = client.await( "drive.folderContents", "parentID", folder );
            assertEquals( List.of( "b.txt", "c.txt" ), ((List<Map<String, Object>>)next.get( "entries" )).stream().map( e -> e.get( "name" ) ).toList() );
        }
    }

    @Test
    public void createRenameAndDeleteFolder() throws Exception
    {
        try( GuiClient client = new GuiClient( "alice" ) )
        {
            String home = connect( client );
            String folder = createFolder( client, home, "wg-crd" );
            // Renaming keeps the id, which the next listing checks under the new name.
            assertNull( client.ok( "drive.renameEntry", map( "id", folder, "name", "wg-crd-renamed" ) ) );
            Map<String, Map<String, Object>> entries = list( client, home );
            assertEquals( folder, entries.get( "wg-crd-renamed" ).get( "id" ) );
            assertFalse( entries.containsKey( "wg-crd" ) );

            // Delete runs as a task over the listed ids of one parent.
            Object task = client.ok( "drive.deleteentry", map( "parentID", home, "ids", List.of( folder ), "pollingID", client.pollingID ) );
            assertEquals( "finished", taskEnd( client, task ).get( "state" ) );
            assertFalse( list( client, home ).containsKey( "wg-crd-renamed" ) );
        }
    }

    @Test
    public void nameClashesGiveAMessageAndChangeNothing() throws Exception
    {
        try( GuiClient client = new GuiClient( "alice" ) )
        {
            String home = connect( client );
            String first = createFolder( client, home, "wg-clash1" );
            createFolder( client, home, "wg-clash2" );
            // A clash on create or rename answers a message in "content" and changes nothing; the
            // first folder keeps its name and id.
            Map<String, Object> created = client.ok( "drive.createfolder", map( "parentId", home, "name", "wg-clash1" ) );
            assertNotNull( created.get( "content" ), String.valueOf( created ) );
            Map<String, Object> renamed = client.ok( "drive.renameEntry", map( "id", first, "name", "wg-clash2" ) );
            assertNotNull( renamed.get( "content" ), String.valueOf( renamed ) );
            assertEquals( first, list( client, home ).get( "wg-clash1" ).get( "id" ) );
        }
    }

    @Test
    @SuppressWarnings( "unchecked" )
    public void copyReportsProgressAndNameConflictThenMove() throws Exception
    {
        try( GuiClient client = new GuiClient( "alice" ) )
        {
            String home = connect( client );
            String source = createFolder( client, home, "wg-mc-source" );
            String target = createFolder( client, home, "wg-mc-target" );
            String file = file( "alice", source, "x.txt", "one" ).getID();

            // The request map is changed later with put, so the same request is sent three times:
            // plain, again on the clash, and with its resolution.
            Map<String, Object> copy = map( "parentID", source, "ids", List.of( file ), "targetID", target, "pollingID", client.pollingID );
            assertEquals( "finished", taskEnd( client, client.ok( "drive.copy", copy ) ).get( "state" ) );
            String copied = (String)list( client, target ).get( "x.txt" ).get( "id" );
            assertEquals( "one", read( "alice", copied ) );

            // the same copy again: the name is taken, the task ends with the conflict and changes nothing
            Object again = client.ok( "drive.copy", copy );
            Map<String, Object> conflict = taskEnd( client, again );
            assertEquals( "conflicts", conflict.get( "state" ), conflict.toString() );
            List<Map<String, Object>> conflicts = conflicts( conflict );
            assertEquals( 1, conflicts.size() );
            // The conflict names the earlier copy, by its id, as the existing entry.
            assertEquals( copied, ((Map<String, Object>)conflicts.get( 0 ).get( "existing" )).get( "id" ) );
            assertEquals( 1, list( client, target ).size() );

            // resolved with "rename": a second copy beside the first, and the conflict dialogue is closed
            String againID = (String)((Map<?, ?>)again).get( "id" );
            // renameIDs lists the source files to rename on a clash; sourceTaskID points at the
            // task that ended with conflicts, whose dialogue is then closed by drive.resolve.close
            // with that id as content.
            copy.put( "renameIDs", List.of( file ) );
            copy.put( "sourceTaskID", againID );
            assertEquals( "finished", taskEnd( client, client.ok( "drive.copy", copy ) ).get( "state" ) );
            client.await( "drive.resolve.close", "content", againID );
            assertEquals( 2, list( client, target ).size() );

            // move the source file into a new folder
            String moveTarget = createFolder( client, home, "wg-mc-moved" );
            Map<String, Object> move = map( "parentID", source, "ids", List.of( file ), "targetID", moveTarget, "pollingID", client.pollingID );
            assertEquals( "finished", taskEnd( client, client.ok( "drive.move", move ) ).get( "state" ) );
            assertTrue( list( client, source ).isEmpty() );
            // The moved file keeps its id in the new folder, and the source is left empty.
            assertEquals( file, list( client, moveTarget ).get( "x.txt" ).get( "id" ) );
        }
    }

    @Test
    public void uploadThenDownloadFileFolderAndSelection() throws Exception
    {
        try( GuiClient client = new GuiClient( "alice" ) )
        {
            String home = connect( client );
            String folder = createFolder( client, home, "wg-updown" );
            // keyToPathMap places the attachment sub.txt at sub/sub.txt, so the upload also
            // creates the folder sub; the sizes 5 and 3 match the texts "hello" and "sub".
            String data = "{\"parentId\":\"" + folder + "\",\"pollingID\":\"" + client.pollingID
                            + "\",\"attachments\":[{\"name\":\"up.txt\",\"size\":5},{\"name\":\"sub.txt\",\"size\":3}],\"keyToPathMap\":{\"sub.txt\":\"sub/sub.txt\"}}";
            HttpResponse<String> upload = upload( client, data, "hello", "sub" );
            assertEquals( 200, upload.statusCode(), upload.body() );
            Map<String, Map<String, Object>> entries = list( client, folder );
            // "sub" sorts before "up.txt" in the TreeMap.
            assertEquals( List.of( "sub", "up.txt" ), List.copyOf( entries.keySet() ) );
            String up = (String)entries.get( "up.txt" ).get( "id" );

            HttpResponse<byte[]> file = download( client, up );
            assertEquals( 200, file.statusCode() );
            assertEquals( "hello", new String( file.body(), StandardCharsets.UTF_8 ) );
            assertTrue( file.headers().firstValue( "Content-Disposition" ).orElse( "" ).contains( "up.txt" ) );

            HttpResponse<byte[]> zip = download( client, folder );
            assertEquals( 200, zip.statusCode() );
            Map<String, String> uploaded = Map.of( "up.txt", "hello", "sub/", "", "sub/sub.txt", "sub" );
            // A folder download zips the folder's content, with names relative to the folder.
            assertEquals( uploaded, unzip( zip.body() ) );

            String sub = (String)entries.get( "sub" ).get( "id" );
            // downloadmulti answers an id that drive.download accepts like an entry id, and the
            // ZIP holds the same names and contents as the folder download.
            Map<String, Object> multi = client.ok( "drive.downloadmulti", map( "parentID", folder, "ids", List.of( up, sub ) ) );
            HttpResponse<byte[]> both = download( client, (String)multi.get( "id" ) );
            assertEquals( 200, both.statusCode() );
            assertEquals( uploaded, unzip( both.body() ) );
        }
    }

    @Test
    public void zipThenUnzip() throws Exception
    {
        try( GuiClient client = new GuiClient( "alice" ) )
        {
            String home = connect( client );
            String folder = createFolder( client, home, "wg-zip" );
            // The ZIP is stored in the folder it packs; only a.txt and inner are listed, so
            // pack.zip itself is not inside.
            String zip = zipOfFolder( client, folder, folder, "pack.zip" );
            assertEquals( PACKED, unzip( download( client, zip ).body() ) );

            String target = createFolder( client, home, "wg-unzip" );
            // The archive is unpacked into a new folder whose download must equal PACKED again.
            Object unzipTask = client.ok( "drive.unzipentry", map( "id", zip, "targetID", target, "pollingID", client.pollingID ) );
            assertEquals( "finished", taskEnd( client, unzipTask ).get( "state" ) );
            assertEquals( PACKED, unzip( download( client, target ).body() ) );

            // an empty folder as the last entry of the archive
            String empty = createFolder( client, target, "empty" );
            // An archive of just an empty folder yields the single entry "empty/".
            Object emptyTask = client.ok( "drive.zipentry", map( "parentID", target, "ids", List.of( empty ), "targetID", target, "zipFileName", "empty.zip",
                                                                 "pollingID", client.pollingID ) );
            assertEquals( "finished", taskEnd( client, emptyTask ).get( "state" ) );
            assertEquals( Map.of( "empty/", "" ), unzip( download( client, (String)list( client, target ).get( "empty.zip" ).get( "id" ) ).body() ) );
        }
    }

    @Test
    @SuppressWarnings( "unchecked" )
    public void layoutViewSettingsAndSortingAreStoredPerUser() throws Exception
    {
        try( GuiClient client = new GuiClient( "bob" ) )
        {
            String home = connect( client );
            // Sent without awaiting an answer; the stored values are read back by the next
            // connect, including the sorting of the listFolder below.
            client.send( "drive.store.layout", map( "fields", List.of( map( "key", "name" ), map( "key", "lastmodified" ) ) ) );
            client.send( "drive.store.viewsettings", map( "detailsVisible", false, "listView", false, "showTitle", true ) );
            createFolder( client, home, "wg-sorted" );
            client.send( "drive.listFolder", map( "id", home, "windowSize", 10, "sortBy", "size", "ascending", false ) );
            client.await( "drive.folderContents", "parentID", home );
        }
        // A fresh client for the same user receives the stored layout, view settings and sorting
        // in its connect answer.
        try( GuiClient client = new GuiClient( "bob" ) )
        {
            Map<String, Object> connect = client.connect();
            assertEquals( map( "fields", List.of( map( "key", "name" ), map( "key", "lastmodified" ) ) ), connect.get( "listlayout" ) );
            // the search results keep their own layout with the folder of each hit
            assertEquals( map( "fields", List.of( map( "key", "name" ), map( "key", "size" ), map( "key", "lastmodified" ), map( "key", "parentpath" ) ) ),
                          connect.get( "searchresultlayout" ) );
            assertEquals( map( "detailsVisible", false, "listView", false, "showTitle", true ), connect.get( "viewSettings" ) );
            assertEquals( map( "sortBy", "size", "ascending", false ), connect.get( "listsorting" ) );
        }
        try( GuiClient client = new GuiClient( "alice" ) )
        {
            Map<String, Object> connect = client.connect();
            // Another user's settings are untouched; the check allows any value except false.
            assertNotEquals( false, ((Map<String, Object>)connect.get( "viewSettings" )).get( "listView" ) );
        }
    }

    @Test
    @SuppressWarnings( "unchecked" )
    public void uploadOfATakenNameAsksThenOverwrites() throws Exception
    {
        try( GuiClient client = new GuiClient( "alice" ) )
        {
            String home = connect( client );
            String folder = createFolder( client, home, "wg-upconflict" );
            // The JSON is left open so the test can append overwriteIDs before closing it.
            String data = "{\"parentId\":\"" + folder + "\",\"pollingID\":\"" + client.pollingID + "\",\"attachments\":[{\"name\":\"c.txt\",\"size\":3}]";
            // An upload without a clash answers the body "null".
            assertEquals( "null", upload( client, data + "}", "one" ).body() );
            String existing = (String)list( client, folder ).get( "c.txt" ).get( "id" );

            HttpResponse<String> again = upload( client, data + "}", "two" );
            assertEquals( 200, again.statusCode() );
            // The repeated upload answers 200 with a conflict list; the stored content stays
            // "one".
            Map<String, Object> conflict = ((List<Map<String, Object>>)((Map<String, Object>)new Json().fromJson( again.body(), Map.class ))
                            .get( "conflicts" )).get( 0 );
            assertEquals( "alreadyExists", conflict.get( "conflict" ) );
            assertEquals( existing, ((Map<String, Object>)conflict.get( "existing" )).get( "id" ) );
            assertEquals( "one", read( "alice", existing ) );

            // Naming the existing id in overwriteIDs replaces the content in place: same id, new
            // content, still one entry.
            assertEquals( "null", upload( client, data + ",\"overwriteIDs\":[\"" + existing + "\"]}", "two" ).body() );
            assertEquals( "two", read( "alice", existing ) );
            assertEquals( 1, list( client, folder ).size() );
        }
    }

    @Test
    public void moveIntoItsOwnSubfolderEndsWithAConflict() throws Exception
    {
        try( GuiClient client = new GuiClient( "alice" ) )
        {
            String home = connect( client );
            String folder = createFolder( client, home, "wg-self" );
            String sub = createFolder( client, folder, "sub" );
            // Moves a folder into its own subfolder.
            Map<String, Object> end = taskEnd( client, client.ok( "drive.move", map( "parentID", home, "ids", List.of( folder ), "targetID", sub, "pollingID", client.pollingID ) ) );
            assertEquals( "conflicts", end.get( "state" ) );
            Map<String, Object> conflict = conflicts( end ).get( 0 );
            assertEquals( "samepath", conflict.get( "conflict" ) );
            // Only "skip" is offered as a resolution, and the folder stays where it was under the
            // same id.
            assertEquals( List.of( "skip" ), conflict.get( "resolutions" ) );
            assertEquals( folder, list( client, home ).get( "wg-self" ).get( "id" ) );
        }
    }

    @Test
    public void otherUsersEntriesStayOutOfReach() throws Exception
    {
        try( GuiClient alice = new GuiClient( "alice" ); GuiClient bob = new GuiClient( "bob" ) )
        {
            String home = connect( alice );
            connect( bob );
            String folder = createFolder( alice, home, "wg-private" );
            String file = file( "alice", folder, "secret.txt", "secret" ).getID();

            // Another user gets 403 on upload into the folder, 400 on rename and 400 on download.
            HttpResponse<String> upload = upload( bob, "{\"parentId\":\"" + folder + "\",\"attachments\":[{\"name\":\"b.txt\",\"size\":1}]}", "b" );
            assertEquals( 403, upload.statusCode(), upload.body() );
            assertEquals( 400, bob.call( "drive.renameEntry", map( "id", folder, "name", "taken" ) ).statusCode() );
            HttpResponse<byte[]> download = download( bob, file );
            assertEquals( 400, download.statusCode() );
            // The file name "secret.txt" in the error body would pass; only the content written as
            // a quoted string fails.
            assertFalse( new String( download.body(), StandardCharsets.UTF_8 ).contains( "secret\"" ) );
            // a delete of entries the user cannot see ends without error and deletes nothing
            Object delete = bob.ok( "drive.deleteentry", map( "parentID", folder, "ids", List.of( file ), "pollingID", bob.pollingID ) );
            assertEquals( "finished", taskEnd( bob, delete ).get( "state" ) );

            // Nothing of the other user's requests changed the folder or its content.
            assertEquals( List.of( "secret.txt" ), List.copyOf( list( alice, folder ).keySet() ) );
            assertEquals( folder, list( alice, home ).get( "wg-private" ).get( "id" ) );
        }
    }

    @Test
    public void serviceMethodErrorsReachTheClient() throws Exception
    {
        try( GuiClient client = new GuiClient( "alice" ) )
        {
            String home = connect( client );
            String file = file( "alice", createFolder( client, home, "wg-errors" ), "f.txt", "f" ).getID();
            // An unknown method answers 404; a file as copy target, malformed JSON and a blank ZIP
            // name each answer 400, and the copy error names the file.
            assertEquals( 404, client.call( "drive.nosuchmethod", map() ).statusCode() );
            HttpResponse<String> notFolder = client.call( "drive.copy", map( "ids", List.of( file ), "targetID", file ) );
            assertEquals( 400, notFolder.statusCode() );
            assertTrue( notFolder.body().contains( "f.txt" ), notFolder.body() );
            assertEquals( 400, client.post( "?method=drive.createfolder", "application/json", "{bad".getBytes( StandardCharsets.UTF_8 ) ).statusCode() );
            assertEquals( 400, client.call( "drive.zipentry", map( "ids", List.of( file ), "targetID", home, "zipFileName", " " ) ).statusCode() );
        }
    }

    @Test
    public void usersWithoutTheModulesPermissionAreRefused() throws Exception
    {
        // "carol" is refused with 403 on the page and on a service method, while "bob" gets 200.
        assertEquals( 403, GuiClient.get( "carol", "" ).statusCode() );
        assertEquals( 403, GuiClient.call( "carol", "drive.mount.create", map( "provider", "file", "name", "wg-carol", "mountConfig", map() ) ).statusCode() );
        assertEquals( 200, GuiClient.get( "bob", "" ).statusCode() );
    }

    @Test
    public void zipDownloadOfTheSameNameTwiceNumbersTheSecond() throws Exception
    {
        try( GuiClient client = new GuiClient( "alice" ) )
        {
            String home = connect( client );
            // Two files of the same name, each in a folder of its own.
            String one = file( "alice", createFolder( client, home, "wg-same1" ), "same.txt", "1" ).getID();
            String two = file( "alice", createFolder( client, home, "wg-same2" ), "same.txt", "2" ).getID();
            Map<String, Object> multi = client.ok( "drive.downloadmulti", map( "parentID", home, "ids", List.of( one, two ) ) );
            Map<String, String> zip = unzip( download( client, (String)multi.get( "id" ) ).body() );
            // The second one gets " (2)" before its extension; the TreeMap puts "same (2).txt"
            // first because a space sorts before ".". Which content got which name is not fixed,
            // hence the set comparison.
            assertEquals( List.of( "same (2).txt", "same.txt" ), List.copyOf( zip.keySet() ) );
            assertEquals( Set.of( "1", "2" ), Set.of( zip.get( "same.txt" ), zip.get( "same (2).txt" ) ) );
        }
    }

    @Test
    @SuppressWarnings( "unchecked" )
    public void unzipOverTheSameNamesAsksThenRenamesInEachFolder() throws Exception
    {
        try( GuiClient client = new GuiClient( "alice" ) )
        {
            String home = connect( client );
            String folder = createFolder( client, home, "wg-unzipagain" );
            // The ZIP goes to home, so unpacking it into folder meets the existing a.txt and
            // inner.
            String zip = zipOfFolder( client, folder, home, "wg-again.zip" );
            String inner = (String)list( client, folder ).get( "inner" ).get( "id" );

            Map<String, Object> unzip = map( "id", zip, "targetID", folder, "pollingID", client.pollingID );
            Map<String, Object> end = taskEnd( client, client.ok( "drive.unzipentry", unzip ) );
            assertEquals( "conflicts", end.get( "state" ) );
            // The ids of the existing entries the conflicts name are collected for the rename
            // below.
            List<String> existing = conflicts( end ).stream()
                            .map( c -> (String)((Map<String, Object>)c.get( "existing" )).get( "id" ) ).toList();
            assertEquals( 2, existing.size() );

            // an overwrite of the folder alone leaves the file in it as a conflict, not as an error
            unzip.put( "overwriteIDs", List.of( inner ) );
            assertEquals( "conflicts", taskEnd( client, client.ok( "drive.unzipentry", unzip ) ).get( "state" ) );

            unzip.remove( "overwriteIDs" );
            // Renaming with the existing ids merges inner and numbers the clashing files, giving
            // "a (2).txt" and "inner/b (2).txt" beside the originals.
            unzip.put( "renameIDs", existing );
            assertEquals( "finished", taskEnd( client, client.ok( "drive.unzipentry", unzip ) ).get( "state" ) );
            assertEquals( Map.of( "a.txt", "alpha", "a (2).txt", "alpha", "inner/", "", "inner/b.txt", "beta", "inner/b (2).txt", "beta" ),
                          unzip( download( client, folder ).body() ) );
        }
    }

    @Test
    public void unzipOverAFileOfAFolderNameReplacesItOnOverwrite() throws Exception
    {
        try( GuiClient client = new GuiClient( "alice" ) )
        {
            String home = connect( client );
            String zip = zipOfFolder( client, createFolder( client, home, "wg-typesrc" ), home, "wg-type.zip" );
            String target = createFolder( client, home, "wg-typetarget" );
            // A file named "inner" in the target clashes with the archive's folder of the same
            // name.
            String innerFile = file( "alice", target, "inner", "a file" ).getID();

            Map<String, Object> unzip = map( "id", zip, "targetID", target, "pollingID", client.pollingID );
            assertEquals( "conflicts", taskEnd( client, client.ok( "drive.unzipentry", unzip ) ).get( "state" ) );
            // Overwriting the file's id replaces it with the folder, and the target then holds
            // exactly PACKED.
            unzip.put( "overwriteIDs", List.of( innerFile ) );
            assertEquals( "finished", taskEnd( client, client.ok( "drive.unzipentry", unzip ) ).get( "state" ) );
            assertEquals( PACKED, unzip( download( client, target ).body() ) );
        }
    }

    @Test
    public void zipLeavesOutASkippedFolder() throws Exception
    {
        try( GuiClient client = new GuiClient( "alice" ) )
        {
            String home = connect( client );
            String folder = createFolder( client, home, "wg-zipskip" );
            String a = file( "alice", folder, "a.txt", "alpha" ).getID();
            String inner = createFolder( client, folder, "inner" );
            file( "alice", inner, "b.txt", "beta" );
            // skipIDs leaves inner out of the archive, so the ZIP holds only a.txt.
            Object zipTask = client.ok( "drive.zipentry", map( "parentID", folder, "ids", List.of( a, inner ), "targetID", folder, "zipFileName", "skip.zip",
                                                               "skipIDs", List.of( inner ), "pollingID", client.pollingID ) );
            assertEquals( "finished", taskEnd( client, zipTask ).get( "state" ) );
            assertEquals( Map.of( "a.txt", "alpha" ), unzip( download( client, (String)list( client, folder ).get( "skip.zip" ).get( "id" ) ).body() ) );
        }
    }
}
