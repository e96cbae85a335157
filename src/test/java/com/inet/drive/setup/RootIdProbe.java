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
 * pending setup steps), then prints for each argument user:path what the user reads at the path (user:path=content).
 */
public class RootIdProbe
{
    public static void main( String[] args ) throws Exception
    {
        ServerMain.start( 0 );
        for( String arg : args )
        {
            int colon = arg.indexOf( ':' );
            try( UserAccountScope scope = UserAccountScope.create( UserStore.get().userByName( arg.substring( 0, colon ) ).id ) )
            {
                Drive.getInstance().resolve( "/" ).getFeature( Folder.class ).getChildren();
                DriveEntry entry = Drive.getInstance().resolve( arg.substring( colon + 1 ) );
                if( entry == null )
                {
                    System.out.println( arg + "=<missing>" );
                }
                else
                {
                    try( InputStream in = entry.getFeature( Content.class ).getInputStream() )
                    {
                        System.out.println( arg + "=" + new String( in.readAllBytes(), StandardCharsets.UTF_8 ) );
                    }
                }
            }
        }
        System.out.flush();
        System.exit( 0 );
    }
}
