package com.inet.drive.server.mount;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import com.inet.drive.TestHost;
import com.inet.drive.api.Drive;
import com.inet.drive.api.DriveEntry;
import com.inet.drive.api.DriveOperationConflictException;
import com.inet.drive.api.DriveOperationConflictException.CONFLICT;
import com.inet.drive.api.feature.Content;
import com.inet.drive.api.feature.Folder;
import com.inet.drive.api.feature.MetaData;
import com.inet.usersandgroups.api.user.UserAccountScope;

import standin.cloud.DropboxStandIn;
import standin.cloud.GoogleDriveStandIn;
import standin.cloud.OneDriveStandIn;

/**
 * Google Drive, Dropbox and OneDrive mounts of alice against their stand-in servers; the token that the mount stores is
 * the bearer token that the stand-in expects.
 */
public class CloudMountTest
{
    private static final String TOKEN = "token-of-alice";

    /**
     * A folder with a file and a sub folder, as the cloud drive holds it before it is mounted.
     */
    private static Path cloudFolder() throws Exception
    {
        Path dir = Files.createTempDirectory( "cloud" );
        Files.writeString( dir.resolve( "start.txt" ), "hello" );
        Files.createDirectory( dir.resolve( "docs" ) );
        return dir;
    }

    /**
     * List, read, write, create a folder, rename, move and delete through the mount; each step is checked on the
     * cloud's folder.
     */
    private static void useMount( String provider, Path dir ) throws Exception
    {
        try( UserAccountScope scope = TestHost.as( "alice" ) )
        {
            DriveEntry root = Mounts.mount( provider, Map.of( "refreshToken", TOKEN ), provider + "-" + System.nanoTime() );
            assertEquals( List.of( "docs", "start.txt" ), Mounts.names( root ) );
            DriveEntry start = Mounts.child( root, "start.txt" );
            assertEquals( "hello", Mounts.read( start ) );

            start.getFeature( Content.class ).setInputStream( new ByteArrayInputStream( "changed".getBytes( StandardCharsets.UTF_8 ) ), null );
            assertEquals( "changed", Files.readString( dir.resolve( "start.txt" ) ) );

            DriveEntry docs = Mounts.child( root, "docs" );
            DriveEntry file = Mounts.write( docs, "new.txt", "written" );
            assertEquals( "written", Files.readString( dir.resolve( "docs/new.txt" ) ) );
            assertEquals( "written", Mounts.read( Mounts.child( docs, "new.txt" ) ) );

            DriveEntry made = root.getFeature( Folder.class ).createChild( "made" );
            assertTrue( Files.isDirectory( dir.resolve( "made" ) ) );

            file.getFeature( MetaData.class ).setMetaData( MetaData.NAME, "renamed.txt" );
            assertTrue( Files.exists( dir.resolve( "docs/renamed.txt" ) ) );
            assertEquals( List.of( "renamed.txt" ), Mounts.names( docs ) );

            Drive.getInstance().move( Mounts.child( docs, "renamed.txt" ), made, null, false, null );
            assertEquals( "written", Files.readString( dir.resolve( "made/renamed.txt" ) ) );
            assertFalse( Files.exists( dir.resolve( "docs/renamed.txt" ) ) );
            assertEquals( List.of( "renamed.txt" ), Mounts.names( Mounts.child( root, "made" ) ) );

            Mounts.child( root, "made" ).delete( null );
            assertFalse( Files.exists( dir.resolve( "made" ) ) );
            assertEquals( List.of( "docs", "start.txt" ), Mounts.names( root ) );
        }
    }

    @Test
    public void googleDrive() throws Exception
    {
        Path dir = cloudFolder();
        try( GoogleDriveStandIn google = new GoogleDriveStandIn( dir, TOKEN ) )
        {
            System.setProperty( "drive.mount.google.baseurl", google.getAddress() );
            useMount( "google", dir );
        }
    }

    @Test
    public void dropbox() throws Exception
    {
        Path dir = cloudFolder();
        try( DropboxStandIn dropbox = new DropboxStandIn( dir, TOKEN ) )
        {
            System.setProperty( "drive.mount.dropbox.baseurl", dropbox.getAddress() + "/" );
            System.setProperty( "drive.mount.dropbox.contenturl", dropbox.getAddress() );
            useMount( "dropbox", dir );
        }
    }

    @Test
    public void oneDrive() throws Exception
    {
        Path dir = cloudFolder();
        try( OneDriveStandIn oneDrive = new OneDriveStandIn( dir, TOKEN ) )
        {
            System.setProperty( "drive.mount.office365.baseurl", oneDrive.getBaseUrl() );
            useMount( "office365", dir );
        }
    }
}
