/*
 * Checks entry names on create and rename. Each check catches DriveOperationConflictException and
 * reads the kind of its first conflict. Alice works in her home folders to test invalid names and
 * names already taken, and admin tests names in the root. Mount names share the root's namespace,
 * so the last test also calls PersistentRootFolder.checkNameConflict directly, once as the mount's
 * owner and once as another user. That call returns false when the name is free and throws when it
 * is taken.
 */
package com.inet.drive.server;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;

import com.inet.drive.TestHost;
import com.inet.drive.api.DataEntry;
import com.inet.drive.api.Drive;
import com.inet.drive.api.DriveEntry;
import com.inet.drive.api.DriveIDUtils;
import com.inet.drive.api.DriveOperationConflictException;
import com.inet.drive.api.DriveOperationConflictException.CONFLICT;
import com.inet.drive.api.feature.Folder;
import com.inet.drive.api.feature.MetaData;
import com.inet.drive.api.mount.MountDescription;
import com.inet.drive.api.mount.MountManager;
import com.inet.drive.server.persistence.DrivePersistenceUtils;
import com.inet.drive.server.persistence.PersistentRootFolder;
import com.inet.id.GUID;
import com.inet.usersandgroups.api.user.UserAccountScope;

/**
 * Names on create and rename: invalid names, names taken in a folder, and names in the root that clash with mount points.
 */
public class EntryNameRulesTest
{
    /**
     * Asserts that the call throws and returns the kind of the first conflict only; any further
     * conflicts are ignored.
     */
    private static CONFLICT conflictOf( Executable call )
    {
        return assertThrows( DriveOperationConflictException.class, call ).getConflicts().get( 0 ).getConflict();
    }

    @Test
    public void invalidNamesAreRejectedOnCreateAndRename() throws Exception
    {
        try( UserAccountScope scope = TestHost.as( "alice" ) )
        {
            DriveEntry folder = DriveCoreTest.folder( "names-invalid" );
            Folder children = folder.getFeature( Folder.class );
            // An empty name, a slash in a folder name and a slash in a file name are each rejected
            // as invalidName.
            assertEquals( CONFLICT.invalidName, conflictOf( () -> children.createChild( "" ) ) );
            assertEquals( CONFLICT.invalidName, conflictOf( () -> children.createChild( "a/b" ) ) );
            assertEquals( CONFLICT.invalidName, conflictOf( () -> children.createChild( new DataEntry( "c/d.txt", new ByteArrayInputStream( new byte[1] ) ) ) ) );

            MetaData meta = children.createChild( "ok" ).getFeature( MetaData.class );
            // A rename goes through MetaData.NAME. A slash or a name of spaces only is rejected,
            // and the name check below shows that "ok" kept its name and nothing else was created.
            assertEquals( CONFLICT.invalidName, conflictOf( () -> meta.setMetaData( MetaData.NAME, "x/y" ) ) );
            assertEquals( CONFLICT.invalidName, conflictOf( () -> meta.setMetaData( MetaData.NAME, "  " ) ) );
            assertEquals( List.of( "ok" ), DriveCoreTest.names( folder ) );
        }
    }

    @Test
    public void nameTakenInFolderIsAConflictForFoldersAndFiles() throws Exception
    {
        try( UserAccountScope scope = TestHost.as( "alice" ) )
        {
            DriveEntry folder = DriveCoreTest.folder( "names-taken" );
            Folder children = folder.getFeature( Folder.class );
            DriveEntry first = children.createChild( "same" );
            DriveOperationConflictException e = assertThrows( DriveOperationConflictException.class, () -> children.createChild( "same" ) );
            assertEquals( CONFLICT.alreadyExistsFolder, e.getConflicts().get( 0 ).getConflict() );
            // The conflict carries the id of the entry that already holds the name.
            assertEquals( first.getID(), e.getConflicts().get( 0 ).getExistingEntryID() );
            // The kind of conflict follows the existing entry: a file over a folder gives
            // alreadyExistsFolder, and a folder over a file gives alreadyExists.
            assertEquals( CONFLICT.alreadyExistsFolder, conflictOf( () -> DriveCoreTest.file( folder, "same", "file over folder" ) ) );
            DriveCoreTest.file( folder, "f.txt", "f" );
            assertEquals( CONFLICT.alreadyExists, conflictOf( () -> children.createChild( "f.txt" ) ) );
            assertNotNull( children.createChild( "Same" ), "names are compared case-sensitively" );
        }
    }

    @Test
    public void rootRejectsNamesThatLookLikeIds() throws Exception
    {
        try( UserAccountScope scope = TestHost.as( "admin" ) )
        {
            // In the root, a folder whose name has the form of a GUID is refused as invalidName.
            assertEquals( CONFLICT.invalidName, conflictOf( () -> Drive.getInstance().createFolder( "/", GUID.generateNew().toString() ) ) );
        }
    }

    @Test
    public void mountNamesClashWithRootNames() throws Exception
    {
        // The nanoTime suffixes keep these root names unique, so earlier runs leave no entries
        // with the same names.
        String folderName = "clash-folder-" + System.nanoTime();
        String mountName = "clash-mount-" + System.nanoTime();
        String dir = Files.createTempDirectory( "mount" ).toString();
        try( UserAccountScope scope = TestHost.as( "admin" ) )
        {
            // Admin creates the root folder first, so that alice's mount with the same name must
            // collide with it.
            Drive.getInstance().createFolder( "/", folderName );
        }
        MountDescription mount;
        try( UserAccountScope scope = TestHost.as( "alice" ) )
        {
            MountManager mounts = MountManager.getInstance();
            // The refused mount reports alreadyExistsFolder, the same kind as a folder created
            // over a folder.
            assertEquals( CONFLICT.alreadyExistsFolder, conflictOf( () -> mounts.addMountDescription( "file", Map.of( "root", dir ), TestHost.user( "alice" ), folderName ) ) );
            mount = mounts.addMountDescription( "file", Map.of( "root", dir ), TestHost.user( "alice" ), mountName );

            PersistentRootFolder root = DrivePersistenceUtils.getDriveRootFolder();
            // A taken mount name is reported with the mount root id built from the mount's GUID.
            DriveOperationConflictException e = assertThrows( DriveOperationConflictException.class, () -> root.checkNameConflict( mountName, true, null, false ) );
            assertEquals( DriveIDUtils.getMountRootID( mount.getID() ), e.getConflicts().get( 0 ).getExistingEntryID() );
            // Passing the mount's own id as the third argument leaves that mount out, so the check
            // returns false instead of throwing.
            assertFalse( root.checkNameConflict( mountName, true, mount.getID().toString(), false ), "a mount keeps its own name" );
            // A folder cannot be created in the root under a mount's name either; only the
            // presence of a conflict is asserted, not its kind.
            assertNotNull( conflictOf( () -> Drive.getInstance().createFolder( "/", mountName ) ) );
        }
        try( UserAccountScope scope = TestHost.as( "bob" ) )
        {
            PersistentRootFolder root = DrivePersistenceUtils.getDriveRootFolder();
            // For bob, alice's mount counts only when the last argument is true; with false the
            // same name is free.
            assertFalse( root.checkNameConflict( mountName, true, null, false ), "another user's mount is not checked" );
            assertThrows( DriveOperationConflictException.class, () -> root.checkNameConflict( mountName, true, null, true ) );
        }
    }
}
