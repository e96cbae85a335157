/*
 * Tests the PNG export. One page is drawn with a filled box and a line of text, and the image is
 * read back with ImageIO to check its size and a few pixels. The meta data reuses
 * HtmlWriterTest.metaData through a dynamic proxy that returns a file URL for getReportURL and
 * hands every other call to the shared object.
 */
package com.inet.report.test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.net.URL;
import java.util.Properties;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;

import com.inet.font.layout.FontContext;
import com.inet.font.layout.FontLayout;
import com.inet.report.layout.TextChunk;
import com.inet.report.output.MemoryOutput;
import com.inet.report.renderer.api.implementation.ImageRendererFactory;
import com.inet.report.renderer.doc.Adornment;
import com.inet.report.renderer.doc.DocumentMetaData;
import com.inet.report.renderer.doc.DocumentWriter;
import com.inet.report.renderer.doc.FixedLayout;

/**
 * Pages as PNG pictures through the image export.
 */
public class ImageWriterTest
{
    @Test
    public void pngHasThePageSize() throws Exception
    {
        DocumentWriter writer = new ImageRendererFactory().getDocumentWriter( "png" );
        MemoryOutput output = new MemoryOutput();
        writer.setOutput( output );
        Properties props = new Properties();
        // A white background, so the pixel scan below can treat any pixel that is not white as
        // painted.
        props.setProperty( "background", "#ffffff" );
        writer.setUserProperties( props );
        DocumentMetaData meta = HtmlWriterTest.metaData( "Picture" );
        URL report = new URL( "file:/reports/picture.rpt" );
        // The proxy answers getReportURL itself and forwards all other methods by reflection to
        // meta.
        writer.setMetaData( (DocumentMetaData)java.lang.reflect.Proxy.newProxyInstance( getClass().getClassLoader(), new Class<?>[] { DocumentMetaData.class },
                                                                                       ( proxy, method, args ) -> method.getName().equals( "getReportURL" ) ? report
                                                                                                       : method.invoke( meta, args ) ) );
        // letter size: 12240 x 15840 twips are 816 x 1056 pixels
        writer.setPageLayout( 12240, 15840, false, 720, 720, 720, 720 );
        writer.startDocument();
        writer.startPage();
        FixedLayout layout = (FixedLayout)writer.getLayout();
        // A box of 3000 x 1500 twips at the margin origin covers 200 x 100 pixels from pixel 48,
        // 48.
        layout.drawBox( 0, 0, 3000, 1500, new Adornment( 0xFF000000 ), null, null, false );
        layout.startTextBox( 0, 2000, 6000, 600, false, new Adornment( -1 ), 0, 0, 0, null, null, false );
        layout.drawChunk( new TextChunk( "Hello picture", new FontContext( new FontLayout( "Dialog", 1, 400 ), 0xFF000000, 1 ) ), 0, 0, 6000 );
        layout.endTextBox();
        writer.endPage();
        writer.endDocument();

        assertEquals( 1, output.getPageCount() );
        BufferedImage image = ImageIO.read( new ByteArrayInputStream( output.getPageData( 0 ) ) );
        assertEquals( 816, image.getWidth() );
        assertEquals( 1056, image.getHeight() );
        // the black box starts at the left and top margin (720 twips = 48 pixels)
        assertEquals( 0xFF000000, image.getRGB( 60, 60 ) );
        // Pixel 20, 20 lies in the margin, above and left of the box, so it must not be black.
        assertNotEquals( 0xFF000000, image.getRGB( 20, 20 ) );
        boolean text = false;
        // The text box starts 2000 twips, about 133 pixels, below the margin at 48, so near row
        // 181. The scan covers rows 180 to 229 and columns 48 to 399 and stops at the first pixel
        // that is not white.
        for( int x = 48; x < 400 && !text; x++ )
        {
            for( int y = 180; y < 230 && !text; y++ )
            {
                text = image.getRGB( x, y ) != 0xFFFFFFFF;
            }
        }
        assertTrue( text, "no text painted" );
    }
}
