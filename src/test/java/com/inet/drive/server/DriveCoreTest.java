/*
 * Runs drive operations against the program that TestHost starts, with each test opening a
 * UserAccountScope so that drive calls on its thread run as a user of the users file. The helpers
 * create folders in the signed-in user's home, create files from strings, read content back as
 * UTF-8 and list child names sorted. All tests share one running program and one data folder, so
 * each one works in folders whose names no other test uses. The search index, the share manager
 * and the storage usage service catch up asynchronously, so the tests that depend on them poll or
 * await before asserting.
 */
package com.inet.drive.server;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CompletableFuture;

import org.junit.jupiter.api.Test;

import com.inet.drive.TestHost;
import com.inet.drive.api.DataEntry;
import com.inet.drive.api.Drive;
import com.inet.drive.api.DriveEntry;
import com.inet.drive.api.DriveOperationConflictException;
import com.inet.drive.api.DriveOperationConflictException.CONFLICT;
import com.inet.drive.api.DriveOperationConflictException.RESOLUTION;
import com.inet.drive.api.DriveOperationConflictException.SingleEntryConflict;
import com.inet.drive.api.DriveUtils;
import com.inet.drive.api.feature.Content;
import com.inet.drive.api.feature.Folder;
import com.inet.drive.api.feature.MetaData;
import com.inet.drive.api.feature.Permissions;
import com.inet.drive.api.feature.ShareAnonymLink;
import com.inet.drive.api.feature.ShareData;
import com.inet.drive.api.feature.ShareFeature;
import com.inet.drive.server.search.DriveSearchIndex;
import com.inet.drive.server.sharing.ShareManager;
import com.inet.drive.server.storage.StorageUsageService;
import com.inet.id.GUID;
import com.inet.persistence.Persistence;
import com.inet.permissions.AccessDeniedException;
import com.inet.search.SearchResultEntry;
import com.inet.search.command.SearchCommand;
import com.inet.search.command.TextSearchCommandBuilder;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserAccountScope;
import com.inet.usersandgroups.api.user.UserAccountType;
import com.inet.usersandgroups.api.user.UserManager;

/**
 * The drive's jobs through the drive that Drive.getInstance() gives, as a signed-in user of the running program.
 */
public class DriveCoreTest
{
    /**
     * TestHost.home lists the root first, which creates the home if needed; the new folder then
     * appears as /Home/<name> for its owner.
     */
    static DriveEntry folder( String name ) throws Exception
    {
        return TestHost.home().getFeature( Folder.class ).createChild( name );
    }

    /**
     * Reads the whole content as UTF-8 text; the try block closes the stream even if reading
     * fails.
     */
    static String read( DriveEntry entry ) throws Exception
    {
        try( InputStream in = entry.getFeature( Content.class ).getInputStream() )
        {
            return new String( in.readAllBytes(), StandardCharsets.UTF_8 );
        }
    }

    /**
     * Wraps the UTF-8 bytes of the text in a DataEntry and creates it as a child of the folder.
     */
    static DriveEntry file( DriveEntry folder, String name, String text ) throws Exception
    {
        return folder.getFeature( Folder.class ).createChild( new DataEntry( name, new ByteArrayInputStream( text.getBytes( StandardCharsets.UTF_8 ) ) ) );
    }

    /**
     * The search index hears of changes asynchronously; waits until it knows the entry.
     */
    static void indexed( DriveEntry entry ) throws InterruptedException
    {
        // The lookup is by the entry's path. With 50 tries 100 ms apart it waits at most about 5
        // seconds, and on a timeout it returns without failing, so the caller's own assertion
        // reports the problem.
        SearchCommand command = DriveUtils.getSearchCommand( entry.getPath() );
        for( int i = 0; i < 50 && Drive.getInstance().search( command ).getEntries().isEmpty(); i++ )
        {
            Thread.sleep( 100 );
        }
    }

    /**
     * The names are sorted, so assertions do not depend on the order of the listing; files and
     * folders sort together by name.
     */
    static List<String> names( DriveEntry folder )
    {
        return folder.getFeature( Folder.class ).getChildren().stream().map( DriveEntry::getName ).sorted().toList();
    }

