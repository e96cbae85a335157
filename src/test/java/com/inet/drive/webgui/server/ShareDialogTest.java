package com.inet.drive.webgui.server;

import static org.junit.jupiter.api.Assertions.*;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import com.inet.drive.TestHost;
import com.inet.drive.api.DriveEntry;
import com.inet.drive.server.sharing.ShareManager;
import com.inet.id.GUID;

/**
 * The share dialog of the web GUI: drive.share loads it, drive.share.create saves users, groups and anonymous links.
 */
public class ShareDialogTest
{
    private static Map<String, Object> link( String id, String password )
    {
        return password == null ? Map.of( "id", id, "permissions", List.of( "VIEWER" ) ) : Map.of( "id", id, "permissions", List.of( "VIEWER" ), "password", password );
    }

    @Test
    public void createShareWithAnonymousLinkThenOpenItWithoutSignIn() throws Exception
    {
        DriveEntry folder = Gui.homeFolder( "alice", "share-link" );
        Map<String, Object> dialog = Gui.ok( "alice", "drive.share", Map.of( "id", folder.getID() ) );
        assertEquals( List.of(), dialog.get( "shareLinks" ) );
        assertEquals( List.of( "VIEWER", "EDITOR" ), dialog.get( "allowedPermissionKeys" ) );

        String linkId = "s_" + GUID.generateNew();
        Gui.ok( "alice", "drive.share.create", Map.of( "id", folder.getID(), "shareLinks", List.of( link( linkId, null ) ) ) );

        List<?> links = (List<?>)Gui.ok( "alice", "drive.share", Map.of( "id", folder.getID() ) ).get( "shareLinks" );
        assertEquals( 1, links.size() );
        Map<?, ?> saved = (Map<?, ?>)links.get( 0 );
        assertEquals( linkId, saved.get( "id" ) );
        assertEquals( List.of( "VIEWER" ), saved.get( "permissions" ) );
        assertEquals( TestHost.user( "alice" ).toString(), saved.get( "creatorID" ) );
        assertTrue( ShareManager.getInstance().isValidAnonymousLink( linkId ) );

        HttpResponse<String> visit = HttpClient.newHttpClient().send( HttpRequest.newBuilder( URI.create( "http://127.0.0.1:" + TestHost.port() + "/drive/entry/" + linkId ) ).build(),
                                                                     HttpResponse.BodyHandlers.ofString() );
        assertEquals( 200, visit.statusCode(), visit.body() );
    }

    @Test
    public void savingAgainUpdatesKeptLinksAndDropsMissingOnes() throws Exception
    {
        DriveEntry folder = Gui.homeFolder( "alice", "share-update" );
        String first = "s_" + GUID.generateNew();
        String second = "s_" + GUID.generateNew();
        Gui.ok( "alice", "drive.share.create", Map.of( "id", folder.getID(), "shareLinks", List.of( link( first, null ), link( second, null ) ) ) );
        Gui.ok( "alice", "drive.share.create", Map.of( "id", folder.getID(), "shareLinks", List.of( link( second, "  secret " ) ) ) );

        List<?> links = (List<?>)Gui.ok( "alice", "drive.share", Map.of( "id", folder.getID() ) ).get( "shareLinks" );
        assertEquals( 1, links.size() );
        assertEquals( second, ((Map<?, ?>)links.get( 0 )).get( "id" ) );
        assertEquals( "secret", ((Map<?, ?>)links.get( 0 )).get( "password" ) );
        assertFalse( ShareManager.getInstance().isValidAnonymousLink( first ) );
    }

    @Test
    public void userSharesNeedTheUsersAndGroupsManager() throws Exception
    {
        String bob = TestHost.user( "bob" ).toString();
        Map<String, Object> bobViewer = Map.of( "key", bob, "permissions", List.of( "VIEWER" ) );

        DriveEntry aliceFolder = Gui.homeFolder( "alice", "share-users-alice" );
        Gui.ok( "alice", "drive.share.create", Map.of( "id", aliceFolder.getID(), "users", List.of( bobViewer ) ) );
        assertEquals( List.of(), Gui.ok( "alice", "drive.share", Map.of( "id", aliceFolder.getID() ) ).get( "users" ) );

        DriveEntry adminFolder = Gui.homeFolder( "admin", "share-users-admin" );
        Gui.ok( "admin", "drive.share.create", Map.of( "id", adminFolder.getID(), "users", List.of( bobViewer ) ) );
        List<?> users = (List<?>)Gui.ok( "admin", "drive.share", Map.of( "id", adminFolder.getID() ) ).get( "users" );
        assertEquals( 1, users.size() );
        assertEquals( bob, ((Map<?, ?>)users.get( 0 )).get( "key" ) );
        assertEquals( "bob", ((Map<?, ?>)users.get( 0 )).get( "displayName" ) );
    }

    @Test
    public void othersCannotOpenTheDialog() throws Exception
    {
        DriveEntry folder = Gui.homeFolder( "alice", "share-denied" );
        assertEquals( 400, Gui.call( "bob", "drive.share", Map.of( "id", folder.getID() ) ).statusCode() );
        assertEquals( 400, Gui.call( "bob", "drive.share.create", Map.of( "id", folder.getID(), "shareLinks", List.of( link( "s_" + GUID.generateNew(), null ) ) ) ).statusCode() );
        assertEquals( 403, Gui.call( "carol", "drive.share", Map.of( "id", folder.getID() ) ).statusCode() );
        assertEquals( 400, Gui.call( "alice", "drive.share", Map.of( "id", "nosuchentry" ) ).statusCode() );
    }
}
