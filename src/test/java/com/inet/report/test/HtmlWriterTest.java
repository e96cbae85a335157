/*
 * Tests the HTML writer with the calls the rendering makes. A fixed layout receives text boxes,
 * boxes and groups page by page, and the output holds one block per page plus a group tree block.
 * Each block is a run of entries: a little-endian length and a UTF-8 name, then a length and the
 * UTF-8 text; the helper entries splits them into a map. The checks cover escaping of text and
 * link URLs, font style, position in CSS pixels, meta data, the page count and group values in
 * 0.json, and the layouts "single" and "concat" chosen by the user property layout.
 */
package com.inet.report.test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Insets;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Currency;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;

import org.junit.jupiter.api.Test;

import com.inet.font.layout.FontContext;
import com.inet.font.layout.FontLayout;
import com.inet.report.certificate.CertificateInfo;
import com.inet.report.layout.TextChunk;
import com.inet.report.output.MemoryOutput;
import com.inet.report.renderer.doc.Adornment;
import com.inet.report.renderer.doc.DocumentMetaData;
import com.inet.report.renderer.doc.DocumentWriter;
import com.inet.report.renderer.doc.FixedLayout;
import com.inet.report.renderer.api.implementation.HtmlRendererFactory;
import com.inet.report.renderer.html.HtmlDocumentWriter;

/**
 * The HTML writer, driven with the calls of the rendering.
 */
public class HtmlWriterTest
{
    /** The meta data of the rendered report, as the engine gives it. */
    static DocumentMetaData metaData( String title )
    {
        // ImageWriterTest wraps this object in a proxy that replaces only getReportURL, so every
        // other answer there comes from here.
        return new DocumentMetaData()
        {
            // @formatter:off
            @Override public String getTitle() { return title; }
            @Override public String getComments() { return null; }
            @Override public Date getPrintTime() { return new Date( 0 ); }
            @Override public String getSubject() { return null; }
            @Override public String getKeyWords() { return null; }
            @Override public String getCreator() { return null; }
            @Override public String getTemplate() { return null; }
            @Override public String[] getEnabledFormats() { return new String[] { "pdf" }; }
            @Override public String getAuthor() { return "tester"; }
            @Override public boolean isPrintingEnabled() { return true; }
            @Override public boolean isGroupTreeVisible() { return true; }
            @Override public boolean isClipboardEnabled() { return true; }
            @Override public URL getReportURL() { return null; }
            @Override public boolean isFormPrint() { return false; }
            @Override public int getGroupLevelsCount() { return 1; }
            @Override public CertificateInfo getCertificateInfo() { return null; }
            @Override public byte[] getThumbnailData() { return null; }
            @Override public Currency getCurrency() { return null; }
            @Override public Locale getResourceLocale() { return Locale.ENGLISH; }
            @Override public String getProperty( String key ) { return null; }
            // @formatter:on
        };
    }

    /** Splits the length-prefixed entries of an output block into name and text. */
    private static Map<String, String> entries( byte[] data )
    {
        // LinkedHashMap keeps the entries in the order they were written.
        Map<String, String> entries = new LinkedHashMap<>();
        ByteBuffer in = ByteBuffer.wrap( data ).order( ByteOrder.LITTLE_ENDIAN );
        while( in.hasRemaining() )
        {
            // Each entry is an int length, the name bytes, an int length and the value bytes; a
            // block cut short throws BufferUnderflowException.
            byte[] name = new byte[in.getInt()];
            in.get( name );
            byte[] value = new byte[in.getInt()];
            in.get( value );
            entries.put( new String( name, StandardCharsets.UTF_8 ), new String( value, StandardCharsets.UTF_8 ) );
        }
        return entries;
    }

    private static void paint( FixedLayout layout, String text ) throws Exception
    {
        // Red text (ARGB 0xFFFF0000), expected as color:#ff0000 in the page.
        FontContext font = new FontContext( new FontLayout( "SansSerif", 1, 200 ), 0xFFFF0000, 1 );
        // Background color 0xFFFFFFEE with a black border set on top of it.
        Adornment border = new Adornment( 0xFFFFFFEE );
        border.setBorder( 1, 0xFF000000, 20 );
        // The box starts at 1440, 720 twips and links to a URL holding an ampersand, which the
        // page must write as &amp; inside href.
        layout.startTextBox( 1440, 720, 3000, 300, false, border, 0, 0, 0, "http://example.com/a?b=1&c=2", null, false );
        layout.drawChunk( new TextChunk( text, font ), 0, 0, 3000 );
        layout.endTextBox();
    }

