/*
 * Reads back what a freshly built ServerDrive gets from the persistence, standing in for a
 * restart. The first test removes the all-users viewer grant from the root "Drive" under a
 * privileged scope and checks that a new ServerDrive still sees it removed; a finally block
 * restores the grant. The second test puts a stale title into a fresh drive's cache before the
 * drive first resolves a file. It then checks that resolving fills in the name and path and clears
 * the stale title.
 */
package com.inet.drive.server;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Map;

import org.junit.jupiter.api.Test;

import com.inet.drive.TestHost;
import com.inet.drive.api.Drive;
import com.inet.drive.api.DriveEntry;
import com.inet.drive.api.DriveUtils;
import com.inet.drive.api.feature.MetaData;
import com.inet.drive.api.feature.Permissions;
import com.inet.usersandgroups.UsersAndGroups;
import com.inet.usersandgroups.api.user.UserAccountScope;

/**
 * What a fresh drive instance (a restart or another cluster node) reads from the persistence: the root folder, which is
 * created only once, and the metadata of entries, which primes the drive's cache.
 */
public class RootAndMetaDataRulesTest
{
    private static Boolean allUsersViewer( Permissions permissions )
    {
        // Reads the group permissions (the flag true) and returns the VIEWER value of the
        // all-users group. The result is null when that group has no entry or no VIEWER key.
        return permissions.getPermissions( true ).getOrDefault( UsersAndGroups.GROUPID_ALLUSERS, Map.of() ).get( Permissions.VIEWER );
    }

    @Test
    public void restartKeepsARemovedDefaultRootPermission() throws Exception
    {
        try( UserAccountScope scope = UserAccountScope.createPrivileged() )
        {
            Permissions rootPermissions = Drive.getInstance().resolve( "Drive" ).getFeature( Permissions.class );
            assertEquals( Boolean.TRUE, allUsersViewer( rootPermissions ) );
            rootPermissions.removePermission( UsersAndGroups.GROUPID_ALLUSERS, true, Permissions.VIEWER );
            try
            {
                // A new ServerDrive reads the root from the persistence; if it created the root
                // again, the default grant would be back.
                Permissions afterRestart = new ServerDrive().resolve( "Drive" ).getFeature( Permissions.class );
                assertNull( allUsersViewer( afterRestart ), "the root is not created again" );
            }
            finally
            {
                // The default grant is restored even when the assertion fails, so later tests find
                // the root as before.
                rootPermissions.addPermissions( UsersAndGroups.GROUPID_ALLUSERS, true, Permissions.VIEWER_PERMISSION );
            }
        }
    }

    @Test
    public void loadingMetaDataPrimesTheCacheAndDropsStaleValues() throws Exception
    {
        DriveEntry file;
        try( UserAccountScope scope = TestHost.as( "alice" ) )
        {
            file = DriveCoreTest.file( DriveCoreTest.folder( "primed" ), "p.txt", "p" );
        }
        ServerDrive fresh = new ServerDrive();
        // getCacheEntry builds the cache key from the entry id and the metadata key; the lookups
        // below build their keys the same way.
        String staleTitle = DriveUtils.getCacheEntry( file.getID(), MetaData.TITLE.getKey() );
        fresh.getCache().put( staleTitle, "stale" );
        try( UserAccountScope scope = TestHost.as( "alice" ) )
        {
            // Resolving loads the entry's metadata into the fresh cache. The file has no title, so
            // the stale title key is removed rather than left in place.
            DriveEntry loaded = fresh.resolve( file.getID() );
            assertEquals( "p.txt", fresh.getCache().get( DriveUtils.getCacheEntry( file.getID(), MetaData.NAME.getKey() ) ) );
            // The path begins with /Home because DriveCoreTest.folder creates the folder in
            // alice's home.
            assertEquals( "/Home/primed/p.txt", fresh.getCache().get( DriveUtils.getCacheEntry( file.getID(), MetaData.PATH.getKey() ) ) );
            assertNull( fresh.getCache().get( staleTitle ) );
            assertNull( loaded.getFeature( MetaData.class ).getMetaData( MetaData.TITLE ) );
        }
    }
}
