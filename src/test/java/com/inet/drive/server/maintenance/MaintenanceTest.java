/*
 * Runs the drive's maintenance hooks against the running TestHost. It backs up the BackupTask
 * keyed "drive" into a temp directory and then restores it. It reads the entry counts of
 * DriveCacheAction, and it posts the home-folder clean-up methods to the /maintenance/ endpoint as
 * admin. The helpers folder, file and read act as the current user, so each call sits inside a
 * UserAccountScope. The search index and the clean-up job catch up with changes in the background,
 * so settledCount and awaitPost poll until a condition holds and fail the test after a fixed
 * number of tries.
 */
package com.inet.drive.server.maintenance;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;

import com.inet.drive.TestHost;
import com.inet.drive.api.DataEntry;
import com.inet.drive.api.Drive;
import com.inet.drive.api.DriveEntry;
import com.inet.drive.api.feature.Content;
import com.inet.drive.api.feature.Folder;
import com.inet.maintenance.api.backup.BackupContentInformation;
import com.inet.maintenance.api.backup.BackupRunningStatus;
import com.inet.maintenance.api.backup.BackupTask;
import com.inet.maintenance.api.cache.MaintenanceCacheAction;
import com.inet.maintenance.api.cache.MaintenanceCacheExtension;
import com.inet.plugin.ApplicationDescription;
import com.inet.plugin.ServerPluginManager;
import com.inet.usersandgroups.UserStore;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserAccountScope;
import com.inet.usersandgroups.api.user.UserAccountType;
import com.inet.usersandgroups.api.user.UserManager;

/**
 * The maintenance jobs as the maintenance application calls them: the backup task, the cache action and the home-folder
 * clean-up handlers over HTTP.
 */
public class MaintenanceTest
{
    /**
     * Creates a folder in the current user's home, with a System.nanoTime() suffix so that tests
     * and repeated runs never meet an existing name.
     */
    static DriveEntry folder( String name ) throws Exception
    {
        return TestHost.home().getFeature( Folder.class ).createChild( name + '-' + System.nanoTime() );
    }

    /**
     * Creates a child named name in folder, with the UTF-8 bytes of text as its content, and
     * returns the new entry.
     */
    static DriveEntry file( DriveEntry folder, String name, String text ) throws Exception
    {
        return folder.getFeature( Folder.class ).createChild( new DataEntry( name, new ByteArrayInputStream( text.getBytes( StandardCharsets.UTF_8 ) ) ) );
    }

    /**
     * Reads the whole content as UTF-8; the try-with-resources closes the stream even when the
     * read fails.
     */
    static String read( DriveEntry entry ) throws Exception
    {
        try( InputStream in = entry.getFeature( Content.class ).getInputStream() )
        {
            return new String( in.readAllBytes(), StandardCharsets.UTF_8 );
        }
    }

    @Test
    public void backupThenRestoreBringsBackADeletedFile() throws Throwable
    {
        // Declared outside the scope because later scopes of alice resolve the same path again.
        String path;
        try( UserAccountScope scope = TestHost.as( "alice" ) )
        {
            path = file( folder( "backup" ), "keep.txt", "precious" ).getPath();
        }
        // Picks the backup task whose key is "drive"; Optional.get() throws NoSuchElementException
        // if no registered task has that key.
        BackupTask task = ServerPluginManager.getInstance().get( BackupTask.class ).stream().filter( t -> "drive".equals( t.getKey() ) ).findFirst().get();
        Path dir = Files.createTempDirectory( "backup" );
        BackupContentInformation information = new BackupContentInformation();
        // Runs the backup outside any user scope and ignores the progress callback; the next line
        // requires a non-empty drive.zip in dir.
        task.execute( dir, new BackupRunningStatus(), information, progress -> {} );
        assertTrue( Files.size( dir.resolve( "drive.zip" ) ) > 0 );

        try( UserAccountScope scope = TestHost.as( "alice" ) )
        {
            // Deletes the file, so that only the restore can bring it back; the null from resolve
            // confirms it is gone.
            Drive.getInstance().resolve( path ).delete( null );
            assertNull( Drive.getInstance().resolve( path ) );
        }
        // The restore is fed the running application's version, so that version must first be
        // accepted for restore.
        assertTrue( task.isVersionSupportedForRestore( ApplicationDescription.get().getVersion() ) );
        task.restore( dir, new BackupRunningStatus(), progress -> {}, ApplicationDescription.get().getVersion() );

        try( UserAccountScope scope = TestHost.as( "alice" ) )
        {
            DriveEntry restored = Drive.getInstance().resolve( path );
            // Passes the path as the failure message, so a failed restore names the missing entry.
            assertNotNull( restored, path );
            assertEquals( "precious", read( restored ) );
        }
    }

    @Test
    public void cacheActionCountsTheDriveEntries() throws Exception
    {
        // Takes the first registered cache extension and requires the action it returns to be the
        // same instance as the first registered MaintenanceCacheAction.
        MaintenanceCacheExtension extension = ServerPluginManager.getInstance().get( MaintenanceCacheExtension.class ).get( 0 );
        DriveCacheAction action = (DriveCacheAction)extension.getCacheAction();
        assertSame( action, ServerPluginManager.getInstance().get( MaintenanceCacheAction.class ).get( 0 ) );
        try( UserAccountScope scope = TestHost.as( "bob" ) )
        {
            DriveEntry folder = folder( "cache" );
            // the counts come from the search index, which follows the drive in the background
            int before = settledCount( action );
            // File count before the changes; unlike the indexer count it is read directly, without
            // waiting for it to settle.
            int files = action.getDriveFileCount();
            file( folder, "a.txt", "a" );
            folder.getFeature( Folder.class ).createChild( "sub" );
            // One file and one folder raise the indexer count by two, for example 40 to 42. The
            // message lambda is built only on failure and then shows how the file count moved.
            assertEquals( before + 2, settledCount( action ), () -> "files " + files + "->" + action.getDriveFileCount() );
            // Only a.txt is a file, so the file count grows by exactly one.
            assertEquals( files + 1, action.getDriveFileCount() );
            // The details message must show the new total; the message itself is printed when it
            // does not.
            assertTrue( extension.getDetailsMessage().contains( String.valueOf( before + 2 ) ), extension.getDetailsMessage() );
        }
    }

