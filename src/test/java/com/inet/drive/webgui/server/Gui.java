package com.inet.drive.webgui.server;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.awt.image.BufferedImage;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Map;

import javax.imageio.ImageIO;

import com.inet.drive.TestHost;
import com.inet.drive.api.DataEntry;
import com.inet.drive.api.Drive;
import com.inet.drive.api.DriveEntry;
import com.inet.drive.api.DriveUtils;
import com.inet.drive.api.feature.Folder;
import com.inet.lib.json.Json;
import com.inet.usersandgroups.api.user.UserAccountScope;
import com.inet.usersandgroups.api.user.UserManager;

/**
 * Set-up through the drive and calls of the drive's service methods over HTTP, for the web GUI tests.
 */
final class Gui
{
    private Gui()
    {
    }

    /**
     * Creates a folder in the home folder of a user.
     * @param user the user
     * @param name a name unique for the test
     * @return the folder
     */
    static DriveEntry homeFolder( String user, String name ) throws Exception
    {
        try( UserAccountScope scope = TestHost.as( user ) )
        {
            Drive drive = Drive.getInstance();
            drive.resolve( "/" ).getFeature( Folder.class ).getChildren(); // the first listing creates the user's home
            DriveEntry home = drive.resolve( DriveUtils.getHomeFolderID( UserManager.getInstance().getCurrentUserAccount() ) );
            return home.getFeature( Folder.class ).createChild( name );
        }
    }

    /**
     * Creates a folder as a user.
     * @param user the user
     * @param parent the parent folder
     * @param name the folder name
     * @return the folder
     */
    static DriveEntry folder( String user, DriveEntry parent, String name ) throws Exception
    {
        try( UserAccountScope scope = TestHost.as( user ) )
        {
            return Drive.getInstance().resolve( parent.getID() ).getFeature( Folder.class ).createChild( name );
        }
    }

    /**
     * Creates a file as a user.
     * @param user the user
     * @param folder the folder
     * @param name the file name
     * @param content the content
     * @return the file
     */
    static DriveEntry file( String user, DriveEntry folder, String name, byte[] content ) throws Exception
    {
        try( UserAccountScope scope = TestHost.as( user ) )
        {
            return Drive.getInstance().resolve( folder.getID() ).getFeature( Folder.class ).createChild( new DataEntry( name, new ByteArrayInputStream( content ) ) );
        }
    }

    /**
     * @param text a text
     * @return its UTF-8 bytes
     */
    static byte[] bytes( String text )
    {
        return text.getBytes( StandardCharsets.UTF_8 );
    }

    /**
     * @param width the width
     * @param height the height
     * @return a PNG picture of noise (which compresses badly, so the file size grows with the picture)
     */
    static byte[] png( int width, int height ) throws Exception
    {
        BufferedImage image = new BufferedImage( width, height, BufferedImage.TYPE_INT_RGB );
        java.util.Random random = new java.util.Random( 1 );
        for( int x = 0; x < width; x++ )
        {
            for( int y = 0; y < height; y++ )
            {
                image.setRGB( x, y, random.nextInt() );
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write( image, "png", out );
        return out.toByteArray();
    }

    /**
     * Calls a service method that writes its own answer, by GET.
     * @param user the user
     * @param query the query after "?method="
     * @return the response with the body as bytes
     */
    static HttpResponse<byte[]> get( String user, String query ) throws Exception
    {
        HttpRequest request = HttpRequest.newBuilder( URI.create( "http://127.0.0.1:" + TestHost.port() + "/drive/?method=" + query ) )
                        .header( "Authorization", "Basic " + Base64.getEncoder().encodeToString( bytes( user + ':' + user ) ) ).build();
        return HttpClient.newHttpClient().send( request, HttpResponse.BodyHandlers.ofByteArray() );
    }

    /**
     * Calls a JSON service method of the drive.
     * @param user the user
     * @param method the method name
     * @param data the request data, turned into JSON
     * @return the response
     */
    static HttpResponse<String> call( String user, String method, Object data ) throws Exception
    {
        return TestHost.http( user, "POST", "/drive/?method=" + method, new Json().toJson( data ) );
    }

    /**
     * Calls a JSON service method that must succeed.
     * @param user the user
     * @param method the method name
     * @param data the request data, turned into JSON
     * @return the parsed result
     */
    @SuppressWarnings( "unchecked" )
    static Map<String, Object> ok( String user, String method, Object data ) throws Exception
    {
        HttpResponse<String> response = call( user, method, data );
        if( response.statusCode() != 200 )
        {
            throw new AssertionError( method + ": " + response.statusCode() + " " + response.body() );
        }
        return new Json().fromJson( response.body(), Map.class );
    }
}
