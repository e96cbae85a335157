/*
 * Checks the drive's task-planner file service and file-change trigger, each looked up from the
 * plugin manager under the name "drive" after TestHost.port() has been called. Each test works
 * inside a UserAccountScope for alice, so drive paths resolve as she sees them. The file-service
 * test saves, rereads and deletes files in a folder with a nanoTime suffix, so repeated runs don't
 * share files. The trigger test waits on a latch that the trigger's callback counts down.
 */
package com.inet.drive.server.taskplanner;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

import com.inet.drive.TestHost;
import com.inet.drive.api.DataEntry;
import com.inet.drive.api.Drive;
import com.inet.drive.api.feature.Folder;
import com.inet.plugin.ServerPluginManager;
import com.inet.taskplanner.server.api.fileservice.FileServiceForTaskPlanner;
import com.inet.taskplanner.server.api.trigger.filechange.FileChangeService;
import com.inet.taskplanner.server.api.trigger.filechange.FileChangeTrigger;
import com.inet.usersandgroups.api.user.UserAccountScope;

/**
 * The task planner's use of the drive: the file service of its save and read actions and the file-change trigger, called as
 * the task planner calls them in a job of the signed-in owner.
 */
public class TaskPlannerTest
{
    static FileServiceForTaskPlanner service()
    {
        // Called before every plugin lookup in these tests, so the test host is set up before the
        // plugin manager is asked.
        TestHost.port();
        return ServerPluginManager.getInstance().getSingleInstanceByName( FileServiceForTaskPlanner.class, "drive", false );
    }

    static InputStream text( String text )
    {
        // Encoded as UTF-8 so that read() can decode the bytes back with the same charset.
        return new ByteArrayInputStream( text.getBytes( StandardCharsets.UTF_8 ) );
    }

    static String read( String file ) throws Exception
    {
        // Each call looks up the service again; a null stream for a missing file becomes a null
        // string, so deletions can be checked with assertNull.
        try( InputStream in = service().readFile( file ) )
        {
            return in == null ? null : new String( in.readAllBytes(), StandardCharsets.UTF_8 );
        }
    }

    @Test
    public void fileServiceSavesReadsAndDeletesOldFiles() throws Exception
    {
        FileServiceForTaskPlanner service = service();
        // The nanoTime suffix gives each run its own folder, so files from an earlier run can't
        // satisfy the reads.
        String dir = "drive:~/results-" + System.nanoTime();
        // Today's date in the yyyy-MM-dd form that the test expects {date} to expand to, so the
        // saved name is report-<today>.txt.
        String today = new SimpleDateFormat( "yyyy-MM-dd" ).format( new Date() );
        try( UserAccountScope scope = TestHost.as( "alice" ) )
        {
            Drive.getInstance().resolve( "/" ).getFeature( Folder.class ).getChildren(); // the first listing creates the user's home
            service.saveFile( "report-{date}.txt", "_", dir, text( "first" ), null );
            assertEquals( "first", read( dir + "/report-" + today + ".txt" ) );
            // the same name again replaces the content
            service.saveFile( "report-{date}.txt", "_", dir, text( "second" ), null );
            assertEquals( "second", read( dir + "/report-" + today + ".txt" ) );
            // a folder in the file name is created
            service.saveFile( "archive/{customer}.txt", "_", dir, text( "acme data" ), java.util.Map.of( "customer", "acme" ) );
            assertEquals( "acme data", read( dir + "/archive/acme.txt" ) );
            // keep.txt doesn't match the report pattern, so the later deletes must leave it alone.
            service.saveFile( "keep.txt", "_", dir, text( "keep" ), null );

            // a cutoff of 0 deletes nothing; a later cutoff deletes only the files of the pattern
            service.deleteOldFiles( "report-{date}.txt", "_", dir, 0 );
            assertEquals( "second", read( dir + "/report-" + today + ".txt" ) );
            // A cutoff one minute in the future makes every matching file older than it, so
            // today's report goes while keep.txt stays.
            service.deleteOldFiles( "report-{date}.txt", "_", dir, System.currentTimeMillis() + 60_000 );
            assertNull( read( dir + "/report-" + today + ".txt" ) );
            assertEquals( "keep", read( dir + "/keep.txt" ) );
        }
    }

    @Test
    public void fileChangeTriggerFiresAfterAChange() throws Exception
    {
        TestHost.port();
        // The same lookup as service(), but for the file-change side of the "drive" plugin.
        FileChangeService service = ServerPluginManager.getInstance().getSingleInstanceByName( FileChangeService.class, "drive", false );
        String name = "watched-" + System.nanoTime();
        CountDownLatch fired = new CountDownLatch( 1 );
        try( UserAccountScope scope = TestHost.as( "alice" ) )
        {
            Folder home = Drive.getInstance().resolve( "/Home" ).getFeature( Folder.class );
            Folder watched = home.createChild( name ).getFeature( Folder.class );
            FileChangeTrigger trigger = new FileChangeTrigger( service, "drive:/Home/" + name, true );
            // The latch's countDown is the run callback; with a count of one, the first run is
            // enough to release the wait.
            trigger.start( fired::countDown );
            try
            {
                // With no change made, the one-second wait must time out; a run here would mean
                // the trigger fired on start.
                assertFalse( fired.await( 1, TimeUnit.SECONDS ), "fired without a change" );
                watched.createChild( new DataEntry( "new.txt", text( "x" ) ) );
                // A generous bound, so a change that is noticed late still passes.
                assertTrue( fired.await( 30, TimeUnit.SECONDS ), "no run after the change" );
            }
            finally
            {
                // Stopped in finally so that a failed assertion doesn't leave the trigger running
                // during later tests.
                trigger.stop();
            }
        }
    }
}