    @Test
    public void createFolderAndFileThenReadBack() throws Exception
    {
        try( UserAccountScope scope = TestHost.as( "alice" ) )
        {
            DriveEntry file = file( folder( "create" ), "a.txt", "hello" );
            // The user's home shows up as /Home in paths seen by that user.
            assertEquals( "/Home/create/a.txt", file.getPath() );
            // The same content is reached both by the entry's id and by its path.
            assertEquals( "hello", read( Drive.getInstance().resolve( file.getID() ) ) );
            assertEquals( "hello", read( Drive.getInstance().resolve( "/Home/create/a.txt" ) ) );
        }
    }

    @Test
    public void listChildren() throws Exception
    {
        try( UserAccountScope scope = TestHost.as( "alice" ) )
        {
            DriveEntry folder = folder( "list" );
            file( folder, "b.txt", "b" );
            file( folder, "a.txt", "a" );
            folder.getFeature( Folder.class ).createChild( "sub" );
            assertEquals( List.of( "a.txt", "b.txt", "sub" ), names( folder ) );
        }
    }

    @Test
    public void rename() throws Exception
    {
        try( UserAccountScope scope = TestHost.as( "alice" ) )
        {
            DriveEntry folder = folder( "rename" );
            DriveEntry file = file( folder, "old.txt", "x" );
            // A rename is a change of the NAME metadata; the old name is gone from the listing
            // afterwards.
            file.getFeature( MetaData.class ).setMetaData( MetaData.NAME, "new.txt" );
            assertEquals( List.of( "new.txt" ), names( folder ) );
            assertEquals( "x", read( Drive.getInstance().resolve( "/Home/rename/new.txt" ) ) );

            file( folder, "other.txt", "y" );
            // Renaming onto the name of an existing sibling fails, and its first conflict is
            // alreadyExists.
            DriveOperationConflictException e = assertThrows( DriveOperationConflictException.class,
                                                              () -> file.getFeature( MetaData.class ).setMetaData( MetaData.NAME, "other.txt" ) );
            assertEquals( CONFLICT.alreadyExists, e.getConflicts().get( 0 ).getConflict() );
        }
    }

    @Test
    public void moveAndCopyWithNameConflict() throws Exception
    {
        try( UserAccountScope scope = TestHost.as( "alice" ) )
        {
            Drive drive = Drive.getInstance();
            DriveEntry source = folder( "movesource" );
            DriveEntry target = folder( "movetarget" );
            DriveEntry file = file( source, "m.txt", "move me" );
            indexed( file );
            // A copy leaves the source where it is, as the listing of source below shows.
            DriveEntry copy = drive.copy( file, target, null, false, null );
            assertEquals( "move me", read( copy ) );
            assertEquals( List.of( "m.txt" ), names( source ) );

            // Moving onto a name that the copy already holds, with no resolutions given, fails
            // with alreadyExists and leaves the source untouched.
            DriveOperationConflictException e = assertThrows( DriveOperationConflictException.class, () -> drive.move( file, target, null, false, null ) );
            assertEquals( CONFLICT.alreadyExists, e.getConflicts().get( 0 ).getConflict() );
            assertEquals( List.of( "m.txt" ), names( source ) );

            // Deleting the copy frees the name, so the same move now succeeds and empties the
            // source folder.
            copy.delete( null );
            DriveEntry moved = drive.move( file, target, null, false, null );
            assertEquals( "/Home/movetarget/m.txt", moved.getPath() );
            assertEquals( List.of(), names( source ) );
        }
    }

