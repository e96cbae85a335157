/*
 * Collects the "Drive" takeout of a user from all registered TakeoutDataProvider instances and
 * checks it. A file written into alice's home must show up in her takeout and must not show up in
 * bob's. The index learns of new entries in the background, so the test re-reads alice's takeout
 * until both files appear. driveTakeout flattens each entry's text lines into "label: line"
 * strings in provider order.
 */
package com.inet.drive.server.mount;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.inet.drive.TestHost;
import com.inet.drive.api.DriveEntry;
import com.inet.drive.api.feature.Folder;
import com.inet.plugin.ServerPluginManager;
import com.inet.usersandgroups.api.takeout.TakeoutData;
import com.inet.usersandgroups.api.takeout.TakeoutDataEntry;
import com.inet.usersandgroups.api.takeout.TakeoutDataProvider;
import com.inet.usersandgroups.api.takeout.TextTakeoutDataEntry;
import com.inet.usersandgroups.api.user.UserAccountScope;
import com.inet.usersandgroups.api.user.UserManager;

/**
 * Takeout of a user's drive data through the registered takeout providers.
 */
public class TakeoutTest
{
    /**
     * @return the lines of the "Drive" takeout of the user, as "label: line"
     */
    private static List<String> driveTakeout( String user )
    {
        List<String> lines = new ArrayList<>();
        // Asks every registered provider, passing the user's account looked up by TestHost.user.
        for( TakeoutDataProvider provider : ServerPluginManager.getInstance().get( TakeoutDataProvider.class ) )
        {
            List<TakeoutData> data = provider.getTakeoutData( UserManager.getInstance().getUserAccount( TestHost.user( user ) ) );
            // A provider may return null, which counts as no takeout data.
            for( TakeoutData takeout : data == null ? List.<TakeoutData> of() : data )
            {
                if( "Drive".equals( takeout.getLabel() ) )
                {
                    for( TakeoutDataEntry entry : takeout.getEntries() )
                    {
                        // Each entry of the "Drive" takeout is cast to TextTakeoutDataEntry; an
                        // entry of another type would throw ClassCastException.
                        for( String line : ((TextTakeoutDataEntry)entry).getLines() )
                        {
                            lines.add( entry.getLabel() + ": " + line );
                        }
                    }
                }
            }
        }
        return lines;
    }

    @Test
    public void exportsTheFilesOfTheUser() throws Exception
    {
        // The folder name carries a nanoTime suffix, so lines can be matched to this run by a
        // contains check.
        String name = "Takeout-" + System.nanoTime();
        try( UserAccountScope scope = TestHost.as( "alice" ) )
        {
            DriveEntry folder = TestHost.home().getFeature( Folder.class ).createChild( name );
            Mounts.write( folder, "t1.txt", "one" );
            Mounts.write( folder, "t2.txt", "two" );
        }
        List<String> lines = List.of();
        // Up to 50 tries of 100 ms, about 5 s, and stops once two lines mention the folder.
        for( int i = 0; i < 50 && lines.stream().filter( l -> l.contains( name ) ).count() < 2; i++ )
        {
            Thread.sleep( 100 ); // the index hears of new entries asynchronously
            lines = driveTakeout( "alice" );
        }
        // the label is the first folder of the path in the drive, the line the rest of the path
        List<String> own = lines.stream().filter( l -> l.contains( name ) ).toList();
        // Expects the two files in this order, below the label "Home"; on failure the message
        // shows all of alice's lines.
        assertEquals( List.of( "Home: " + name + "/t1.txt", "Home: " + name + "/t2.txt" ), own, lines.toString() );
        // bob's takeout, read once, must hold no line with alice's folder name.
        assertTrue( driveTakeout( "bob" ).stream().noneMatch( l -> l.contains( name ) ), "bob's takeout holds none of alice's files" );
    }
}
