/*
 * Tests the share dialog of the web GUI together with the share mechanism behind it. Shares are
 * created through `drive.share.create` with users, groups or anonymous links, and reloading
 * `drive.share` shows what was actually stored. Some tests open a share in a connected client of
 * the user it is shared with and act on entries through the share. Others visit an anonymous link
 * with a cookie-keeping HTTP client that has no account. The rest check which users may open the
 * dialog, grant which permission types, and remove which parts of a share.
 */
package com.inet.drive.webgui.server;

import static org.junit.jupiter.api.Assertions.*;

import java.net.CookieManager;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import com.inet.drive.TestHost;
import com.inet.drive.api.Drive;
import com.inet.drive.api.DriveEntry;
import com.inet.drive.api.feature.ShareFeature;
import com.inet.drive.server.sharing.ShareManager;
import com.inet.drive.webgui.GuiClient;
import com.inet.id.GUID;
import com.inet.usersandgroups.api.user.UserAccountScope;
import com.inet.usersandgroups.api.user.UserAccountType;
import com.inet.usersandgroups.api.user.UserManager;

/**
 * The share dialog of the web GUI: drive.share loads it, drive.share.create saves users, groups and anonymous links.
 */
public class ShareDialogTest
{
    private static Map<String, Object> link( String id, String password )
    {
        // There are two branches because `Map.of` throws on null values. The password key is
        // therefore left out instead of being set to null.
        return password == null ? Map.of( "id", id, "permissions", List.of( "VIEWER" ) ) : Map.of( "id", id, "permissions", List.of( "VIEWER" ), "password", password );
    }

    private static HttpResponse<String> visit( HttpClient client, String path ) throws Exception
    {
        // The request goes to the local test host on `TestHost.port()`. The client's cookie
        // handler decides whether a session carries over between visits.
        return client.send( HttpRequest.newBuilder( URI.create( "http://127.0.0.1:" + TestHost.port() + path ) ).build(), HttpResponse.BodyHandlers.ofString() );
    }

    /**
     * Shares an admin's folder with alice as editor while her client is connected, then opens the share in her client.
     * @return the id of the share
     */
    private static String openShareAsAlice( GuiClient alice, DriveEntry folder ) throws Exception
    {
        // Connecting before the share is created gives alice a live session that exists while the
        // share is made.
        alice.connect();
        // alice's user id is the key, and she gets both `VIEWER` and `EDITOR` on the folder.
        Map<String, Object> editor = Map.of( "key", TestHost.user( "alice" ).toString(), "permissions", List.of( "VIEWER", "EDITOR" ) );
        GuiClient.ok( "admin", "drive.share.create", Map.of( "id", folder.getID(), "users", List.of( editor ) ) );
        String shareId;
        try( UserAccountScope scope = TestHost.as( "admin" ) )
        {
            // The share id is read as admin from the folder's share feature, because it is created
            // on the server and not by the client.
            shareId = Drive.getInstance().resolve( folder.getID() ).getFeature( ShareFeature.class ).getShareData().getId();
        }
        // The method polls at most 50 times with 100 ms between tries. It carries on even if the
        // share never appears, and the following steps then fail.
        for( int i = 0; i < 50 && !ShareManager.getInstance().getAccessibleShares( TestHost.user( "alice" ) ).contains( shareId ); i++ )
        {
            Thread.sleep( 100 ); // the share manager hears of the share asynchronously
        }
        // Listing the share by its id opens it in alice's client, with `reload` forcing a fresh
        // listing.
        alice.send( "drive.listFolder", Map.of( "id", shareId, "windowSize", 100, "reload", true ) );
        // Awaiting only the contents whose `parentID` is the share skips any other listing message
        // that arrives first.
        alice.await( "drive.folderContents", "parentID", shareId );
        return shareId;
    }

    @Test
    public void editorRenamesAnEntryOfASharedFolder() throws Exception
    {
        DriveEntry folder = GuiClient.homeFolder( "admin", "share-rename" );
        DriveEntry file = GuiClient.file( "admin", folder.getID(), "one.txt", "one" );
        try( GuiClient alice = new GuiClient( "alice" ) )
        {
            String shareId = openShareAsAlice( alice, folder );
            // Entries seen through a share are addressed as share id, `_`, entry id. A null answer
            // means the rename succeeded, and the admin then finds the new name under the entry's
            // plain id.
            assertNull( alice.ok( "drive.renameEntry", Map.of( "id", shareId + "_" + file.getID(), "name", "two.txt" ) ) );
        }
        try( UserAccountScope scope = TestHost.as( "admin" ) )
        {
            assertEquals( "two.txt", Drive.getInstance().resolve( file.getID() ).getName() );
        }
    }

