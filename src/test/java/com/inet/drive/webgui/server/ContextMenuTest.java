/*
 * Tests the context menus of the web GUI through a socket client that signs in as a given user.
 * The `menus` helper turns the server's answers into a set of action keys and a default action,
 * and each test compares that set for one entry. The entries are a plain file, a real zip archive,
 * a user's home folder and a folder at the drive root that the admin creates. Together they check
 * which menu entries are offered, hidden or made the default for each kind of entry and user.
 */
package com.inet.drive.webgui.server;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;

import com.inet.drive.TestHost;
import com.inet.drive.api.Drive;
import com.inet.drive.api.DriveEntry;
import com.inet.drive.api.feature.Folder;
import com.inet.drive.api.feature.MetaData;
import com.inet.drive.webgui.GuiClient;
import com.inet.usersandgroups.api.user.UserAccountScope;

/**
 * The context menus of the web GUI: drive.connect sends all menus in order, every entry names the ones it gets.
 */
public class ContextMenuTest
{
    /** The action keys of the menus that an entry gets, and its default action (or null). */
    private record Menus(Set<Object> actions, Object defaultAction)
    {
    }

    /**
     * Opens one socket session and resolves menu indices against the list that `connect` returns.
     * The `drive.singleentry` answer names its menus only as indices into that list. So an
     * `activeExtensions` value of 3 becomes `all.get(3)`'s `actionKey`, and the whole lookup must
     * run inside the same session.
     */
    private static Menus menus( String user, String id ) throws Exception
    {
        try( GuiClient ws = new GuiClient( user ) )
        {
            List<?> all = (List<?>)ws.connect().get( "extensions" );
            ws.send( "drive.singleentry", Map.of( "id", id ) );
            Map<?, ?> entry = (Map<?, ?>)ws.await( "drive.singleentry" );
            // A `TreeSet` makes the result independent of the order the server sends, so the tests
            // can compare it with a fixed set. Repeated indices collapse into one key.
            Set<Object> actions = new TreeSet<>();
            for( Object index : (List<?>)entry.get( "activeExtensions" ) )
            {
                actions.add( ((Map<?, ?>)all.get( ((Number)index).intValue() )).get( "actionKey" ) );
            }
            // A negative `defaultAction` means the entry has no default, and the method then
            // returns null instead of indexing the list. For example, -1 gives null, while 0 gives
            // the first menu's key.
            int defaultAction = ((Number)entry.get( "defaultAction" )).intValue();
            return new Menus( actions, defaultAction < 0 ? null : ((Map<?, ?>)all.get( defaultAction )).get( "actionKey" ) );
        }
    }

    /**
     * Builds a valid archive in memory with one entry, `inner.txt`, so that the server sees real
     * zip content rather than just a `.zip` name.
     */
    private static byte[] zip() throws Exception
    {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try( ZipOutputStream zip = new ZipOutputStream( bytes ) )
        {
            zip.putNextEntry( new ZipEntry( "inner.txt" ) );
            zip.write( GuiClient.bytes( "inner" ) );
        }
        // The bytes are read only after the try block, because closing the `ZipOutputStream`
        // writes the archive's trailing directory. Without it the archive would be incomplete.
        return bytes.toByteArray();
    }

    @Test
    public void menusOfAFileAndOfAZip() throws Exception
    {
        DriveEntry folder = GuiClient.homeFolder( "alice", "menus-file" );
        DriveEntry file = GuiClient.file( "alice", folder.getID(), "notes.txt", "notes" );
        DriveEntry zip = GuiClient.file( "alice", folder.getID(), "pack.zip", zip() );

        Menus fileMenus = menus( "alice", file.getID() );
        // The exact set pins down that a plain text file gets eight actions, with neither
        // `drive.unzip` nor `drive.permissions` among them. `assertNull` then shows it has no
        // default action.
        assertEquals( new TreeSet<>( List.of( "drive.copy", "drive.copypath", "drive.delete", "drive.download", "drive.move", "drive.rename", "drive.share", "drive.zip" ) ),
                      fileMenus.actions() );
        assertNull( fileMenus.defaultAction() );

        Menus zipMenus = menus( "alice", zip.getID() );
        // For the archive, `drive.zip` is replaced by `drive.unzip`, which also becomes the action
        // run by default.
        assertTrue( zipMenus.actions().contains( "drive.unzip" ) );
        assertFalse( zipMenus.actions().contains( "drive.zip" ) );
        assertEquals( "drive.unzip", zipMenus.defaultAction() );
    }

    @Test
    public void homeFolderKeepsItsNameAndPlace() throws Exception
    {
        // `homeFolder` creates a folder inside alice's home. Its parent id is therefore the home
        // folder itself, which is the entry tested here.
        String home = GuiClient.homeFolder( "alice", "menus-home" ).getMetaData( MetaData.PARENT_ID );
        Set<Object> actions = menus( "alice", home ).actions();
        assertFalse( actions.contains( "drive.rename" ) );
        assertFalse( actions.contains( "drive.move" ) );
        assertFalse( actions.contains( "drive.delete" ) );
        assertFalse( actions.contains( "drive.permissions" ) );
        // Copying the home folder stays allowed, even though renaming, moving, deleting and
        // editing its permissions are not.
        assertTrue( actions.contains( "drive.copy" ) );
    }

    @Test
    public void permissionsAndShareOnlyForEditorsOutsideTheirHome() throws Exception
    {
        String id;
        // The folder is created as admin directly under the drive root, outside every home, so
        // alice reaches it only through the permissions it inherits.
        try( UserAccountScope scope = TestHost.as( "admin" ) )
        {
            id = Drive.getInstance().resolve( "/" ).getFeature( Folder.class ).createChild( "menus-root" ).getID();
        }
        // The admin, who created the folder, gets both permission and share actions. Alice,
        // checked next, gets neither.
        Set<Object> admin = menus( "admin", id ).actions();
        assertTrue( admin.contains( "drive.permissions" ) );
        assertTrue( admin.contains( "drive.share" ) );
        Set<Object> viewer = menus( "alice", id ).actions();
        assertFalse( viewer.contains( "drive.permissions" ) );
        assertFalse( viewer.contains( "drive.share" ) );
    }
}
