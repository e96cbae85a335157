// Stand-in for the cloud storage services (Google Drive, Dropbox, Microsoft Graph): starts all three stand-in servers
// for the host start when the setting "standin.cloud.folder" names a folder, and points the drive's base-URL settings
// and the OAuth token settings at them.
package standin.cloud;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import com.inet.config.HostSettings;

/**
 * Starts the stand-in servers on sub folders "google", "dropbox" and "office365" of one folder. The bearer token of
 * each is the setting "oauth.&lt;provider&gt;.accesstoken" (set to "standin" if missing). Base URL settings that are
 * already set stay as they are.
 */
public final class CloudStandIns
{
    /** Setting that names the folder of the stand-in servers; nothing starts without it. */
    public static final String FOLDER = "standin.cloud.folder";

    private static final List<CloudStandIn> RUNNING = new ArrayList<>();

    private CloudStandIns()
    {
    }

    /**
     * Starts the servers if the setting "standin.cloud.folder" is set and they do not run yet.
     * @return whether the servers run
     * @throws IOException if a server can not start
     */
    public static synchronized boolean startIfConfigured() throws IOException
    {
        String folder = HostSettings.get( FOLDER, "" );
        if( folder.isBlank() )
        {
            return false;
        }
        if( !RUNNING.isEmpty() )
        {
            return true;
        }
        Path root = Path.of( folder );
        RUNNING.add( new GoogleDriveStandIn( root.resolve( "google" ), token( "google" ) ) );
        RUNNING.add( new DropboxStandIn( root.resolve( "dropbox" ), token( "dropbox" ) ) );
        RUNNING.add( new OneDriveStandIn( root.resolve( "office365" ), token( "office365" ) ) );
        for( CloudStandIn server : RUNNING )
        {
            server.driveSettings().forEach( CloudStandIns::setIfUnset );
        }
        return true;
    }

    /**
     * Stops the servers that startIfConfigured started.
     */
    public static synchronized void stop()
    {
        RUNNING.forEach( CloudStandIn::close );
        RUNNING.clear();
    }

    private static String token( String provider )
    {
        String key = "oauth." + provider + ".accesstoken";
        setIfUnset( key, "standin" );
        return HostSettings.get( key, "standin" );
    }

    private static void setIfUnset( String key, String value )
    {
        if( HostSettings.get( key, "" ).isBlank() )
        {
            System.setProperty( key, value );
        }
    }
}
