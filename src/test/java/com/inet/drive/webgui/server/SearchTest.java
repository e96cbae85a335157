package com.inet.drive.webgui.server;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import com.inet.drive.api.DriveEntry;

/**
 * Search of the web GUI: suggestions while typing (drive.loadsuggestions) and the search itself (web socket drive.search).
 */
public class SearchTest
{
    private static List<?> suggestions( String user, String term ) throws Exception
    {
        return ((List<?>)Gui.ok( user, "drive.loadsuggestions", Map.of( "searchTerm", term ) ).get( "values" )).stream().map( v -> ((Map<?, ?>)v).get( "value" ) ).toList();
    }

    /** Waits until the owner finds the new entries (the index hears of them asynchronously), then asks as the user. */
    private static List<?> suggestionsWhenIndexed( String owner, String user, String term, int count ) throws Exception
    {
        for( int i = 0; i < 50 && suggestions( owner, term ).size() < count; i++ )
        {
            Thread.sleep( 100 );
        }
        return suggestions( user, term );
    }

    private static List<?> search( String user, String term ) throws Exception
    {
        try( WsClient ws = new WsClient( user ) )
        {
            ws.send( "drive.search", Map.of( "id", term, "windowSize", 50 ) );
            return (List<?>)((Map<?, ?>)ws.await( "drive.folderContents" )).get( "entries" );
        }
    }

    @Test
    public void suggestThenSearchOwnFile() throws Exception
    {
        DriveEntry folder = Gui.homeFolder( "alice", "search-own" );
        DriveEntry file = Gui.file( "alice", folder, "zebrafinch.txt", Gui.bytes( "notes about birds" ) );

        List<?> values = suggestionsWhenIndexed( "alice", "alice", "zebraf", 2 );
        assertTrue( values.contains( "zebrafinch.txt" ), values.toString() );
        assertTrue( values.contains( "/Home/search-own/zebrafinch.txt" ), values.toString() );

        List<?> entries = search( "alice", "zebrafinch" );
        assertEquals( 1, entries.size() );
        Map<?, ?> found = (Map<?, ?>)entries.get( 0 );
        assertEquals( file.getID(), found.get( "id" ) );
        assertEquals( folder.getID(), found.get( "pID" ) );
        assertEquals( "/Home/search-own/", found.get( "pp" ) );
    }

    @Test
    public void othersFindNothingOfAPrivateFile() throws Exception
    {
        DriveEntry folder = Gui.homeFolder( "alice", "search-private" );
        Gui.file( "alice", folder, "okapisecret.txt", Gui.bytes( "private" ) );
        assertEquals( List.of(), suggestionsWhenIndexed( "alice", "bob", "okapisec", 2 ) );
        assertEquals( List.of(), search( "bob", "okapisecret" ) );
    }

    @Test
    public void atMostFifteenSuggestions() throws Exception
    {
        DriveEntry folder = Gui.homeFolder( "alice", "search-many" );
        for( int i = 0; i < 12; i++ )
        {
            Gui.file( "alice", folder, "quokka" + i + ".txt", Gui.bytes( "x" ) );
        }
        assertEquals( 15, suggestionsWhenIndexed( "alice", "alice", "quokka", 15 ).size() );
    }
}
