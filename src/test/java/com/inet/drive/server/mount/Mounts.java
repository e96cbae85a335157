/*
 * Static helpers shared by the mount tests in this package; the private constructor keeps the
 * class from being created. mount adds a mount for the current user and finds its root among the
 * drive's mount roots by name. names and child read a folder's children, and read and write move
 * UTF-8 text in and out of entries. names sorts, so checks do not depend on the order in which a
 * provider lists children.
 */
package com.inet.drive.server.mount;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.inet.drive.api.DataEntry;
import com.inet.drive.api.Drive;
import com.inet.drive.api.DriveEntry;
import com.inet.drive.api.feature.Content;
import com.inet.drive.api.feature.Folder;
import com.inet.drive.api.mount.MountManager;
import com.inet.usersandgroups.api.user.UserManager;

/**
 * Steps of the mount tests, done as the GUI's mount methods and the drive's callers do them.
 */
final class Mounts
{
    private Mounts()
    {
    }

    /**
     * Adds a mount for the current user as drive.mount.create does and returns its root from the drive's mount roots.
     */
    static DriveEntry mount( String provider, Map<String, String> config, String name ) throws Exception
    {
        // Passes a mutable HashMap copy of config, so callers may hand in an immutable Map.of.
        MountManager.getInstance().addMountDescription( provider, new HashMap<>( config ), UserManager.getInstance().getCurrentUserAccountID(), name );
        // getOrDefault gives an empty list when the drive has no mount roots, so the loop falls
        // through to fail. The first root with the name is returned, so names must be unique.
        for( DriveEntry root : Drive.getInstance().getRoots().getOrDefault( Drive.ROOT_TYPES.MOUNTS, List.of() ) )
        {
            if( root.getName().equals( name ) )
            {
                return root;
            }
        }
        return fail( "mount " + name + " is not among the drive's mount roots" );
    }

    static List<String> names( DriveEntry folder )
    {
        // Sorted by name and returned as an unmodifiable list, so callers compare it with List.of
        // values.
        return folder.getFeature( Folder.class ).getChildren().stream().map( DriveEntry::getName ).sorted().toList();
    }

    static DriveEntry child( DriveEntry folder, String name )
    {
        // Returns the first child with the name. If none has it, the AssertionError lists the
        // folder's names, which means listing the folder a second time.
        return folder.getFeature( Folder.class ).getChildren().stream().filter( e -> e.getName().equals( name ) ).findFirst()
                     .orElseThrow( () -> new AssertionError( name + " not in " + names( folder ) ) );
    }

    static String read( DriveEntry file ) throws Exception
    {
        try( InputStream in = file.getFeature( Content.class ).getInputStream() )
        {
            // Decodes all bytes as UTF-8; the stream is closed even when the read fails.
            return new String( in.readAllBytes(), StandardCharsets.UTF_8 );
        }
    }

    static DriveEntry write( DriveEntry folder, String name, String text ) throws Exception
    {
        // Creates the child from the UTF-8 bytes of text and returns the new entry.
        return folder.getFeature( Folder.class ).createChild( new DataEntry( name, new ByteArrayInputStream( text.getBytes( StandardCharsets.UTF_8 ) ) ) );
    }
}
