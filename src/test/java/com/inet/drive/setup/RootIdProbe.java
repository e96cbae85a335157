package com.inet.drive.setup;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import com.inet.drive.api.Drive;
import com.inet.drive.api.DriveEntry;
import com.inet.drive.api.feature.Content;
import com.inet.drive.api.feature.Folder;
import com.inet.plugin.ServerMain;
import com.inet.usersandgroups.UserStore;
import com.inet.usersandgroups.api.user.UserAccountScope;

/**
 * Started in its own process by {@link SetupStepsTest} on a data folder of the old layout: starts the program (which runs the
 * pending setup steps), then prints what alice reads at the path given as argument.
 */
public class RootIdProbe
{
    public static void main( String[] args ) throws Exception
    {
        ServerMain.start( 0 );
        try( UserAccountScope scope = UserAccountScope.create( UserStore.get().userByName( "alice" ).id ) )
        {
            Drive.getInstance().resolve( "/" ).getFeature( Folder.class ).getChildren();
            DriveEntry entry = Drive.getInstance().resolve( args[0] );
            if( entry == null )
            {
                System.out.println( "CONTENT:<missing>" );
            }
            else
            {
                try( InputStream in = entry.getFeature( Content.class ).getInputStream() )
                {
                    System.out.println( "CONTENT:" + new String( in.readAllBytes(), StandardCharsets.UTF_8 ) );
                }
            }
        }
        System.out.flush();
        System.exit( 0 );
    }
}
