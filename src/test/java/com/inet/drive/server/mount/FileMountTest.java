/*
 * Mounts a temp directory into the drive with provider "file", with the directory given as the
 * "root" setting. The tests check listing, reading, writing into a sub folder and modify-content
 * capability as admin. They also check that a mount owned by alice resolves to an entry whose
 * extension name is "broken" and which has no Folder feature. The admin tests go through
 * Mounts.mount. The alice test calls addMountDescription itself and resolves "/" on the returned
 * description.
 */
package com.inet.drive.server.mount;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import com.inet.drive.TestHost;
import com.inet.drive.api.DriveEntry;
import com.inet.drive.api.feature.Capabilities;
import com.inet.drive.api.feature.Folder;
import com.inet.drive.api.mount.MountDescription;
import com.inet.drive.api.mount.MountManager;
import com.inet.usersandgroups.api.user.UserAccountScope;

/**
 * A local folder mounted into the drive (provider "file").
 */
public class FileMountTest
{
    @Test
    public void listsReadsAndWritesFilesOfTheFolder() throws Exception
    {
        Path dir = Files.createTempDirectory( "filemount" );
        Files.writeString( dir.resolve( "a.txt" ), "from disk" );
        Files.createDirectory( dir.resolve( "sub" ) );
        try( UserAccountScope scope = TestHost.as( "admin" ) )
        {
            // The mount name carries a nanoTime suffix, so each test gets its own mount root.
            DriveEntry root = Mounts.mount( "file", Map.of( "root", dir.toString() ), "local-" + System.nanoTime() );
            assertEquals( List.of( "a.txt", "sub" ), Mounts.names( root ) );
            assertEquals( "from disk", Mounts.read( Mounts.child( root, "a.txt" ) ) );

            DriveEntry sub = Mounts.child( root, "sub" );
            // Writes through the drive; the next line checks that the bytes reached the file on
            // disk in sub.
            Mounts.write( sub, "b.txt", "from drive" );
            assertEquals( "from drive", Files.readString( dir.resolve( "sub/b.txt" ), StandardCharsets.UTF_8 ) );
            // Looks sub up again, so the listing comes from a fresh lookup.
            assertEquals( List.of( "b.txt" ), Mounts.names( Mounts.child( root, "sub" ) ) );
        }
    }

    @Test
    public void writableFileCanHaveItsContentModified() throws Exception
    {
        Path dir = Files.createTempDirectory( "filemount" );
        Files.writeString( dir.resolve( "a.txt" ), "from disk" );
        try( UserAccountScope scope = TestHost.as( "admin" ) )
        {
            DriveEntry root = Mounts.mount( "file", Map.of( "root", dir.toString() ), "local-" + System.nanoTime() );
            // A file written to disk by the test can be modified through the mount.
            assertTrue( Mounts.child( root, "a.txt" ).getFeature( Capabilities.class ).canModifyContent(), "a writable file can be edited" );
        }
    }

    @Test
    public void ownerWithoutConfigurationPermissionGetsNoContent() throws Exception
    {
        Path dir = Files.createTempDirectory( "filemount" );
        Files.writeString( dir.resolve( "secret.txt" ), "x" );
        try( UserAccountScope scope = TestHost.as( "alice" ) )
        {
            // Adds the mount for alice without Mounts.mount and resolves its root "/" through the
            // returned description.
            MountDescription desc = MountManager.getInstance().addMountDescription( "file", new java.util.HashMap<>( Map.of( "root", dir.toString() ) ),
                                                                                  TestHost.user( "alice" ), "local-" + System.nanoTime() );
            DriveEntry resolved = desc.resolve( null, "/" );
            assertEquals( "broken", resolved.getExtensionName(), "a local folder needs the configuration permission of the owner" );
            // Without the Folder feature the broken mount offers nothing to list.
            assertFalse( resolved.hasFeature( Folder.class ) );
        }
    }
}