    @Test
    public void pagesHoldTheText() throws Exception
    {
        DocumentWriter writer = new HtmlRendererFactory().getDocumentWriter( "html" );
        MemoryOutput output = new MemoryOutput();
        writer.setOutput( output );
        writer.setUserProperties( new Properties() );
        writer.setMetaData( metaData( "Sales" ) );
        writer.setPageLayout( 12240, 15840, false, 720, 720, 720, 720 );
        writer.startDocument();
        FixedLayout layout = (FixedLayout)writer.getLayout();
        // Each page opens a group with a value of its own, so "North 2" in the group tree shows
        // that the second page's group was recorded.
        for( int page = 1; page <= 2; page++ )
        {
            writer.startPage();
            layout.startGroup( 1, "Region", "North " + page );
            paint( layout, "Total <" + page + ">" );
            writer.endPage();
        }
        writer.endDocument();

        assertEquals( 2, output.getPageCount() );
        // Entry names count pages from 1, so output page index 1 holds 2.html.
        String html = entries( output.getPageData( 1 ) ).get( "2.html" );
        assertTrue( html.contains( "Total &lt;2&gt;" ), html );
        assertTrue( html.contains( "<a href=\"http://example.com/a?b=1&amp;c=2\">" ), html );
        assertTrue( html.contains( "font-weight:bold" ) && html.contains( "color:#ff0000" ), html );
        assertTrue( html.contains( "<meta name=\"title\" content=\"Sales\" />" ), html );
        // 1440 twips are 96 CSS pixels
        assertTrue( html.contains( "left:96px;top:48px" ), html );
        // The group tree block holds 0.json, which carries the page count and the group values.
        String document = entries( output.getGroupTree() ).get( "0.json" );
        assertTrue( document.contains( "\"pageCount\":\"2\"" ) && document.contains( "North 2" ), document );
    }

    @Test
    public void singleLayoutPutsAllPagesIntoOne() throws Exception
    {
        DocumentWriter writer = new HtmlDocumentWriter();
        MemoryOutput output = new MemoryOutput();
        writer.setOutput( output );
        Properties props = new Properties();
        // With layout "single", the three report pages must give one output page named 1.html that
        // holds the text of each one.
        props.setProperty( "layout", "single" );
        writer.setUserProperties( props );
        writer.setMetaData( metaData( "All" ) );
        writer.setPageLayout( 12240, 15840, false, 720, 720, 720, 720 );
        writer.startDocument();
        FixedLayout layout = (FixedLayout)writer.getLayout();
        for( int page = 1; page <= 3; page++ )
        {
            writer.startPage();
            paint( layout, "part " + page );
            writer.endPage();
        }
        writer.endDocument();
        assertEquals( 1, output.getPageCount() );
        String html = entries( output.getPageData( 0 ) ).get( "1.html" );
        assertTrue( html.contains( "part 1" ) && html.contains( "part 3" ), html );
        // The capabilities must report single-page mode once the property has been read.
        assertTrue( writer.getCapabilities().isSinglePage() );
    }

    @Test
    public void concatLayoutPageHeightCoversTheBoxesOfLaterPages() throws Exception
    {
        DocumentWriter writer = new HtmlDocumentWriter();
        MemoryOutput output = new MemoryOutput();
        writer.setOutput( output );
        Properties props = new Properties();
        // In concat mode the pages are stacked, so the document height must reach down to the box
        // on the last page.
        props.setProperty( "layout", "concat" );
        writer.setUserProperties( props );
        writer.setMetaData( metaData( "Boxes" ) );
        writer.setPageLayout( 12240, 15840, false, 720, 720, 720, 720 );
        writer.startDocument();
        FixedLayout layout = (FixedLayout)writer.getLayout();
        for( int page = 1; page <= 2; page++ )
        {
            writer.startPage();
            layout.drawBox( 0, 1000, 100, 100, new Adornment( 0xFF000000 ), null, null, false );
            writer.endPage();
        }
        writer.endDocument();
        // the box of page 2 lies 14400 + 1000 twips down and is 100 high; both margins add 1440
        String document = entries( output.getGroupTree() ).get( "0.json" );
        // Worked: 14400 is the page height 15840 less both 720 margins, and (14400 + 1000 + 100 +
        // 1440) / 15 = 1129.33, rounded to 1129 pixels.
        assertTrue( document.contains( "\"height\":\"" + Math.round( (14400 + 1000 + 100 + 1440) / 15f ) + "\"" ), document );
    }
}
