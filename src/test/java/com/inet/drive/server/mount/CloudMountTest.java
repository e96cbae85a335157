/*
 * Puts mounts of alice's cloud drives through one shared workflow for three providers. Further
 * tests cover a refused token, name conflicts, a start folder, loading an entry by id and a
 * chunked upload. Each test makes a temp folder with cloudFolder and starts a CloudStandIn server
 * on it with TOKEN. pointAt then copies the server's settings into system properties, and only
 * after that is the mount added. The steps run in alice's scope through the Mounts helpers. Each
 * change made through the drive is checked against the files in the folder the server serves. The
 * try-with-resources closes the servers and the scope when the test ends.
 */
package com.inet.drive.server.mount;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;

import com.inet.drive.TestHost;
import com.inet.drive.api.DataEntry;
import com.inet.drive.api.Drive;
import com.inet.drive.api.DriveEntry;
import com.inet.drive.api.DriveOperationConflictException;
import com.inet.drive.api.DriveOperationConflictException.CONFLICT;
import com.inet.drive.api.feature.Content;
import com.inet.drive.api.feature.Folder;
import com.inet.drive.api.feature.MetaData;
import com.inet.drive.api.feature.Thumbnail;
import com.inet.drive.api.mount.MountDescription;
import com.inet.drive.api.mount.MountManager;
import com.inet.usersandgroups.api.user.UserAccountScope;

import standin.cloud.CloudStandIn;
import standin.cloud.DropboxStandIn;
import standin.cloud.GoogleDriveStandIn;
import standin.cloud.OneDriveStandIn;

/**
 * Google Drive, Dropbox and OneDrive mounts of alice against their stand-in servers; the token that the mount stores is
 * the bearer token that the stand-in expects.
 */
public class CloudMountTest
{
    /**
     * The token the servers accept, and also the refresh token stored in the mount, so a mount
     * made with it connects.
     */
    private static final String TOKEN = "token-of-alice";

    /**
     * A folder with a text, an image and a sub folder, as the cloud drive holds it before it is mounted.
     */
    private static Path cloudFolder() throws Exception
    {
        // Each call makes a new temp folder, so no test sees another test's changes.
        Path dir = Files.createTempDirectory( "cloud" );
        Files.writeString( dir.resolve( "start.txt" ), "hello" );
        Files.createDirectory( dir.resolve( "docs" ) );
        // A 300 x 200 PNG, wide enough for the thumbnail check to require a width below 300.
        ImageIO.write( new BufferedImage( 300, 200, BufferedImage.TYPE_INT_RGB ), "png", dir.resolve( "pic.png" ).toFile() );
        return dir;
    }

    /**
     * Points the drive's mounts of the server's service at the stand-in server.
     */
    private static void pointAt( CloudStandIn server )
    {
        // Copies each setting of the server into system properties. These are global to the JVM,
        // so a later pointAt replaces any value with the same key, while different keys of two
        // servers stay set side by side.
        server.driveSettings().forEach( System::setProperty );
    }

    /**
     * Adds a mount of alice's cloud drive of a provider, with a refresh token, under a new name.
     */
    private static DriveEntry mount( String provider, String token ) throws Exception
    {
        // Mounts as the current user and makes the name unique with System.nanoTime().
        return Mounts.mount( provider, Map.of( "refreshToken", token ), provider + "-" + System.nanoTime() );
    }

    /** Starts a stand-in server on a folder with a bearer token. */
    private interface StandIn
    {
        /**
         * Has the shape of the (folder, token) constructors, so useMount takes constructor
         * references such as GoogleDriveStandIn::new.
         */
        CloudStandIn start( Path folder, String accessToken ) throws Exception;
    }

