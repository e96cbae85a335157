package com.inet.drive;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;

import com.inet.drive.api.Drive;
import com.inet.drive.api.DriveEntry;
import com.inet.drive.api.DriveUtils;
import com.inet.drive.api.feature.Folder;
import com.inet.id.GUID;
import com.inet.plugin.ServerMain;
import com.inet.usersandgroups.UserStore;
import com.inet.usersandgroups.api.user.UserAccountScope;
import com.inet.usersandgroups.api.user.UserManager;

/**
 * Starts the program once per test run, as its main does: the stand-in host loads the plug-ins and serves HTTP on a free
 * port, with a data folder and a users file made here; requests to it and sign-ins run as users of that file.
 * Users: admin (administrator), alice and bob (drive, mounts, share links, both in group "team"), carol (no drive permission).
 */
public final class TestHost
{
    private static int port;

    private TestHost()
    {
    }

    /**
     * Starts the program if it does not run yet.
     * @return the HTTP port
     */
    public static synchronized int port()
    {
        if( port == 0 )
        {
            try
            {
                Path data = Files.createTempDirectory( "drive-test" );
                Files.writeString( data.resolve( "users.properties" ), String.join( "\n",
                    "user.admin.password=admin", "user.admin.type=Administrator",
                    "user.alice.password=alice", "user.alice.permissions=drive,drive.mount,drive.share", "user.alice.groups=team",
                    "user.bob.password=bob", "user.bob.permissions=drive,drive.mount,drive.share", "user.bob.groups=team",
                    "user.carol.password=carol", "group.team.members=alice,bob", "" ) );
                System.setProperty( "drive.data.dir", data.toString() );
                port = ServerMain.start( 0 );
            }
            catch( Exception e )
            {
                throw new IllegalStateException( e );
            }
        }
        return port;
    }

    /**
     * @param name a user of the users file
     * @return the user's id
     */
    public static GUID user( String name )
    {
        port();
        return UserStore.get().userByName( name ).id;
    }

    /**
     * Signs the current thread in as a user of the users file, until the scope is closed.
     * @param name the user
     * @return the scope
     */
    public static UserAccountScope as( String name )
    {
        return UserAccountScope.create( user( name ) );
    }

    /**
     * @return the home folder of the signed-in user (the first listing of the drive's root creates it)
     */
    public static DriveEntry home()
    {
        Drive drive = Drive.getInstance();
        drive.resolve( "/" ).getFeature( Folder.class ).getChildren();
        return drive.resolve( DriveUtils.getHomeFolderID( UserManager.getInstance().getCurrentUserAccount() ) );
    }

    /**
     * @param user a user of the users file
     * @return the value of the Authorization header that signs the user in (basic auth, the password is the name)
     */
    public static String auth( String user )
    {
        return "Basic " + Base64.getEncoder().encodeToString( (user + ':' + user).getBytes( StandardCharsets.UTF_8 ) );
    }

    /**
     * A request to the running program as a user.
     * @param user the user, signed in by basic auth
     * @param path the path after the host, starting with /
     * @return the request builder
     */
    public static HttpRequest.Builder request( String user, String path )
    {
        return HttpRequest.newBuilder( URI.create( "http://127.0.0.1:" + port() + path ) ).header( "Authorization", auth( user ) );
    }

    /**
     * Sends a request to the running program as a user.
     * @param user the user, signed in by basic auth
     * @param method the HTTP method
     * @param path the path after the host, starting with /
     * @param body the body or null
     * @return the response with the body as text
     */
    public static HttpResponse<String> http( String user, String method, String path, String body ) throws IOException, InterruptedException
    {
        HttpRequest.Builder request = request( user, path ).method( method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString( body ) );
        return HttpClient.newHttpClient().send( request.build(), HttpResponse.BodyHandlers.ofString() );
    }
}
