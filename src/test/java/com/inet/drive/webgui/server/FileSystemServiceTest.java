/*
 * Tests the `FileSystemService` that the drive registers for other modules, such as the file
 * chooser and export saving. The `drive` helper looks up the service by its extension name. Each
 * test then runs inside a user scope, because the service answers for whichever user the current
 * scope names. Paths are handled as percent-encoded `drive:` URLs, and the drive's own API checks
 * the result directly.
 */
package com.inet.drive.webgui.server;

import static org.junit.jupiter.api.Assertions.*;

import java.io.OutputStream;
import java.net.URL;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.inet.drive.TestHost;
import com.inet.drive.api.Drive;
import com.inet.drive.api.DriveEntry;
import com.inet.drive.api.feature.Content;
import com.inet.drive.webgui.GuiClient;
import com.inet.permissions.AccessDeniedException;
import com.inet.plugin.ServerPluginManager;
import com.inet.remote.gui.angular.filechooser.FSFile;
import com.inet.remote.gui.angular.filechooser.FSPreview;
import com.inet.remote.gui.angular.filechooser.FileSystemService;
import com.inet.usersandgroups.api.user.UserAccountScope;

/**
 * The drive as file system of other modules (file chooser, saving exports): the FileSystemService that the drive registers.
 */
public class FileSystemServiceTest
{
    /**
     * `TestHost.port()` is called only for its effect, and its value is discarded. `orElseThrow`
     * fails the test when no registered service has the extension name `drive`.
     */
    private static FileSystemService drive()
    {
        TestHost.port();
        return ServerPluginManager.getInstance().get( FileSystemService.class ).stream().filter( s -> "drive".equals( s.getExtensionName() ) ).findFirst().orElseThrow();
    }

    private static void save( FileSystemService fs, String url, String text ) throws Exception
    {
        // The written content is complete only once the stream is closed, which the try block
        // does.
        try( OutputStream out = fs.getOutputStream( new URL( url ) ) )
        {
            out.write( GuiClient.bytes( text ) );
        }
    }

    private static String read( String path ) throws Exception
    {
        // The path is plain and decoded, so it contains a space where the URL has `%20`. The read
        // runs with the caller's current user scope.
        DriveEntry entry = Drive.getInstance().resolve( path );
        return new String( entry.getFeature( Content.class ).getInputStream().readAllBytes() );
    }

    @Test
    public void browseAndSaveIntoTheDrive() throws Exception
    {
        FileSystemService fs = drive();
        DriveEntry folder = GuiClient.homeFolder( "alice", "fs save" );
        GuiClient.folder( "alice", folder.getID(), "sub" );
        try( UserAccountScope scope = TestHost.as( "alice" ) )
        {
            assertTrue( fs.isResponsible( "drive:/Home/x.pdf" ) );
            // Besides `drive:`, the `REPO:` scheme is also accepted, while a `file:` URL belongs
            // to another service.
            assertTrue( fs.isResponsible( "REPO:/Home/x.pdf" ) );
            assertFalse( fs.isResponsible( "file:/tmp/x.pdf" ) );
            assertTrue( fs.getRoots().stream().map( FSFile::getPath ).toList().contains( "drive:/" ) );

            save( fs, "drive:/Home/fs%20save/export.txt", "first" );
            // Saving to the same URL a second time overwrites the file instead of failing or
            // creating a copy. The read then sees `"second"`.
            save( fs, "drive:/Home/fs%20save/export.txt", "second" );
            assertEquals( "second", read( "/Home/fs save/export.txt" ) );

            List<FSFile> files = fs.getFileSystemFiles( "drive:/Home/fs%20save", false );
            // The listing puts folders before files, so `sub` comes before `export.txt` even
            // though the file was written later.
            assertEquals( List.of( "sub", "export.txt" ), files.stream().map( FSFile::getName ).toList() );
            assertEquals( "drive:/Home/fs%20save/export.txt", files.get( 1 ).getPath() );
            assertEquals( "txt", files.get( 1 ).getGroupKey() );
            // A trailing slash is accepted, and the `true` flag limits the listing to folders.
            assertEquals( List.of( "sub" ), fs.getFileSystemFiles( "drive:/Home/fs%20save/", true ).stream().map( FSFile::getName ).toList() );
            assertEquals( "fs save", fs.getFolder( "drive:/Home/fs%20save/export.txt" ).getName() );
            assertEquals( "fs save", fs.getParent( "drive:/Home/fs%20save/sub" ).getName() );

            // Unlike the other calls, `getPreviewData` takes a decoded plain path. Its size of 6
            // is the length of `"second"`.
            FSPreview preview = fs.getPreviewData( "/Home/fs save/export.txt" );
            assertEquals( "export.txt", preview.getName() );
            assertEquals( 6, preview.getSize() );
            assertEquals( "drive:/Home/fs%20save/", preview.getFolder() );
        }
    }

    @Test
    public void usersWithoutTheDrivePermissionSeeNothingAndCannotSave() throws Exception
    {
        FileSystemService fs = drive();
        try( UserAccountScope scope = TestHost.as( "carol" ) )
        {
            // carol has no drive permission. She gets null roots, an empty listing and
            // `AccessDeniedException` when saving.
            assertNull( fs.getRoots() );
            assertEquals( List.of(), fs.getFileSystemFiles( "drive:/", false ) );
            assertThrows( AccessDeniedException.class, () -> fs.getOutputStream( new URL( "drive:/carol.txt" ) ) );
        }
    }

    @Test
    public void savingWhereTheUserMayOnlyReadIsRefused() throws Exception
    {
        FileSystemService fs = drive();
        try( UserAccountScope scope = TestHost.as( "alice" ) )
        {
            // Saving to the drive root as alice must fail with a real error and not a
            // `NullPointerException`. The admin scope then confirms that no file was left behind.
            Exception e = assertThrows( Exception.class, () -> save( fs, "drive:/fs-alice-in-root.txt", "x" ) );
            assertFalse( e instanceof NullPointerException, e.toString() );
        }
        try( UserAccountScope scope = TestHost.as( "admin" ) )
        {
            assertNull( Drive.getInstance().resolve( "/fs-alice-in-root.txt" ) );
        }
    }
}