    @Test
    public void anEntryCreatedInASharedFolderReachesItsViewer() throws Exception
    {
        DriveEntry folder = GuiClient.homeFolder( "admin", "share-created" );
        try( GuiClient alice = new GuiClient( "alice" ) )
        {
            String shareId = openShareAsAlice( alice, folder );
            // The file is created by the admin after alice opened the share, so she learns of it
            // only through a pushed update.
            String viewId = shareId + "_" + GuiClient.file( "admin", folder.getID(), "new.txt", "new" ).getID();
            // The awaited update must carry an `append` object whose id is the share-scoped id of
            // the new file.
            alice.await( "drive.list.updateentry", d -> d instanceof Map && ((Map<?, ?>)d).get( "append" ) instanceof Map
                            && viewId.equals( ((Map<?, ?>)((Map<?, ?>)d).get( "append" )).get( "id" ) ) );
        }
    }

    @Test
    public void createShareWithAnonymousLinkThenOpenItWithoutSignIn() throws Exception
    {
        DriveEntry folder = GuiClient.homeFolder( "alice", "share-link" );
        DriveEntry file = GuiClient.file( "alice", folder.getID(), "inside.txt", "inside text" );
        Map<String, Object> dialog = GuiClient.ok( "alice", "drive.share", Map.of( "id", folder.getID() ) );
        // A new folder has no links. It offers exactly `VIEWER` and `EDITOR` as the types that may
        // be granted.
        assertEquals( List.of(), dialog.get( "shareLinks" ) );
        assertEquals( List.of( "VIEWER", "EDITOR" ), dialog.get( "allowedPermissionKeys" ) );

        // The client chooses the link id itself, as `s_` followed by a new GUID.
        String linkId = "s_" + GUID.generateNew();
        GuiClient.ok( "alice", "drive.share.create", Map.of( "id", folder.getID(), "shareLinks", List.of( link( linkId, null ) ) ) );

        List<?> links = (List<?>)GuiClient.ok( "alice", "drive.share", Map.of( "id", folder.getID() ) ).get( "shareLinks" );
        assertEquals( 1, links.size() );
        Map<?, ?> saved = (Map<?, ?>)links.get( 0 );
        assertEquals( linkId, saved.get( "id" ) );
        assertEquals( List.of( "VIEWER" ), saved.get( "permissions" ) );
        // The stored link records its creator by alice's user id, not her name.
        assertEquals( TestHost.user( "alice" ).toString(), saved.get( "creatorID" ) );
        assertTrue( ShareManager.getInstance().isValidAnonymousLink( linkId ) );

        // a visitor without account opens the link, then reads a file of the shared folder in the same session
        HttpClient visitor = HttpClient.newBuilder().cookieHandler( new CookieManager() ).build();
        // The download addresses the file through the link, as link id, `_`, file id.
        String download = "/drive/?method=drive.download&entry=" + linkId + "_" + file.getID();
        // Before the link is visited, the download is refused with 401.
        assertEquals( 401, visit( visitor, download ).statusCode() );
        // This visit answers 200, and the `CookieManager` keeps the session cookie it sets for the
        // following request.
        assertEquals( 200, visit( visitor, "/drive/entry/" + linkId ).statusCode() );
        HttpResponse<String> content = visit( visitor, download );
        assertEquals( 200, content.statusCode() );
        // The body is the file's exact text, read through the link session.
        assertEquals( "inside text", content.body() );
    }

    @Test
    public void savingAgainUpdatesKeptLinksAndDropsMissingOnes() throws Exception
    {
        DriveEntry folder = GuiClient.homeFolder( "alice", "share-update" );
        String first = "s_" + GUID.generateNew();
        String second = "s_" + GUID.generateNew();
        GuiClient.ok( "alice", "drive.share.create", Map.of( "id", folder.getID(), "shareLinks", List.of( link( first, null ), link( second, null ) ) ) );
        // Saving a second time replaces the whole list of links. `first` is not listed, so it is
        // dropped, while `second` is kept and gets a password.
        GuiClient.ok( "alice", "drive.share.create", Map.of( "id", folder.getID(), "shareLinks", List.of( link( second, "  secret " ) ) ) );

        List<?> links = (List<?>)GuiClient.ok( "alice", "drive.share", Map.of( "id", folder.getID() ) ).get( "shareLinks" );
        assertEquals( 1, links.size() );
        assertEquals( second, ((Map<?, ?>)links.get( 0 )).get( "id" ) );
        // The password `"  secret "` is stored trimmed as `"secret"`.
        assertEquals( "secret", ((Map<?, ?>)links.get( 0 )).get( "password" ) );
        // The dropped link no longer works as an anonymous link.
        assertFalse( ShareManager.getInstance().isValidAnonymousLink( first ) );
    }