    /**
     * List, read, write, create a folder, rename, move, delete and thumbnails through the mount of a stand-in server
     * on a new cloudFolder(); each step is checked on the cloud's folder. The stand-in lists one entry per page, so
     * every listing goes through the paging.
     */
    private static void useMount( String provider, StandIn standIn ) throws Exception
    {
        Path dir = cloudFolder();
        // The server is closed before the scope; both close even if an assertion fails.
        try( CloudStandIn server = standIn.start( dir, TOKEN ); UserAccountScope scope = TestHost.as( "alice" ) )
        {
            // One entry per page, so listing root's three entries takes three pages.
            server.setPageSize( 1 );
            pointAt( server );
            DriveEntry root = mount( provider, TOKEN );
            // names sorts, so the order in which the server lists entries does not matter.
            assertEquals( List.of( "docs", "pic.png", "start.txt" ), Mounts.names( root ) );
            DriveEntry start = Mounts.child( root, "start.txt" );
            assertEquals( "hello", Mounts.read( start ) );

            // Overwrites start.txt in place; the next line reads the server's folder, so the
            // change must have reached the server.
            start.getFeature( Content.class ).setInputStream( new ByteArrayInputStream( "changed".getBytes( StandardCharsets.UTF_8 ) ), null );
            assertEquals( "changed", Files.readString( dir.resolve( "start.txt" ) ) );

            DriveEntry docs = Mounts.child( root, "docs" );
            // The returned entry is kept for the rename.
            DriveEntry file = Mounts.write( docs, "new.txt", "written" );
            assertEquals( "written", Files.readString( dir.resolve( "docs/new.txt" ) ) );
            assertEquals( "written", Mounts.read( Mounts.child( docs, "new.txt" ) ) );

            DriveEntry made = root.getFeature( Folder.class ).createChild( "made" );
            assertTrue( Files.isDirectory( dir.resolve( "made" ) ) );

            // Renames by setting the NAME meta data; the next checks find the new name on disk and
            // in a fresh listing of docs.
            file.getFeature( MetaData.class ).setMetaData( MetaData.NAME, "renamed.txt" );
            assertTrue( Files.exists( dir.resolve( "docs/renamed.txt" ) ) );
            assertEquals( List.of( "renamed.txt" ), Mounts.names( docs ) );

            // Looks the file up again under its new name and moves it into made; afterwards the
            // file must exist only under made.
            Drive.getInstance().move( Mounts.child( docs, "renamed.txt" ), made, null, false, null );
            assertEquals( "written", Files.readString( dir.resolve( "made/renamed.txt" ) ) );
            assertFalse( Files.exists( dir.resolve( "docs/renamed.txt" ) ) );
            assertEquals( List.of( "renamed.txt" ), Mounts.names( Mounts.child( root, "made" ) ) );

            // Deletes made together with renamed.txt, which leaves root's first three entries.
            Mounts.child( root, "made" ).delete( null );
            assertFalse( Files.exists( dir.resolve( "made" ) ) );
            assertEquals( List.of( "docs", "pic.png", "start.txt" ), Mounts.names( root ) );

            // A 96 px thumbnail of the 300 px wide image must be narrower than the image;
            // ImageIO.read fails if the reply is no image.
            try( InputStream in = Mounts.child( root, "pic.png" ).getFeature( Thumbnail.class ).getThumbnail( Thumbnail.Size.px96 ) )
            {
                assertTrue( ImageIO.read( in ).getWidth() < 300 );
            }
            // A text file gets a null thumbnail stream.
            assertNull( Mounts.child( root, "start.txt" ).getFeature( Thumbnail.class ).getThumbnail( Thumbnail.Size.px96 ), "a text has no thumbnail" );
        }
    }

    @Test
    public void googleDrive() throws Exception
    {
        // "google" is the provider key that selects the Google Drive mount.
        useMount( "google", GoogleDriveStandIn::new );
    }

    @Test
    public void dropbox() throws Exception
    {
        // "dropbox" selects the Dropbox mount.
        useMount( "dropbox", DropboxStandIn::new );
    }

