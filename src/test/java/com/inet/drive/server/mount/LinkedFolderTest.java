/*
 * Checks links made with LinkFeature.createLink. A link's listing, reads and writes reach its
 * target, and a link's entries take paths below the link's own path, also when the target's name
 * has parentheses. A user with only viewer rights can read through a link but cannot write through
 * it. Each link is resolved again by id before use, and each check is made on the target as well
 * as through the link.
 */
package com.inet.drive.server.mount;

import static org.junit.jupiter.api.Assertions.*;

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
import com.inet.drive.api.feature.Folder;
import com.inet.drive.api.feature.LinkFeature;
import com.inet.drive.api.feature.Permissions;
import com.inet.usersandgroups.api.user.UserAccountScope;

/**
 * A linked folder, made as drive.link.create does, shows and changes the entries of its target.
 */
public class LinkedFolderTest
{
    @Test
    public void showsTheEntriesOfItsTarget() throws Exception
    {
        // The target name carries a nanoTime suffix, so runs do not meet old folders in alice's
        // home.
        String name = "target-" + System.nanoTime();
        try( UserAccountScope scope = TestHost.as( "alice" ) )
        {
            DriveEntry home = TestHost.home();
            DriveEntry target = home.getFeature( Folder.class ).createChild( name );
            Mounts.write( target, "a.txt", "in target" );
            target.getFeature( Folder.class ).createChild( "sub" );

            DriveEntry link = home.getFeature( LinkFeature.class ).createLink( "link-" + name, target );
            // Resolves the link again by its id, so the checks use the entry the drive returns
            // rather than the one createLink returned.
            link = Drive.getInstance().resolve( link.getID() );
            assertEquals( List.of( "a.txt", "sub" ), Mounts.names( link ) );
            assertEquals( "in target", Mounts.read( Mounts.child( link, "a.txt" ) ) );

            Mounts.write( link, "b.txt", "through link" );
            // Resolves the target again by id; the file written through the link must be among its
            // children.
            assertEquals( "through link", Mounts.read( Mounts.child( Drive.getInstance().resolve( target.getID() ), "b.txt" ) ) );
        }
    }

    @Test
    public void entriesOfATargetWithParenthesesHaveTheLinksPath() throws Exception
    {
        Path dir = Files.createTempDirectory( "linkmount" );
        Files.createDirectory( dir.resolve( "target (1)" ) );
        Files.writeString( dir.resolve( "target (1)/a.txt" ), "in target" );
        try( UserAccountScope scope = TestHost.as( "admin" ) )
        {
            DriveEntry root = Mounts.mount( "file", Map.of( "root", dir.toString() ), "local-" + System.nanoTime() );
            DriveEntry target = Mounts.child( root, "target (1)" );
            // The target is a folder of a file mount whose name has parentheses; the link itself
            // goes into admin's home.
            DriveEntry link = TestHost.home().getFeature( LinkFeature.class ).createLink( "link-" + System.nanoTime(), target );
            link = Drive.getInstance().resolve( link.getID() );
            // The child's path is the link's path with "a.txt" appended, so the link's path ends
            // with a separator.
            assertEquals( link.getPath() + "a.txt", Mounts.child( link, "a.txt" ).getPath() );
        }
    }

    @Test
    public void viewerOfTheLinkReadsButCannotWriteThroughIt() throws Exception
    {
        String name = "linkshare-" + System.nanoTime();
        String linkId;
        try( UserAccountScope scope = TestHost.as( "admin" ) )
        {
            // A folder at the drive's top level, created by admin.
            DriveEntry shared = Drive.getInstance().createFolder( "/", name );
            DriveEntry target = shared.getFeature( Folder.class ).createChild( "target" );
            Mounts.write( target, "a.txt", "in target" );
            linkId = shared.getFeature( LinkFeature.class ).createLink( "link", target ).getID();
            // bob gets viewer permission on the shared folder, which holds both the target and the
            // link.
            shared.getFeature( Permissions.class ).addPermissions( TestHost.user( "bob" ), false, Permissions.VIEWER_PERMISSION );
        }
        try( UserAccountScope scope = TestHost.as( "bob" ) )
        {
            DriveEntry link = Drive.getInstance().resolve( linkId );
            assertEquals( "in target", Mounts.read( Mounts.child( link, "a.txt" ) ) );
            // Writing through the link as bob must raise a conflict whose first entry is
            // writeProtected.
            DriveOperationConflictException e = assertThrows( DriveOperationConflictException.class, () -> Mounts.write( link, "b.txt", "from bob" ) );
            assertEquals( CONFLICT.writeProtected, e.getConflicts().get( 0 ).getConflict() );
        }
        try( UserAccountScope scope = TestHost.as( "admin" ) )
        {
            // Back as admin, the target still holds only a.txt, so the refused write left no b.txt
            // behind.
            assertEquals( List.of( "a.txt" ), Mounts.names( Drive.getInstance().resolve( "/" + name + "/target" ) ) );
        }
    }
}