    @Test
    public void userSharesNeedTheUsersAndGroupsManager() throws Exception
    {
        String bob = TestHost.user( "bob" ).toString();
        Map<String, Object> bobViewer = Map.of( "key", bob, "permissions", List.of( "VIEWER" ) );

        DriveEntry aliceFolder = GuiClient.homeFolder( "alice", "share-users-alice" );
        // alice lacks the users-and-groups manager, so the save is answered without an error, yet
        // no user share is stored.
        GuiClient.ok( "alice", "drive.share.create", Map.of( "id", aliceFolder.getID(), "users", List.of( bobViewer ) ) );
        assertEquals( List.of(), GuiClient.ok( "alice", "drive.share", Map.of( "id", aliceFolder.getID() ) ).get( "users" ) );

        DriveEntry adminFolder = GuiClient.homeFolder( "admin", "share-users-admin" );
        // The admin's identical request is stored, and the dialog shows bob by key and display
        // name.
        GuiClient.ok( "admin", "drive.share.create", Map.of( "id", adminFolder.getID(), "users", List.of( bobViewer ) ) );
        List<?> users = (List<?>)GuiClient.ok( "admin", "drive.share", Map.of( "id", adminFolder.getID() ) ).get( "users" );
        assertEquals( 1, users.size() );
        assertEquals( bob, ((Map<?, ?>)users.get( 0 )).get( "key" ) );
        assertEquals( "bob", ((Map<?, ?>)users.get( 0 )).get( "displayName" ) );
    }

    @Test
    public void onlyTypesTheUserHoldsCanBeGranted() throws Exception
    {
        Map<String, Object> bob = Map.of( "key", TestHost.user( "bob" ).toString(), "permissions", List.of( "VIEWER", "OWNER" ) );
        // erin is created with the `drive`, `drive.share` and `usersandgroupsmanager` permissions,
        // so she may share with users in principle.
        UserManager.getInstance().createUserAccount( "erin", "erin", "Erin", UserAccountType.Standard, List.of( "drive", "drive.share", "usersandgroupsmanager" ), List.of() );
        DriveEntry folder = GuiClient.homeFolder( "erin", "share-types" );
        // Granting `OWNER` along with `VIEWER` is refused with a non-200 status. Because of that,
        // not even the `VIEWER` part is stored, as the empty list of users shows.
        assertNotEquals( 200, GuiClient.call( "erin", "drive.share.create", Map.of( "id", folder.getID(), "users", List.of( bob ) ) ).statusCode() );
        assertEquals( List.of(), GuiClient.ok( "erin", "drive.share", Map.of( "id", folder.getID() ) ).get( "users" ) );
    }

    @Test
    public void removingClearsOnlyWhatTheUserMayManage() throws Exception
    {
        String bob = TestHost.user( "bob" ).toString();
        DriveEntry folder = GuiClient.homeFolder( "admin", "share-remove" );
        String linkId = "s_" + GUID.generateNew();
        // The folder gets both a user share for bob and an anonymous link, so a later removal can
        // be seen to clear one and keep the other.
        GuiClient.ok( "admin", "drive.share.create", Map.of( "id", folder.getID(), "users", List.of( Map.of( "key", bob, "permissions", List.of( "VIEWER" ) ) ),
                                                       "shareLinks", List.of( link( linkId, null ) ) ) );
        // Turning inheritance off and listing alice as editor gives her edit rights on the admin's
        // folder.
        GuiClient.ok( "admin", "drive.permissions.set", Map.of( "id", folder.getID(), "inherit", false, "users",
                                                          List.of( Map.of( "key", TestHost.user( "alice" ).toString(), "permissions", List.of( "VIEWER", "EDITOR" ) ) ) ) );

        // alice may edit the folder and manage links, but not user shares
        GuiClient.ok( "alice", "drive.share.remove", Map.of( "id", folder.getID() ) );
        // After alice's removal, the link is gone, but bob's user share is still there.
        Map<String, Object> dialog = GuiClient.ok( "admin", "drive.share", Map.of( "id", folder.getID() ) );
        assertEquals( List.of(), dialog.get( "shareLinks" ) );
        assertEquals( 1, ((List<?>)dialog.get( "users" )).size() );

        // The admin's removal also clears the user shares.
        GuiClient.ok( "admin", "drive.share.remove", Map.of( "id", folder.getID() ) );
        assertEquals( List.of(), GuiClient.ok( "admin", "drive.share", Map.of( "id", folder.getID() ) ).get( "users" ) );
    }

    @Test
    public void othersCannotOpenTheDialog() throws Exception
    {
        DriveEntry folder = GuiClient.homeFolder( "alice", "share-denied" );
        // bob is not allowed on alice's folder, and both loading and saving answer 400.
        assertEquals( 400, GuiClient.call( "bob", "drive.share", Map.of( "id", folder.getID() ) ).statusCode() );
        assertEquals( 400, GuiClient.call( "bob", "drive.share.create", Map.of( "id", folder.getID(), "shareLinks", List.of( link( "s_" + GUID.generateNew(), null ) ) ) ).statusCode() );
        // carol is refused with 403 even for an entry that exists.
        assertEquals( 403, GuiClient.call( "carol", "drive.share", Map.of( "id", folder.getID() ) ).statusCode() );
        // An unknown id answers 400, even for a user who may share.
        assertEquals( 400, GuiClient.call( "alice", "drive.share", Map.of( "id", "nosuchentry" ) ).statusCode() );
    }
}