    /**
     * @return the count once the index stopped changing (the same count over one second)
     */
    static int settledCount( DriveCacheAction action ) throws InterruptedException
    {
        // Starts at -2, which is neither the -1 marker for a running indexer nor a real count, so
        // the first read never counts as a repeat.
        int last = -2;
        int same = 0;
        // At most 200 rounds of 100 ms, about 20 s; the loop stops after 10 equal reads in a row,
        // which is one second without change.
        for( int i = 0; i < 200 && same < 10; i++ )
        {
            Thread.sleep( 100 );
            // Refreshes the action before each read.
            action.updateAction();
            // A running indexer yields -1.
            int count = action.isIndexerRunning() ? -1 : action.getDriveIndexerCount();
            // Reads of 5, 5, 5 give same = 0, 1, 2; a -1 or a different count resets it to 0.
            same = count >= 0 && count == last ? same + 1 : 0;
            last = count;
        }
        // Fails if 20 s pass without 10 equal reads.
        assertTrue( same >= 10, "the index did not settle" );
        return last;
    }

    @Test
    public void cleanupPreviewAndDeleteRemoveAnAbandonedHomeFolder() throws Exception
    {
        UserManager users = UserManager.getInstance();
        // A unique login name, so that each run makes a new account.
        UserAccount dora = users.createUserAccount( "dora" + System.nanoTime(), "dora", null, UserAccountType.Standard, Set.of( "drive" ), List.of() );
        try( UserAccountScope scope = UserAccountScope.create( dora.getID() ) )
        {
            // Made in dora's scope, so the folder lands under dora's home.
            file( folder( "left" ), "old.txt", "old" );
        }
        String owner = dora.getID().toString();
        // Asks for abandoned home folders only, the first block of up to 1000 from offset 0.
        String request = "{\"abandonedOnly\":true,\"offset\":0,\"blockSize\":1000}";
        // While dora still exists, her home folder must not show as abandoned.
        assertFalse( post( "maintenance_drivecleanup_preview", request ).contains( owner ) );
        UserStore.get().removeUser( dora.getID() ); // gone from the user source without the host's deletion events

        // Polls until the preview lists dora's ID.
        String preview = awaitPost( "maintenance_drivecleanup_preview", request, body -> body.contains( owner ) );
        // the abandoned folder is listed with its id first
        int at = preview.lastIndexOf( "\"folderID\":\"", preview.indexOf( owner ) );
        // The 12 added to at skips the 12 characters of "folderID":", and the id ends at the next
        // quote. lastIndexOf searches backwards from the owner, so it finds the folderID that
        // comes before it.
        String folderId = preview.substring( at + 12, preview.indexOf( '"', at + 12 ) );

        // The clean-up must be idle before a deletion starts.
        assertTrue( post( "maintenance_drivecleanup_init", null ).contains( "\"deletionAlreadyRunning\":false" ) );
        // The reply is not checked; the outcome is read by polling.
        post( "maintenance_drivecleanup_delete", "{\"selectedHomeFolders\":[\"" + folderId + "\"]}" );
        // Polls from result index 0 until the job reports done.
        String poll = awaitPost( "maintenance_drivecleanup_poll", "{\"startIndex\":0}", body -> body.contains( "\"done\":true" ) );
        // Exactly one folder, the selected one, was deleted.
        assertTrue( poll.contains( "\"deleted\":1" ), poll );
        // Resolves the id in a privileged scope; a null result means the id no longer resolves.
        try( UserAccountScope scope = UserAccountScope.createPrivileged() )
        {
            assertNull( Drive.getInstance().resolve( folderId ) );
        }
        // Waits until the preview no longer lists dora; awaitPost fails the test otherwise.
        awaitPost( "maintenance_drivecleanup_preview", request, body -> !body.contains( owner ) );
    }

    /**
     * Posts as admin to /maintenance/ with the method as query parameter. Any status other than
     * 200 fails with the reply body as message; the init call passes a null body.
     */
    static String post( String method, String body ) throws Exception
    {
        HttpResponse<String> response = TestHost.http( "admin", "POST", "/maintenance/?method=" + method, body );
        assertEquals( 200, response.statusCode(), response.body() );
        return response.body();
    }

    /**
     * Retries post up to 100 times, 200 ms apart, about 20 s, and returns the first body that
     * until accepts. Otherwise fail reports the last body; fail throws, and its generic return
     * type lets the method end with it.
     */
    static String awaitPost( String method, String body, java.util.function.Predicate<String> until ) throws Exception
    {
        String last = null;
        for( int i = 0; i < 100; i++ )
        {
            last = post( method, body );
            if( until.test( last ) )
            {
                return last;
            }
            Thread.sleep( 200 );
        }
        return fail( method + ": " + last );
    }
}