    @Test
    public void mergingAFolderKeepsTheChildThatCouldNotMove() throws Exception
    {
        try( UserAccountScope scope = TestHost.as( "admin" ) )
        {
            DriveEntry merge = Drive.getInstance().createFolder( "/", "merge" );
            merge.getFeature( Permissions.class ).addPermissions( TestHost.user( "alice" ), false, Permissions.VIEWER_PERMISSION, Permissions.EDITOR_PERMISSION );
            DriveEntry hidden = file( merge.getFeature( Folder.class ).createChild( "x" ), "h.txt", "admin's" );
            hidden.getFeature( Permissions.class ).addPermissions( TestHost.user( "bob" ), false, Permissions.VIEWER_PERMISSION );
        }
        try( UserAccountScope scope = TestHost.as( "alice" ) )
        {
            DriveEntry x = folder( "x" );
            file( x, "h.txt", "alice's" );
            file( x, "other.txt", "moves" );
            DriveEntry target = Drive.getInstance().resolve( "/merge" );
            // The resolution is keyed by the id of the moved folder, so the conflict on x itself
            // is resolved by overwriting, that is by merging into /merge/x.
            List<SingleEntryConflict> overwrite = List.of( new SingleEntryConflict( x.getID(), RESOLUTION.overwrite ) );
            DriveOperationConflictException e = assertThrows( DriveOperationConflictException.class, () -> Drive.getInstance().move( x, target, overwrite, false, null ) );
            // The move still throws, reporting writeProtected for the h.txt that could not be
            // replaced, while other.txt has moved.
            assertEquals( CONFLICT.writeProtected, e.getConflicts().get( 0 ).getConflict() );
            // the child that could not move stays in its folder
            assertEquals( List.of( "h.txt" ), names( Drive.getInstance().resolve( x.getID() ) ) );
            assertEquals( List.of( "other.txt" ), names( Drive.getInstance().resolve( "/merge/x" ) ) );
        }
    }

    @Test
    public void delete() throws Exception
    {
        try( UserAccountScope scope = TestHost.as( "alice" ) )
        {
            DriveEntry folder = folder( "delete" );
            DriveEntry sub = folder.getFeature( Folder.class ).createChild( "sub" );
            DriveEntry file = file( sub, "d.txt", "d" );
            // Deleting a folder takes its descendants with it: neither the file's id nor the
            // folder's path resolves afterwards.
            sub.delete( null );
            assertEquals( List.of(), names( folder ) );
            assertNull( Drive.getInstance().resolve( file.getID() ) );
            assertNull( Drive.getInstance().resolve( "/Home/delete/sub" ) );
        }
    }

    @Test
    public void viewerReadsButCannotWrite() throws Exception
    {
        // Declared outside the scopes so that the file's id can be used under bob's and carol's
        // scopes.
        DriveEntry file;
        try( UserAccountScope scope = TestHost.as( "admin" ) )
        {
            DriveEntry folder = Drive.getInstance().createFolder( "/", "viewed" );
            file = file( folder, "v.txt", "view" );
            // Bob gets only the viewer permission, and only on the folder; the file inherits that
            // access, as the read below shows.
            folder.getFeature( Permissions.class ).addPermissions( TestHost.user( "bob" ), false, Permissions.VIEWER_PERMISSION );
        }
        try( UserAccountScope scope = TestHost.as( "bob" ) )
        {
            DriveEntry folder = Drive.getInstance().resolve( "/viewed" );
            assertEquals( "view", read( Drive.getInstance().resolve( file.getID() ) ) );
            // Creating a file in a folder that bob may only view throws a conflict exception.
            assertThrows( DriveOperationConflictException.class, () -> file( folder, "w.txt", "write" ) );
        }
        try( UserAccountScope scope = TestHost.as( "carol" ) )
        {
            // Carol has no drive permission in the users file, so the id resolves to null for her.
            assertNull( Drive.getInstance().resolve( file.getID() ), "without the drive permission nothing resolves" );
        }
    }

    @Test
    public void shareWithUserAndAnonymousLinkWithPassword() throws Exception
    {
        GUID bob = TestHost.user( "bob" );
        // A fresh GUID per run keeps this link id apart from links of earlier tests or runs.
        String linkId = "s_" + GUID.generateNew();
        String shareId;
        // the share manager hears of shares once it runs (the web GUI starts it with the first connection)
        ShareManager shares = ShareManager.getInstance();
        try( UserAccountScope scope = TestHost.as( "alice" ) )
        {
            DriveEntry folder = folder( "shared" );
            file( folder, "s.txt", "shared text" );
            ShareFeature share = folder.getFeature( ShareFeature.class );
            ShareData data = new ShareData( folder.getID() );
            data.addPermissions( bob, false, Permissions.VIEWER );
            share.setShareData( data );
            // The password "secret" set here is the one that grantAccessWithPassword checks below.
            share.addAnonymLink( new ShareAnonymLink( linkId, TestHost.user( "alice" ), folder.getID(), List.of( Permissions.VIEWER ), System.currentTimeMillis(), "secret", 0 ) );
            // The id is read back from the stored share, since that stored id is the one the share
            // manager reports.
            shareId = share.getShareData().getId();
        }
        // Polls up to 50 times 100 ms until both the link and bob's share are visible; the
        // assertions after the loop fail if that time runs out.
        for( int i = 0; i < 50 && !(shares.isValidAnonymousLink( linkId ) && shares.getAccessibleShares( bob ).contains( shareId )); i++ )
        {
            Thread.sleep( 100 ); // shares are found through the search index, which hears of changes asynchronously
        }
        assertTrue( shares.getAccessibleShares( bob ).contains( shareId ) );
        assertTrue( shares.isValidAnonymousLink( linkId ) );
        GUID carol = TestHost.user( "carol" );
        // Carol has no access at first; a wrong password throws AccessDeniedException, and the
        // right one grants access.
        assertFalse( shares.hasAccess( linkId, carol ) );
        assertThrows( AccessDeniedException.class, () -> shares.grantAccessWithPassword( linkId, carol, "wrong" ) );
        shares.grantAccessWithPassword( linkId, carol, "secret" );
        assertTrue( shares.hasAccess( linkId, carol ) );
    }

