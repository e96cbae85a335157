package com.inet.drive.webgui;

import static com.inet.drive.webgui.GuiClient.map;
import static com.inet.drive.webgui.GuiClient.enc;
import java.util.*;
import org.junit.jupiter.api.Test;

public class W4aScratchTest
{
    @Test
    @SuppressWarnings( "unchecked" )
    public void explore() throws Exception
    {
        try( GuiClient a = new GuiClient( "alice" ) )
        {
            String home = DriveWebGuiTest.connect( a );
            String f = DriveWebGuiTest.createFolder( a, home, "wgu" );
            String x = DriveWebGuiTest.file( "alice", f, "a.txt", "alpha" );
            String inner = DriveWebGuiTest.createFolder( a, f, "inner" );
            DriveWebGuiTest.file( "alice", inner, "b.txt", "beta" );
            Object zt = a.ok( "drive.zipentry", map( "parentID", f, "ids", List.of( x, inner ), "targetID", home, "zipFileName", "wgu.zip", "pollingID", a.pollingID ) );
            System.out.println( "XY zip " + DriveWebGuiTest.taskEnd( a, zt ).get( "state" ) );
            Object zt2 = a.ok( "drive.zipentry", map( "parentID", f, "ids", List.of( x, inner ), "targetID", home, "zipFileName", "wgu.zip", "pollingID", a.pollingID ) );
            System.out.println( "XY zip-again " + DriveWebGuiTest.taskEnd( a, zt2 ) );
            String zip = (String)DriveWebGuiTest.list( a, home ).get( "wgu.zip" ).get( "id" );
            Map<String, Object> req = map( "id", zip, "targetID", f, "pollingID", a.pollingID );
            Map<String, Object> end = DriveWebGuiTest.taskEnd( a, a.ok( "drive.unzipentry", req ) );
            System.out.println( "XY unzip1 " + end );
            List<String> ids = new ArrayList<>();
            for( Map<String, Object> c : (List<Map<String, Object>>)((Map<String, Object>)end.get( "conflicts" )).get( "conflicts" ) )
            {
                ids.add( (String)((Map<String, Object>)c.get( "existing" )).get( "id" ) );
            }
            req.put( "renameIDs", ids );
            end = DriveWebGuiTest.taskEnd( a, a.ok( "drive.unzipentry", req ) );
            System.out.println( "XY unzip2 " + end );
            System.out.println( "XY result " + DriveWebGuiTest.unzip( a.get( "?method=drive.download&entry=" + enc( f ) ).body() ) );
            Map<String, Object> req4 = map( "id", zip, "targetID", f, "pollingID", a.pollingID, "overwriteIDs", List.of( inner, ids.get( 0 ) ) );
            System.out.println( "XY unzip-overwrite-folder " + DriveWebGuiTest.taskEnd( a, a.ok( "drive.unzipentry", req4 ) ) );
            System.out.println( "XY result " + DriveWebGuiTest.unzip( a.get( "?method=drive.download&entry=" + enc( f ) ).body() ) );
        }
    }
}
