/*
 * Tests the permissions dialog of the web GUI. Folders are created at the drive root as admin so
 * that they inherit the root's permissions. The tests then load and set permissions as different
 * users. They cover the full and short forms of the loaded dialog, a warning step before a user
 * removes their own edit right, and the refusal of the root, of a user's own home, and of users
 * who may only read.
 */
package com.inet.drive.webgui.server;

import static org.junit.jupiter.api.Assertions.*;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import com.inet.drive.TestHost;
import com.inet.drive.api.Drive;
import com.inet.drive.api.feature.Folder;
import com.inet.drive.webgui.GuiClient;
import com.inet.usersandgroups.UserStore;
import com.inet.usersandgroups.api.user.UserAccountScope;

/**
 * The permissions dialog of the web GUI: drive.permissions loads it, drive.permissions.set writes the permissions.
 */
public class PermissionsDialogTest
{
    /**
     * Creates the folder as admin and returns only its id. The admin scope ends when the method
     * returns.
     */
    private static String rootFolder( String name ) throws Exception
    {
        try( UserAccountScope scope = TestHost.as( "admin" ) )
        {
            return Drive.getInstance().resolve( "/" ).getFeature( Folder.class ).createChild( name ).getID();
        }
    }

    /**
     * The group is sent by its id as a string, not by its name, together with the list of
     * permission keys.
     */
    private static Map<String, Object> team( String... permissions )
    {
        return Map.of( "key", UserStore.get().groupByName( "team" ).id.toString(), "permissions", List.of( permissions ) );
    }

    /**
     * Reduces a list of permission rows to their keys, so that lists can be compared without
     * looking at the permissions they hold.
     */
    private static List<?> keys( Object entries )
    {
        return ((List<?>)entries).stream().map( e -> ((Map<?, ?>)e).get( "key" ) ).toList();
    }

    @Test
    public void loadInheritedThenSetOwnPermissions() throws Exception
    {
        String id = rootFolder( "perm-set" );
        // A new folder inherits its permissions, so its own groups match the inherited ones. The
        // admin may change them, so the dialog is not read-only.
        Map<String, Object> loaded = GuiClient.ok( "admin", "drive.permissions", Map.of( "id", id ) );
        assertEquals( Boolean.TRUE, loaded.get( "inherit" ) );
        assertEquals( Boolean.FALSE, loaded.get( "readOnly" ) );
        assertEquals( keys( loaded.get( "groupsInherit" ) ), keys( loaded.get( "groups" ) ) );
        assertEquals( List.of( TestHost.user( "admin" ).toString() ), keys( loaded.get( "users" ) ) );

        // A null answer from `drive.permissions.set` means the permissions were written without a
        // warning.
        assertNull( GuiClient.ok( "admin", "drive.permissions.set", Map.of( "id", id, "inherit", false, "groups", List.of( team( "VIEWER", "EDITOR" ) ) ) ) );

        // With inheritance turned off, only the group that was set remains on the folder.
        assertEquals( List.of( UserStore.get().groupByName( "team" ).id.toString() ), keys( GuiClient.ok( "admin", "drive.permissions", Map.of( "id", id ) ).get( "groups" ) ) );

        // users without the users-and-groups manager get the short form: the permissions of all users and a summary
        Map<String, Object> bobView = GuiClient.ok( "bob", "drive.permissions", Map.of( "id", id ) );
        // bob may still edit after the change. His short form lists no groups and no public
        // permissions, and it carries a summary label instead.
        assertEquals( Boolean.FALSE, bobView.get( "inherit" ) );
        assertEquals( Boolean.FALSE, bobView.get( "readOnly" ) );
        assertEquals( List.of(), bobView.get( "groups" ) );
        assertEquals( List.of(), bobView.get( "publicPermissions" ) );
        assertNotNull( bobView.get( "mixedLabelOnEntry" ) );
        // carol is refused with 403, unlike the 400 answers used for entries that are invalid for
        // the request.
        assertEquals( 403, GuiClient.call( "carol", "drive.permissions", Map.of( "id", id ) ).statusCode() );

        // Setting `inherit` back to true needs no list of groups, and the next load reports the
        // folder as inheriting again.
        assertNull( GuiClient.ok( "admin", "drive.permissions.set", Map.of( "id", id, "inherit", true ) ) );
        assertEquals( Boolean.TRUE, GuiClient.ok( "admin", "drive.permissions", Map.of( "id", id ) ).get( "inherit" ) );
    }

    @Test
    public void lockingOneselfOutWarnsFirstAndWritesOnlyWhenConfirmed() throws Exception
    {
        String id = rootFolder( "perm-lockout" );
        GuiClient.ok( "admin", "drive.permissions.set", Map.of( "id", id, "inherit", false, "groups", List.of( team( "VIEWER", "EDITOR" ) ) ) );

        Map<String, Object> viewersOnly = Map.of( "id", id, "inherit", false, "publicPermissions", List.of( "VIEWER" ) );
        // Both changes would take away bob's own edit right, so the server answers with
        // `warningText` instead of writing. The next load, still not read-only, proves nothing was
        // written.
        assertNotNull( GuiClient.ok( "bob", "drive.permissions.set", viewersOnly ).get( "warningText" ) );
        Map<String, Object> nobody = Map.of( "id", id, "inherit", false, "publicPermissions", List.of() );
        assertNotNull( GuiClient.ok( "bob", "drive.permissions.set", nobody ).get( "warningText" ) );
        assertEquals( Boolean.FALSE, GuiClient.ok( "bob", "drive.permissions", Map.of( "id", id ) ).get( "readOnly" ) );

        // The map is copied into a `HashMap` because `Map.of` maps cannot be changed. Only the
        // added `ignoreWarnings` flag makes the same change take effect.
        Map<String, Object> confirmed = new HashMap<>( viewersOnly );
        confirmed.put( "ignoreWarnings", true );
        assertNull( GuiClient.ok( "bob", "drive.permissions.set", confirmed ) );
        Map<String, Object> after = GuiClient.ok( "bob", "drive.permissions", Map.of( "id", id ) );
        // After the confirmed write, bob can only view, and the dialog shows it as read-only.
        assertEquals( Boolean.TRUE, after.get( "readOnly" ) );
        assertEquals( List.of( "VIEWER" ), after.get( "publicPermissions" ) );
    }

    @Test
    public void rootAndOwnHomeAreRefused() throws Exception
    {
        // `"Drive"` is the id of the root, whose permissions cannot be set, so the request gets
        // 400.
        assertEquals( 400, GuiClient.call( "admin", "drive.permissions.set", Map.of( "id", "Drive", "inherit", true ) ).statusCode() );
        String home = GuiClient.homeFolder( "alice", "perm-home" ).getID();
        // A user cannot open the permissions of a folder in their own home.
        assertEquals( 400, GuiClient.call( "alice", "drive.permissions", Map.of( "id", home ) ).statusCode() );
        String other = rootFolder( "perm-readonly" );
        assertEquals( Boolean.TRUE, GuiClient.ok( "alice", "drive.permissions", Map.of( "id", other ) ).get( "readOnly" ) );
        // alice sees the root-level folder as read-only, and her attempt to set its permissions is
        // refused with 400.
        assertEquals( 400, GuiClient.call( "alice", "drive.permissions.set", Map.of( "id", other, "inherit", false, "publicPermissions", List.of( "VIEWER" ) ) ).statusCode() );
    }
}