    @Test
    public void shareSetWithNewShareDataKeepsItsId() throws Exception
    {
        GUID bob = TestHost.user( "bob" );
        GUID carol = TestHost.user( "carol" );
        try( UserAccountScope scope = TestHost.as( "alice" ) )
        {
            DriveEntry folder = folder( "reshared" );
            ShareFeature share = folder.getFeature( ShareFeature.class );
            ShareData first = new ShareData( folder.getID() );
            first.addPermissions( bob, false, Permissions.VIEWER );
            share.setShareData( first );
            String shareId = share.getShareData().getId();
            // a fresh ShareData carries a new id; the share keeps its id and takes the new permissions
            ShareData second = new ShareData( folder.getID() );
            second.addPermissions( carol, false, Permissions.VIEWER );
            share.setShareData( second );
            ShareData stored = share.getShareData();
            // The second setShareData replaced bob's permissions with carol's but kept the first
            // id.
            assertEquals( shareId, stored.getId() );
            assertTrue( stored.getPermissions( false ).containsKey( carol ) );
            assertFalse( stored.getPermissions( false ).containsKey( bob ) );
        }
    }

    @Test
    public void openOutputStreamKeepsOtherWritersOut() throws Exception
    {
        try( UserAccountScope scope = TestHost.as( "alice" ) )
        {
            DriveEntry file = file( folder( "writers" ), "w.txt", "old" );
            Content content = file.getFeature( Content.class );
            // The stream stays open for the whole block, so the second writer below runs while the
            // first still holds the content.
            try( OutputStream out = content.getOutputStream() )
            {
                out.write( "new".getBytes( StandardCharsets.UTF_8 ) );
                // The second attempt runs on another thread under its own scope, because a scope
                // applies to one thread. Any Throwable is returned instead of thrown so that the
                // check happens on the test thread; a null result, meaning the stream opened,
                // fails assertInstanceOf.
                Throwable other = CompletableFuture.supplyAsync( () -> {
                    try( UserAccountScope second = TestHost.as( "alice" ) )
                    {
                        content.getOutputStream().close();
                        return null;
                    }
                    catch( Throwable t )
                    {
                        return t;
                    }
                } ).get();
                assertInstanceOf( DriveOperationConflictException.class, other, "a second writer must wait until the first closes its stream" );
            }
            // Closing the first stream replaced "old" with "new".
            assertEquals( "new", read( file ) );
        }
    }

    @Test
    public void changingAReadShareLeavesTheStoredShareAlone() throws Exception
    {
        GUID bob = TestHost.user( "bob" );
        try( UserAccountScope scope = TestHost.as( "alice" ) )
        {
            DriveEntry folder = folder( "shared-copy" );
            ShareFeature share = folder.getFeature( ShareFeature.class );
            ShareData data = new ShareData( folder.getID() );
            data.addPermissions( bob, false, Permissions.VIEWER );
            share.setShareData( data );
            // getShareData gives an object whose changes are not stored: adding EDITOR to it
            // leaves bob with VIEWER only.
            share.getShareData().addPermissions( bob, false, Permissions.EDITOR );
            assertEquals( Set.of( Permissions.VIEWER ), share.getShareData().getPermissions( false ).get( bob ) );
        }
    }

