/*
 * Each test makes anonymous links through link(), which adds a ShareAnonymLink to a new folder in
 * alice's home and waits until ShareManager can find it. The tests then check validity and access
 * for carol and bob: that a link ends at its expiry time, that a link without a password is open,
 * that a password is trimmed and a blank one means none, and that showing a link keeps access
 * already granted by password.
 */
package com.inet.drive.server;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;

import org.junit.jupiter.api.Test;

import com.inet.drive.TestHost;
import com.inet.drive.api.DriveEntry;
import com.inet.drive.api.feature.Permissions;
import com.inet.drive.api.feature.ShareAnonymLink;
import com.inet.drive.api.feature.ShareFeature;
import com.inet.drive.server.sharing.ShareManager;
import com.inet.id.GUID;
import com.inet.usersandgroups.api.user.UserAccountScope;

/**
 * Rules of anonymous share links in the share manager: expiry, links without a password, and the password form.
 */
public class ShareLinkRulesTest
{
    /**
     * expirationTime is an absolute time in milliseconds; 0 or a negative value means the link
     * never expires.
     */
    private static String link( String password, long expirationTime ) throws Exception
    {
        String id = "s_" + GUID.generateNew();
        try( UserAccountScope scope = TestHost.as( "alice" ) )
        {
            DriveEntry folder = DriveCoreTest.folder( "link-" + System.nanoTime() );
            folder.getFeature( ShareFeature.class ).addAnonymLink( new ShareAnonymLink( id, TestHost.user( "alice" ), folder.getID(), List.of( Permissions.VIEWER ), System.currentTimeMillis(), password, expirationTime ) );
        }
        // Polls at most 50 times, 100 ms apart, so about 5 seconds, before the assertion below
        // fails.
        for( int i = 0; i < 50 && ShareManager.getInstance().getAnonymousLink( id ) == null; i++ )
        {
            Thread.sleep( 100 ); // the share is found through the search index, which hears of it asynchronously
        }
        assertNotNull( ShareManager.getInstance().getAnonymousLink( id ) );
        return id;
    }

    @Test
    public void linkEndsAtItsExpiryTime() throws Exception
    {
        ShareManager shares = ShareManager.getInstance();
        GUID carol = TestHost.user( "carol" );
        long expiry = System.currentTimeMillis() + 3000;
        String expiring = link( "pw", expiry );
        assertTrue( shares.isValidAnonymousLink( expiring ) );
        // Sleeps until 50 ms past the expiry time; Math.max keeps the sleep from going negative
        // when link() has already waited beyond it.
        Thread.sleep( Math.max( 0, expiry - System.currentTimeMillis() ) + 50 );
        assertFalse( shares.isValidAnonymousLink( expiring ) );
        // After expiry, even the correct password grants no access.
        shares.grantAccessWithPassword( expiring, carol, "pw" );
        assertFalse( shares.hasAccess( expiring, carol ) );

        String open = link( null, System.currentTimeMillis() + 60_000 );
        assertTrue( shares.hasAccess( open, carol ), "a link without a password is open to everyone" );
        String neverExpires = link( null, -5 );
        assertTrue( shares.isValidAnonymousLink( neverExpires ), "0 or less never expires" );
    }

    @Test
    public void passwordIsTrimmedAndBlankMeansNone() throws Exception
    {
        ShareManager shares = ShareManager.getInstance();
        GUID bob = TestHost.user( "bob" );
        // The password is stored as "secret": entering it without the spaces grants access.
        String trimmed = link( "  secret ", 0 );
        assertFalse( shares.hasAccess( trimmed, bob ) );
        shares.grantAccessWithPassword( trimmed, bob, "secret" );
        assertTrue( shares.hasAccess( trimmed, bob ) );

        // A password of spaces only counts as no password, so bob has access without entering one.
        String blank = link( "   ", 0 );
        assertTrue( shares.hasAccess( blank, bob ) );
    }

    @Test
    public void showingALinkKeepsTheVerifiedPassword() throws Exception
    {
        ShareManager shares = ShareManager.getInstance();
        GUID carol = TestHost.user( "carol" );
        String id = link( "pw", 0 );
        shares.grantAccessWithPassword( id, carol, "pw" );
        assertTrue( shares.hasAccess( id, carol ) );
        // Showing the share to carol after her password check keeps the access she was already
        // granted.
        shares.showShare( id, carol );
        assertTrue( shares.hasAccess( id, carol ), "showing the link must not ask for the password again" );
    }
}
