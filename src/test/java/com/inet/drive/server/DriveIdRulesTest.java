/*
 * Checks how drive ids are built and split up, using DriveIDUtils and MountUtils. An id inside a
 * mount joins the mount's GUID with a path id, and the first test decodes such ids back to the
 * mount root, provider id, in-mount id and path. Share and link ids are generated, tested with the
 * type checks and split into their base parts. The last test mounts a temporary directory through
 * MountManager as admin and resolves a nested folder and file again by the ids the Drive returns.
 */
package com.inet.drive.server;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.junit.jupiter.api.Test;

import com.inet.drive.TestHost;
import com.inet.drive.api.Drive;
import com.inet.drive.api.DriveEntry;
import com.inet.drive.api.DriveIDUtils;
import com.inet.drive.api.feature.Folder;
import com.inet.drive.api.mount.MountDescription;
import com.inet.drive.api.mount.MountManager;
import com.inet.drive.api.mount.MountUtils;
import com.inet.id.GUID;
import com.inet.usersandgroups.api.user.UserAccountScope;

/**
 * IDs of the drive: mount, share and link ids, and the path ids of entries inside mounts.
 */
public class DriveIdRulesTest
{
    @Test
    public void mountPathIdsDecodeFromTheMountRootId()
    {
        GUID mount = GUID.generateNew();
        boolean sawSeparator = false;
        // The 64 paths mix digits, umlauts, spaces, a hyphen and a tilde. The later assertion
        // needs at least one of their path ids to contain the id separator, so the round trip is
        // also run on ids whose path part holds that separator.
        for( int i = 0; i < 64; i++ )
        {
            String path = "/dir_" + i + "/ä ö-" + i + "~.txt";
            String pathId = MountUtils.getIDForPath( path );
            sawSeparator |= pathId.indexOf( DriveIDUtils.ID_SEPARATOR ) >= 0;
            String id = DriveIDUtils.getMountRootID( mount, pathId );
            // An id with a path part lies in a mount but is not itself a mount id.
            assertFalse( DriveIDUtils.isMountID( id ) );
            assertTrue( DriveIDUtils.isIDinMount( id ) );
            assertEquals( mount.toString(), DriveIDUtils.getMountRootID( id ) );
            // The id is passed as the failure message, so a failing round trip shows the id that
            // broke it.
            assertEquals( path, MountUtils.getPathFromID( DriveIDUtils.getProviderID( id ) ), id );
            assertEquals( pathId, DriveIDUtils.getInMountID( id ) );
        }
        assertTrue( sawSeparator, "some path ids contain the id separator" );
        // A trailing slash does not change the path id.
        assertEquals( MountUtils.getIDForPath( "/a" ), MountUtils.getIDForPath( "/a/" ) );
        // A bare mount root id has no provider part, so getProviderID returns null.
        assertNull( DriveIDUtils.getProviderID( DriveIDUtils.getMountRootID( mount ) ) );
    }

    @Test
    public void shareAndLinkIds()
    {
        String share = DriveIDUtils.generateShareID();
        assertTrue( DriveIDUtils.isShareID( share ) );
        assertFalse( DriveIDUtils.isMountID( share ) );
        String inShare = DriveIDUtils.mergeID( share, "x" );
        assertTrue( DriveIDUtils.isIDinShare( inShare ) );
        assertEquals( share, DriveIDUtils.getShareBaseID( inShare ) );
        // The shared root id is the share id without its first two characters.
        assertEquals( share.substring( 2 ), DriveIDUtils.getSharedRootID( inShare ) );
        assertEquals( "x", DriveIDUtils.getProviderID( inShare ) );

        // Ids from generateMountID pass isLink, but a GUID's own string form does not.
        String link = DriveIDUtils.generateMountID();
        String link2 = DriveIDUtils.generateMountID();
        assertTrue( DriveIDUtils.isLink( link ) );
        assertFalse( DriveIDUtils.isLink( GUID.generateNew().toString() ), "stored entry ids are lower case" );
        // Putting "m_" in front of a link id stops it from counting as an id inside a link.
        assertFalse( DriveIDUtils.isIDinLink( "m_" + link ) );
        // For a three-part id, the link base id is the first two parts joined with '_'.
        String inLink = DriveIDUtils.mergeID( link, link2, "inner" );
        assertTrue( DriveIDUtils.isIDinLink( inLink ) );
        assertEquals( link + '_' + link2, DriveIDUtils.getLinkBaseID( inLink ) );
    }

    @Test
    public void entryInsideAMountResolvesByItsId() throws Exception
    {
        Path dir = Files.createTempDirectory( "idmount" );
        Files.createDirectories( dir.resolve( "a_b" ) );
        Files.writeString( dir.resolve( "a_b/ü-1.txt" ), "in mount" );
        try( UserAccountScope scope = TestHost.as( "admin" ) )
        {
            // The nanoTime suffix gives each run its own mount name, because mount names share the
            // root's namespace with other entries.
            MountDescription desc = MountManager.getInstance().addMountDescription( "file", Map.of( "root", dir.toString() ), TestHost.user( "admin" ), "ids-" + System.nanoTime() );
            Drive drive = Drive.getInstance();
            // The mount root lists the single directory "a_b", and that directory's only child is
            // the file.
            DriveEntry folder = drive.resolve( DriveIDUtils.getMountRootID( desc.getID() ) ).getFeature( Folder.class ).getChildren().get( 0 );
            DriveEntry file = folder.getFeature( Folder.class ).getChildren().get( 0 );
            assertEquals( "ü-1.txt", file.getName() );
            // Resolving by the file's own id decodes the path from the id itself, without listing
            // the parent folder.
            DriveEntry again = drive.resolve( file.getID() );
            assertNotNull( again, file.getID() );
            assertEquals( "in mount", DriveCoreTest.read( again ) );
            assertEquals( "a_b", drive.resolve( folder.getID() ).getName() );
        }
    }
}
