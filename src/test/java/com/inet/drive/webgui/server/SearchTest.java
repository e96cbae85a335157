/*
 * Tests search in the web GUI, both the suggestions shown while typing and the full search over
 * the socket. The index learns of new files asynchronously. `suggestionsWhenIndexed` therefore
 * polls as the owner until enough suggestions appear, and only then asks as the user under test,
 * so that an empty result for another user cannot come from index lag.
 */
package com.inet.drive.webgui.server;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import com.inet.drive.api.DriveEntry;
import com.inet.drive.webgui.GuiClient;

/**
 * Search of the web GUI: suggestions while typing (drive.loadsuggestions) and the search itself (web socket drive.search).
 */
public class SearchTest
{
    private static List<?> suggestions( String user, String term ) throws Exception
    {
        // The answer holds suggestion objects, and only their `value` strings are kept.
        return ((List<?>)GuiClient.ok( user, "drive.loadsuggestions", Map.of( "searchTerm", term ) ).get( "values" )).stream().map( v -> ((Map<?, ?>)v).get( "value" ) ).toList();
    }

    /** Waits until the owner finds the new entries (the index hears of them asynchronously), then asks as the user. */
    private static List<?> suggestionsWhenIndexed( String owner, String user, String term, int count ) throws Exception
    {
        // The method polls at most 50 times with 100 ms between tries, about 5 seconds in all. It
        // does not fail by itself: if the count is never reached, the last query still runs and
        // the assertions decide.
        for( int i = 0; i < 50 && suggestions( owner, term ).size() < count; i++ )
        {
            Thread.sleep( 100 );
        }
        return suggestions( user, term );
    }

    private static List<?> search( String user, String term ) throws Exception
    {
        try( GuiClient ws = new GuiClient( user ) )
        {
            ws.connect();
            // The search term travels in the `id` field, and `windowSize` limits the answer to 50
            // entries.
            ws.send( "drive.search", Map.of( "id", term, "windowSize", 50 ) );
            // The results arrive as a `drive.folderContents` message, like a folder listing.
            return (List<?>)((Map<?, ?>)ws.await( "drive.folderContents" )).get( "entries" );
        }
    }

    @Test
    public void suggestThenSearchOwnFile() throws Exception
    {
        DriveEntry folder = GuiClient.homeFolder( "alice", "search-own" );
        DriveEntry file = GuiClient.file( "alice", folder.getID(), "zebrafinch.txt", "notes about birds" );

        // The count of 2 waits for both suggestions of one file, its name and its full path, which
        // the next two assertions check.
        List<?> values = suggestionsWhenIndexed( "alice", "alice", "zebraf", 2 );
        assertTrue( values.contains( "zebrafinch.txt" ), values.toString() );
        assertTrue( values.contains( "/Home/search-own/zebrafinch.txt" ), values.toString() );

        List<?> entries = search( "alice", "zebrafinch" );
        assertEquals( 1, entries.size() );
        Map<?, ?> found = (Map<?, ?>)entries.get( 0 );
        assertEquals( file.getID(), found.get( "id" ) );
        assertEquals( folder.getID(), found.get( "pID" ) );
        // `pp` is the parent's path and ends with a slash.
        assertEquals( "/Home/search-own/", found.get( "pp" ) );
    }

    @Test
    public void othersFindNothingOfAPrivateFile() throws Exception
    {
        DriveEntry folder = GuiClient.homeFolder( "alice", "search-private" );
        GuiClient.file( "alice", folder.getID(), "okapisecret.txt", "private" );
        // Because alice is polled first, bob's empty suggestions and empty search reflect access
        // rights and not an index that has not caught up.
        assertEquals( List.of(), suggestionsWhenIndexed( "alice", "bob", "okapisec", 2 ) );
        assertEquals( List.of(), search( "bob", "okapisecret" ) );
    }

    @Test
    public void atMostFifteenSuggestions() throws Exception
    {
        DriveEntry folder = GuiClient.homeFolder( "alice", "search-many" );
        for( int i = 0; i < 12; i++ )
        {
            GuiClient.file( "alice", folder.getID(), "quokka" + i + ".txt", "x" );
        }
        // Twelve files give up to 24 suggestions, a name and a path for each. The answer still has
        // exactly 15.
        assertEquals( 15, suggestionsWhenIndexed( "alice", "alice", "quokka", 15 ).size() );
    }
}
