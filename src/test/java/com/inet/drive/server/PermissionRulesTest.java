/*
 * Checks the Drive's PermissionChecker while different users are in scope. The first test builds a
 * folder tree as admin and grants viewer rights step by step: to bob on the top folder, to alice
 * on the subfolder, then to the group "team". After each step it checks who may read the file. The
 * second test puts a file in alice's home and compares the administrator, another user, and the
 * privileged and recovery accounts.
 */
package com.inet.drive.server;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

import com.inet.drive.TestHost;
import com.inet.drive.api.Drive;
import com.inet.drive.api.DriveEntry;
import com.inet.drive.api.feature.Folder;
import com.inet.drive.api.feature.Permissions;
import com.inet.drive.api.permission.PermissionChecker;
import com.inet.id.GUID;
import com.inet.permissions.AccessDeniedException;
import com.inet.usersandgroups.UserStore;
import com.inet.usersandgroups.api.user.UserAccountScope;
import com.inet.usersandgroups.api.user.UserManager;

/**
 * Permission rules of the drive's checker: inheritance from the nearest entry with permissions, group grants, the
 * administrator's limit at home folders and the privileged and recovery accounts.
 */
public class PermissionRulesTest
{
    /**
     * With false as the second argument, hasPermission answers false instead of throwing; the
     * group step below shows that true throws AccessDeniedException.
     */
    private static boolean canRead( String user, String id )
    {
        try( UserAccountScope scope = TestHost.as( user ) )
        {
            return Drive.getInstance().getPermissionChecker().hasPermission( id, false, Permissions.VIEWER );
        }
    }

    @Test
    public void nearestEntryWithPermissionsDecides() throws Exception
    {
        DriveEntry file;
        DriveEntry sub;
        try( UserAccountScope scope = TestHost.as( "admin" ) )
        {
            DriveEntry top = Drive.getInstance().createFolder( "/", "inherit-" + System.nanoTime() );
            sub = top.getFeature( Folder.class ).createChild( "sub" );
            file = DriveCoreTest.file( sub, "f.txt", "f" );
            // The grant is on the top folder, two levels above the file, and neither the subfolder
            // nor the file has permissions of its own yet.
            top.getFeature( Permissions.class ).addPermissions( TestHost.user( "bob" ), false, Permissions.VIEWER_PERMISSION );
        }
        assertTrue( canRead( "bob", file.getID() ), "granted two levels up" );
        assertFalse( canRead( "alice", file.getID() ) );

        try( UserAccountScope scope = TestHost.as( "admin" ) )
        {
            // This grant gives the subfolder its own permissions. From now on, checks on the file
            // stop there and no longer reach bob's grant on the top folder.
            sub.getFeature( Permissions.class ).addPermissions( TestHost.user( "alice" ), false, Permissions.VIEWER_PERMISSION );
        }
        assertTrue( canRead( "alice", file.getID() ) );
        assertFalse( canRead( "bob", file.getID() ), "own permissions of the subfolder replace the inherited ones" );

        try( UserAccountScope scope = TestHost.as( "admin" ) )
        {
            // The true flag marks the id as a group, in contrast to the false used for user grants
            // above.
            sub.getFeature( Permissions.class ).addPermissions( UserStore.get().groupByName( "team" ).id, true, Permissions.VIEWER_PERMISSION );
        }
        assertTrue( canRead( "bob", file.getID() ), "granted to bob's group" );
        try( UserAccountScope scope = TestHost.as( "bob" ) )
        {
            PermissionChecker checker = Drive.getInstance().getPermissionChecker();
            // The group grant is viewer only, so editor rights are denied: false without throwing,
            // an exception with it.
            assertFalse( checker.hasPermission( file.getID(), false, Permissions.EDITOR ) );
            assertThrows( AccessDeniedException.class, () -> checker.hasPermission( file.getID(), true, Permissions.EDITOR ) );
        }
    }

    @Test
    public void homeFoldersAreClosedToAdministratorsButNotToPrivilegedAccounts() throws Exception
    {
        DriveEntry file;
        try( UserAccountScope scope = TestHost.as( "alice" ) )
        {
            // DriveCoreTest.folder creates the folder in the current user's home, here alice's.
            file = DriveCoreTest.file( DriveCoreTest.folder( "private" ), "p.txt", "private" );
        }
        assertFalse( canRead( "admin", file.getID() ) );
        assertFalse( canRead( "bob", file.getID() ) );
        // These accounts are entered by GUID through UserAccountScope.create rather than by user
        // name through TestHost.
        for( GUID account : new GUID[] { UserManager.PRIVILEGED_ACCOUNT_ID, UserManager.RECOVERY_ACCOUNT_ID } )
        {
            try( UserAccountScope scope = UserAccountScope.create( account ) )
            {
                assertTrue( Drive.getInstance().getPermissionChecker().hasPermission( file.getID(), false, Permissions.EDITOR ), account.toString() );
                assertEquals( "private", DriveCoreTest.read( Drive.getInstance().resolve( file.getID() ) ) );
            }
        }
    }
}