    @Test
    public void dropboxFileWithoutDotHasNoFileType() throws Exception
    {
        Path dir = cloudFolder();
        Files.writeString( dir.resolve( "README" ), "read me" );
        try( DropboxStandIn dropbox = new DropboxStandIn( dir, TOKEN ); UserAccountScope scope = TestHost.as( "alice" ) )
        {
            pointAt( dropbox );
            DriveEntry box = mount( "dropbox", TOKEN );
            // A name without a dot gives an empty file type, while start.txt gives "txt".
            assertEquals( "", Mounts.child( box, "README" ).getFeature( MetaData.class ).getMetaData( MetaData.FILETYPE ) );
            assertEquals( "txt", Mounts.child( box, "start.txt" ).getFeature( MetaData.class ).getMetaData( MetaData.FILETYPE ) );
        }
    }

    @Test
    public void oneDrive() throws Exception
    {
        // "office365" selects the OneDrive mount.
        useMount( "office365", OneDriveStandIn::new );
    }

    @Test
    public void refusedTokenShowsConnectionErrorAndNoEntries() throws Exception
    {
        Path dir = cloudFolder();
        try( GoogleDriveStandIn google = new GoogleDriveStandIn( dir, TOKEN ); OneDriveStandIn oneDrive = new OneDriveStandIn( dir, TOKEN );
                        UserAccountScope scope = TestHost.as( "alice" ) )
        {
            // Both servers are pointed at before the loop, so each provider in the loop talks to
            // its own server.
            pointAt( google );
            pointAt( oneDrive );
            for( String provider : List.of( "google", "office365" ) )
            {
                // Mounts with a refresh token other than TOKEN, which the servers refuse; the
                // mount must report a status other than "Connected" and list nothing.
                DriveEntry root = mount( provider, "stolen" );
                assertNotEquals( "Connected", root.getMetaData( MetaData.MOUNT_CONNECTION_STATUS ), provider );
                assertEquals( List.of(), Mounts.names( root ), provider );
            }
        }
    }

    @Test
    public void nameConflictsReportedByTheServiceBecomeConflicts() throws Exception
    {
        Path dir = cloudFolder();
        try( DropboxStandIn dropbox = new DropboxStandIn( dir, TOKEN ); OneDriveStandIn oneDrive = new OneDriveStandIn( dir, TOKEN );
                        UserAccountScope scope = TestHost.as( "alice" ) )
        {
            pointAt( dropbox );
            pointAt( oneDrive );

            DriveEntry box = mount( "dropbox", TOKEN );
            // A new folder named like the existing docs folder must become an alreadyExistsFolder
            // conflict.
            DriveOperationConflictException e = assertThrows( DriveOperationConflictException.class, () -> box.getFeature( Folder.class ).createChild( "docs" ) );
            assertEquals( CONFLICT.alreadyExistsFolder, e.getConflicts().get( 0 ).getConflict() );
            // A file named like the existing start.txt must become an alreadyExists conflict and
            // leave the file on disk as it was.
            e = assertThrows( DriveOperationConflictException.class, () -> Mounts.write( box, "start.txt", "other" ) );
            assertEquals( CONFLICT.alreadyExists, e.getConflicts().get( 0 ).getConflict() );
            assertEquals( "hello", Files.readString( dir.resolve( "start.txt" ) ) );

            DriveEntry one = mount( "office365", TOKEN );
            // Lists the root first, so the drive has seen the folder before "late" is made on
            // disk.
            Mounts.names( one );
            Files.createDirectory( dir.resolve( "late" ) ); // made by another client after the drive listed the folder
            // The drive's listing does not yet show "late", so the conflict has to come from the
            // service's reply.
            e = assertThrows( DriveOperationConflictException.class, () -> one.getFeature( Folder.class ).createChild( "late" ) );
            assertEquals( CONFLICT.alreadyExists, e.getConflicts().get( 0 ).getConflict() );
        }
    }