    @Test
    public void searchFindsFileByName() throws Exception
    {
        try( UserAccountScope scope = TestHost.as( "alice" ) )
        {
            DriveEntry file = file( folder( "search" ), "quarterly-zebra.txt", "z" );
            Drive drive = Drive.getInstance();
            // A text search for "zebra" on the drive's search engine; the test expects exactly one
            // hit, so no other test may create an entry matching that word.
            SearchCommand command = new TextSearchCommandBuilder( DriveSearchIndex.getInstance().getSearchEngine(), "zebra" ).build();
            // The index is awaited through a path search before the text search runs.
            indexed( file );
            List<String> ids = drive.search( command ).getEntries().stream().map( SearchResultEntry::getId ).toList();
            assertEquals( List.of( file.getID() ), ids );
        }
    }

    @Test
    public void storageUsageSumsFolder() throws Exception
    {
        try( UserAccountScope scope = TestHost.as( "alice" ) )
        {
            // A delete of an earlier test can overlap the worker's update of that entry: the service
            // fails that batch and repairs with a full rebuild. Start from the repaired index.
            StorageUsageService usage = StorageUsageService.getInstance();
            // exceptionally(ex -> null) lets a failed pending batch end the wait without throwing;
            // the rebuild that follows is awaited in full.
            usage.awaitPending().exceptionally( ex -> null ).toCompletableFuture().get();
            usage.scheduleRebuild().toCompletableFuture().get();
            DriveEntry folder = folder( "usage" );
            file( folder, "1.txt", "12345" );
            file( folder.getFeature( Folder.class ).createChild( "sub" ), "2.txt", "1234567" );
            // Waits until the worker has taken in both new files before sizes are read.
            usage.awaitPending().toCompletableFuture().get();
            // 5 bytes in 1.txt plus 7 bytes in sub/2.txt gives 12, so a folder's size includes
            // everything below it, not only its direct files.
            assertEquals( 12, usage.getEntryInfo( folder.getID() ).size() );
        }
    }

    @Test
    public void renameWritesEventLogEntry() throws Exception
    {
        try( UserAccountScope scope = TestHost.as( "alice" ) )
        {
            DriveEntry file = file( folder( "logged" ), "before.txt", "x" );
            file.getFeature( MetaData.class ).setMetaData( MetaData.NAME, "after.txt" );
        }
        boolean found = false;
        // The log is shared by all tests, so every event is scanned. A match needs "Rename" at
        // index 3 and the new name anywhere in the joined fields.
        for( Iterator<String[]> it = Persistence.getRecoveryEnabledInstance().getEventLogPersistence( "drive" ).getEvents(); it.hasNext(); )
        {
            String[] event = it.next();
            found |= "Rename".equals( event[3] ) && String.join( " ", event ).contains( "after.txt" );
        }
        assertTrue( found );
    }

    @Test
    public void deletingUserRemovesHomeFolder() throws Exception
    {
        // Dave is created at run time with the drive permission, so he has no entry in the users
        // file and can be deleted without affecting other tests.
        UserAccount dave = UserManager.getInstance().createUserAccount( "dave", "dave", "Dave", UserAccountType.Standard, List.of( "drive" ), List.of() );
        String homeId;
        try( UserAccountScope scope = UserAccountScope.create( dave.getID() ) )
        {
            // TestHost.home creates dave's home with its first listing of the root.
            homeId = TestHost.home().getID();
            file( Drive.getInstance().resolve( homeId ), "mine.txt", "m" );
        }
        UserManager.getInstance().deleteUserAccount( dave.getID() );
        // A privileged scope is used because dave no longer exists to sign in as; null shows that
        // his home went with his account.
        try( UserAccountScope scope = UserAccountScope.createPrivileged() )
        {
            assertNull( Drive.getInstance().resolve( homeId ) );
        }
    }

    @Test
    public void driveUrlReadsFile() throws Exception
    {
        try( UserAccountScope scope = TestHost.as( "alice" ) )
        {
            file( folder( "url" ), "u.txt", "by url" );
            // The drive: URL uses the /Home path as alice sees it, so it is opened inside her
            // scope.
            try( InputStream in = new URL( "drive:/Home/url/u.txt" ).openStream() )
            {
                assertEquals( "by url", new String( in.readAllBytes(), StandardCharsets.UTF_8 ) );
            }
        }
    }
}
