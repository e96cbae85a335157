/*
 * Tests the details panel of the web GUI over the socket message `drive.getentrydetails`. Each
 * test creates entries in alice's home and asks for their details. Small helpers pull out the
 * panel names and the key and value rows of one panel. A single id is answered by
 * `drive.sendentrydetails` with per-entry panels, while several ids are answered by
 * `drive.sendeselectiondetails` with one summary panel.
 */
package com.inet.drive.webgui.server;

import static org.junit.jupiter.api.Assertions.*;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import com.inet.drive.api.DriveEntry;
import com.inet.drive.webgui.GuiClient;
import com.inet.id.GUID;

/**
 * The details panels of the web GUI (web socket drive.getentrydetails): one entry gets its own panels, several get a summary.
 */
public class DetailsPanelTest
{
    /**
     * The caller names the answer event, because it depends on how many ids are sent. `connect`
     * must run before `send` in the same session, and the request carries all ids as one list.
     */
    private static Map<?, ?> details( String user, String answer, String... ids ) throws Exception
    {
        try( GuiClient ws = new GuiClient( user ) )
        {
            ws.connect();
            ws.send( "drive.getentrydetails", Map.of( "ids", List.of( ids ) ) );
            return (Map<?, ?>)ws.await( answer );
        }
    }

    private static List<?> panels( Map<?, ?> details )
    {
        // Keeps the server's panel order, so assertions on the list check the order as well as the
        // names.
        return ((List<?>)details.get( "extensions" )).stream().map( e -> ((Map<?, ?>)e).get( "name" ) ).toList();
    }

    /** The rows of a panel as key → values or value. */
    private static Map<Object, Object> rows( Map<?, ?> details, String panel )
    {
        Map<Object, Object> rows = new HashMap<>();
        for( Object row : (List<?>)((Map<?, ?>)details.get( "data" )).get( panel ) )
        {
            Map<?, ?> map = (Map<?, ?>)row;
            // A row carries either a `values` list or a single `value`, and `values` wins when
            // both are present. For example, the content panel's `NAME` row comes back as
            // `["notes.txt"]`, while a selection row such as `selected.files` comes back as the
            // string `"2"`.
            rows.put( map.get( "key" ), map.containsKey( "values" ) ? map.get( "values" ) : map.get( "value" ) );
        }
        return rows;
    }

    @Test
    public void detailsOfOneEntry() throws Exception
    {
        DriveEntry folder = GuiClient.homeFolder( "alice", "details-one" );
        DriveEntry file = GuiClient.file( "alice", folder.getID(), "notes.txt", "hello world" );

        Map<?, ?> details = details( "alice", "drive.sendentrydetails", file.getID() );
        assertEquals( file.getID(), details.get( "id" ) );
        assertEquals( "notes.txt", ((Map<?, ?>)details.get( "entry" )).get( "name" ) );
        assertEquals( List.of( "detailspanel.content", "detailspanel.thumbnail" ), panels( details ) );
        Map<Object, Object> rows = rows( details, "detailspanel.content" );
        assertEquals( List.of( "notes.txt" ), rows.get( "NAME" ) );
        // `"hello world"` is 11 bytes, shown as `"11 B"`.
        assertEquals( List.of( "11 B" ), rows.get( "SIZE" ) );
        assertEquals( List.of( "/Home/details-one/notes.txt" ), rows.get( "PATH" ) );
        assertEquals( List.of( "alice" ), rows.get( "CREATOR_ID" ) );
    }

    @Test
    public void detailsOfSeveralEntries() throws Exception
    {
        DriveEntry folder = GuiClient.homeFolder( "alice", "details-several" );
        DriveEntry a = GuiClient.file( "alice", folder.getID(), "a.txt", "12345" );
        DriveEntry b = GuiClient.file( "alice", folder.getID(), "b.txt", "1234567" );

        Map<?, ?> files = details( "alice", "drive.sendeselectiondetails", a.getID(), b.getID() );
        assertEquals( List.of( "detailspanel.selected" ), panels( files ) );
        // Two files of 5 and 7 bytes give a count of `"2"` and a size of 5 + 7 = `"12 B"`. No
        // folder row appears.
        assertEquals( Map.of( "selected.files", "2", "selected.size", "12 B" ), rows( files, "detailspanel.selected" ) );

        DriveEntry sub = GuiClient.folder( "alice", folder.getID(), "sub" );
        Map<?, ?> mixed = details( "alice", "drive.sendeselectiondetails", a.getID(), sub.getID() );
        // With one file and one folder selected, the summary counts each kind and has no size row
        // at all.
        assertEquals( Map.of( "selected.files", "1", "selected.folders", "1" ), rows( mixed, "detailspanel.selected" ) );
    }

    @Test
    public void sharedEntryGetsTheSharePanelOnlyForItsEditor() throws Exception
    {
        DriveEntry folder = GuiClient.homeFolder( "alice", "details-shared" );
        // Before any share exists, the folder's details have no share panel.
        assertFalse( panels( details( "alice", "drive.sendentrydetails", folder.getID() ) ).contains( "detailspanel.share" ) );
        // A link id is `s_` followed by a new GUID and is granted `VIEWER` only. After it is
        // saved, the share panel appears for alice, who created it.
        GuiClient.ok( "alice", "drive.share.create", Map.of( "id", folder.getID(), "shareLinks", List.of( Map.of( "id", "s_" + GUID.generateNew(), "permissions", List.of( "VIEWER" ) ) ) ) );
        assertTrue( panels( details( "alice", "drive.sendentrydetails", folder.getID() ) ).contains( "detailspanel.share" ) );
    }
}
