/*
 * Tests thumbnails in the web GUI, requested over HTTP with `drive.getthumbnail`. Rendering runs
 * in the background, so the `thumbnail` helper polls until a response decodes to an image with at
 * least one pixel that is not fully transparent. The tests check the scaled sizes for pictures and
 * folders, that small pictures are not enlarged, and that another user gets different bytes for a
 * private picture.
 */
package com.inet.drive.webgui.server;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.net.http.HttpResponse;
import java.util.Arrays;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;

import com.inet.drive.api.DriveEntry;
import com.inet.drive.webgui.GuiClient;

/**
 * Thumbnails of the web GUI (drive.getthumbnail): a picture gets a scaled copy, a folder a folder image with the picture of a child.
 */
public class ThumbnailTest
{
    /**
     * Asks for the thumbnail until it is rendered (rendering runs in the background; until then the answer is the blank
     * placeholder icon of the file type).
     */
    private static BufferedImage thumbnail( String user, String id, boolean large ) throws Exception
    {
        // The helper polls at most 50 times with 200 ms between tries, about 10 seconds, before
        // giving up.
        for( int i = 0; i < 50; i++ )
        {
            HttpResponse<byte[]> response = GuiClient.get( user, "?method=drive.getthumbnail&large=" + large + "&entryid=" + id );
            // A non-200 status, or a body that `ImageIO` cannot decode, counts as not ready yet.
            // In both cases `image` is null.
            BufferedImage image = response.statusCode() == 200 ? ImageIO.read( new ByteArrayInputStream( response.body() ) ) : null;
            // `rgb >>> 24` is the alpha byte of an ARGB pixel. The image counts as rendered once
            // any pixel's alpha is not 0, so a fully transparent image keeps the loop polling.
            if( image != null && Arrays.stream( image.getRGB( 0, 0, image.getWidth(), image.getHeight(), null, 0, image.getWidth() ) ).anyMatch( rgb -> rgb >>> 24 != 0 ) )
            {
                return image;
            }
            Thread.sleep( 200 );
        }
        throw new AssertionError( "no thumbnail for " + id );
    }

    @Test
    public void thumbnailOfAPictureAndImageOfItsFolder() throws Exception
    {
        DriveEntry folder = GuiClient.homeFolder( "alice", "thumbs" );
        // The picture is 600 × 300, a 2:1 ratio.
        DriveEntry picture = GuiClient.file( "alice", folder.getID(), "pic.png", GuiClient.png( 600, 300 ) );

        BufferedImage small = thumbnail( "alice", picture.getID(), false );
        // The small thumbnail is 96 wide, and keeping the 2:1 ratio makes it 48 high. The large
        // one is 512 wide.
        assertEquals( 96, small.getWidth() );
        assertEquals( 48, small.getHeight() );
        assertEquals( 512, thumbnail( "alice", picture.getID(), true ).getWidth() );

        BufferedImage folderImage = thumbnail( "alice", folder.getID(), false );
        // A folder's image is a square of 64 × 64, or 128 wide when large.
        assertEquals( 64, folderImage.getWidth() );
        assertEquals( 64, folderImage.getHeight() );
        assertEquals( 128, thumbnail( "alice", folder.getID(), true ).getWidth() );
    }

    @Test
    public void smallPictureIsItsOwnThumbnail() throws Exception
    {
        DriveEntry folder = GuiClient.homeFolder( "alice", "thumbs-small" );
        DriveEntry picture = GuiClient.file( "alice", folder.getID(), "pic.png", GuiClient.png( 40, 20 ) );
        BufferedImage image = thumbnail( "alice", picture.getID(), true );
        // A 40 × 20 picture is smaller than either thumbnail size, so even the large thumbnail
        // keeps its original size.
        assertEquals( 40, image.getWidth() );
        assertEquals( 20, image.getHeight() );
    }

    @Test
    public void othersGetNoThumbnailOfAPrivatePicture() throws Exception
    {
        DriveEntry folder = GuiClient.homeFolder( "alice", "thumbs-private" );
        DriveEntry picture = GuiClient.file( "alice", folder.getID(), "pic.png", GuiClient.png( 40, 20 ) );
        // The picture is rendered for alice first, so that her bytes are a real thumbnail and not
        // what the server sends before rendering.
        thumbnail( "alice", picture.getID(), false );
        byte[] own = GuiClient.get( "alice", "?method=drive.getthumbnail&entryid=" + picture.getID() ).body();
        // Both requests leave out `large`. bob's answer must differ from alice's thumbnail bytes.
        assertFalse( Arrays.equals( own, GuiClient.get( "bob", "?method=drive.getthumbnail&entryid=" + picture.getID() ).body() ) );
    }
}