    @Test
    public void parentsBelowAStartFolderStayInsideTheMount() throws Exception
    {
        Path dir = cloudFolder();
        Files.createDirectory( dir.resolve( "docs/sub" ) );
        Files.writeString( dir.resolve( "docs/sub/deep.txt" ), "deep" );
        try( OneDriveStandIn oneDrive = new OneDriveStandIn( dir, TOKEN ); UserAccountScope scope = TestHost.as( "alice" ) )
        {
            pointAt( oneDrive );
            // Adds the mount directly to get its MountDescription, because the test resolves paths
            // and ids against it.
            MountDescription desc = MountManager.getInstance().addMountDescription( "office365", new HashMap<>( Map.of( "refreshToken", TOKEN ) ),
                                                                                  TestHost.user( "alice" ), "office365-" + System.nanoTime() );
            // Resolves the mount's root "/" below the start folder "/docs".
            DriveEntry docs = desc.resolve( null, "/docs", "/" );
            DriveEntry sub = Mounts.child( docs, "sub" );
            DriveEntry listed = Mounts.child( sub, "deep.txt" );
            // An entry found by listing has sub as its parent.
            assertEquals( sub.getPath(), listed.getParent().getPath() );

            // An entry resolved by its id alone must get the same parents as the listed entry.
            DriveEntry resolved = desc.resolve( null, "/docs", listed.getID() );
            assertEquals( sub.getPath(), resolved.getParent().getPath() );
            assertEquals( docs.getPath(), resolved.getParent().getParent().getPath() );
            // deep.txt has sub as parent and sub has docs; walking further up ends at the start
            // folder, so the next parent is null.
            assertNull( resolved.getParent().getParent().getParent(), "walking up ends at the start folder" );
        }
    }

    @Test
    public void oneDriveEntryLoadedByIdBeforeItsFolderGetsItsPath() throws Exception
    {
        Path dir = cloudFolder();
        Files.writeString( dir.resolve( "docs/deep.txt" ), "deep" );
        try( OneDriveStandIn oneDrive = new OneDriveStandIn( dir, TOKEN ); UserAccountScope scope = TestHost.as( "alice" ) )
        {
            pointAt( oneDrive );
            // Gets the id of docs/deep.txt through one mount.
            String id = Mounts.child( office365Mount().resolve( null, "/docs" ), "deep.txt" ).getID();
            MountDescription desc = office365Mount(); // a new mount: nothing of it is cached yet
            // Loads the entry through the new mount by id alone; it must still work out its full
            // path "/docs/deep.txt".
            DriveEntry deep = desc.resolve( null, id );
            assertEquals( "/docs/deep.txt", deep.getPath() );
            assertEquals( "/", desc.resolve( null, "/" ).getPath() );
            // After loading by id, resolving "/" must still give the root, an entry with an id
            // other than deep.txt's.
            assertNotEquals( deep.getID(), desc.resolve( null, "/" ).getID(), "the root is still found by its path" );
        }
    }

    private static MountDescription office365Mount() throws Exception
    {
        // Each call adds a new mount with a unique name, so it starts with nothing cached.
        return MountManager.getInstance().addMountDescription( "office365", new HashMap<>( Map.of( "refreshToken", TOKEN ) ), TestHost.user( "alice" ),
                                                               "office365-" + System.nanoTime() );
    }

    @Test
    public void oneDriveUploadsLargeFilesInChunks() throws Exception
    {
        Path dir = cloudFolder();
        // 6 MiB + 17 = 6291473 bytes; in 5 MiB chunks that is 5242880 bytes and then 1048593
        // bytes.
        byte[] data = new byte[6 * 1024 * 1024 + 17]; // from 4 MiB on through an upload session, in chunks of 5 MiB
        // Seed 1 makes the data the same on every run.
        new Random( 1 ).nextBytes( data );
        try( OneDriveStandIn oneDrive = new OneDriveStandIn( dir, TOKEN ); UserAccountScope scope = TestHost.as( "alice" ) )
        {
            pointAt( oneDrive );
            DriveEntry root = mount( "office365", TOKEN );
            DriveEntry big = root.getFeature( Folder.class ).createChild( new DataEntry( "big.bin", new ByteArrayInputStream( data ) ) );
            assertArrayEquals( data, Files.readAllBytes( dir.resolve( "big.bin" ) ) );
            // Changes the first byte, so the second upload can be told apart from the first when
            // it replaces the file.
            data[0]++;
            big.getFeature( Content.class ).setInputStream( new ByteArrayInputStream( data ), null );
            assertArrayEquals( data, Files.readAllBytes( dir.resolve( "big.bin" ) ) );
        }
    }
}
