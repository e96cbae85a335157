/*
 * Drives the DOCX document writer with the calls the rendering makes: page layout, pages, text
 * chunks, tabs, sections, line breaks, images, links and tables. It then unzips the produced file
 * and checks its parts and the XML of the body. The helper entries parses every .xml and .rels
 * part, so a test that uses it also fails on XML that is not well-formed. The object from
 * getLayout is used as the ChunkedLayout that takes chunks and also as the TextListener that takes
 * the table calls. The last test shows that getLayout throws IllegalStateException before
 * startDocument.
 */
package com.inet.report.test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.awt.Insets;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;

import com.inet.font.layout.FontContext;
import com.inet.font.layout.FontLayout;
import com.inet.report.layout.HyperlinkChunk;
import com.inet.report.layout.ImageChunk;
import com.inet.report.layout.LineBreakChunk;
import com.inet.report.layout.TextChunk;
import com.inet.report.output.MemoryOutput;
import com.inet.report.renderer.doc.Adornment;
import com.inet.report.renderer.doc.CellAdornment;
import com.inet.report.renderer.doc.ChunkedLayout;
import com.inet.report.renderer.doc.DocumentWriter;
import com.inet.report.renderer.doc.TabStop;
import com.inet.report.renderer.doc.TextListener;
import com.inet.report.renderer.api.implementation.DocxRendererFactory;
import com.inet.report.renderer.docx.DocxDocumentWriter;

/**
 * The DOCX writer, driven with the calls of the rendering.
 */
public class DocxWriterTest
{
    /**
     * Shared font for all text chunks, with opaque black as its ARGB color.
     */
    private static final FontContext FONT = new FontContext( new FontLayout( "Arial", 1, 240 ), 0xFF000000, 1 );

    /**
     * Builds a TabStop with a fixed offset and alignment code. writesTextTableAndImage expects
     * alignment 3 at offset 4000 to come out as an end tab at w:pos 4000.
     */
    private static TabStop tab( int offset, int alignment )
    {
        return new TabStop()
        {
            @Override
            public int getOffset()
            {
                return offset;
            }

            @Override
            public int getAlignment()
            {
                return alignment;
            }
        };
    }

    private static CellAdornment cellBorder()
    {
        int black = 0xFF000000;
        return new CellAdornment( 1, 1, 1, 1, 20, 20, 20, 20, black, black, black, black, -1 );
    }

    /** Reads all entries of the zip; every .xml and .rels part must be well-formed. */
    private static Map<String, String> entries( byte[] docx ) throws Exception
    {
        // Keyed by entry name, with the entry's bytes decoded as UTF-8 as the value; the tests
        // read document.xml and styles.xml as text from it.
        Map<String, String> entries = new HashMap<>();
        try( ZipInputStream zip = new ZipInputStream( new ByteArrayInputStream( docx ) ) )
        {
            // getNextEntry returns null after the last entry, which ends the loop; readAllBytes
            // reads only the data of the current entry.
            for( ZipEntry e; (e = zip.getNextEntry()) != null; )
            {
                byte[] data = zip.readAllBytes();
                if( e.getName().endsWith( ".xml" ) || e.getName().endsWith( ".rels" ) )
                {
                    // Parsing is namespace-aware, so a w: prefix without a declared namespace is
                    // an error, and any parse error throws and fails the test.
                    DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
                    factory.setNamespaceAware( true );
                    Document doc = factory.newDocumentBuilder().parse( new ByteArrayInputStream( data ) );
                    assertNotNull( doc.getDocumentElement(), e.getName() );
                }
                entries.put( e.getName(), new String( data, "UTF-8" ) );
            }
        }
        return entries;
    }

    /**
     * Writes one cell holding a single text chunk. x and y are the grid column and row, and width
     * and height are the spans, so 1, 2 is a cell over two rows.
     */
    private static void cell( TextListener table, ChunkedLayout layout, int x, int y, int width, int height, String text ) throws Exception
    {
        table.startCell( x, y, width, height, cellBorder(), new Adornment( -1 ), null, 0, 0, 0, null, null );
        layout.drawChunk( new TextChunk( text, FONT ), 0, -1 );
        table.endCell();
    }

    @Test
    public void writesTextTableAndImage() throws Exception
    {
        DocumentWriter writer = new DocxRendererFactory().getDocumentWriter( "docx" );
        MemoryOutput output = new MemoryOutput();
        writer.setOutput( output );
        // A4 in twips (11906 x 16838) with margins of 720 twips.
        writer.setPageLayout( 11906, 16838, false, 720, 720, 720, 720 );
        writer.startDocument();
        writer.startPage();
        ChunkedLayout layout = (ChunkedLayout)writer.getLayout();
        // The same object as layout, seen through its table interface.
        TextListener table = (TextListener)layout;

        // Two tab stops: offset 0 with alignment 1, and offset 4000 with alignment 3, which the
        // assertions expect as an end tab.
        layout.setSegments( Arrays.asList( tab( 0, 1 ), tab( 4000, 3 ) ) );
        // The angle brackets and the ampersand must be escaped in the XML, as the first body
        // assertion checks.
        layout.drawChunk( new TextChunk( "Invoice <2024> & Co", FONT ), 0, -1 );
        layout.startSection( 1, 3 );
        layout.drawChunk( new TextChunk( "page 1", FONT ), 3, -1 );
        // A line break chunk with its flag set, followed by an image that the writer must store as
        // word/media/image1.png.
        LineBreakChunk lineBreak = new LineBreakChunk( null );
        lineBreak.setLineBreak( true );
        layout.drawChunk( lineBreak, 0, -1 );
        BufferedImage image = new BufferedImage( 20, 10, BufferedImage.TYPE_INT_RGB );
        layout.drawChunk( new ImageChunk( image, 20, 10 ), 0, -1 );

        // 2 x 2 grid: the first cell spans both rows
        table.startTable( 100, 0, new int[] { 2000, 3000 }, new int[] { 400, 400 }, new Adornment( -1 ), null, null, new Insets( 0, 0, 0, 0 ) );
        // The table indent of 100 must appear as w:tblInd with 100 dxa.
        table.startRow();
        // This cell spans two rows, so DOCX needs a vMerge restart here and a continuation
        // placeholder in the second row.
        cell( table, layout, 0, 0, 1, 2, "Total" );
        cell( table, layout, 1, 0, 1, 1, "42.00" );
        table.endRow();
        table.startRow();
        // Only column 1 is sent for the second row, so the writer itself has to put the merged
        // placeholder for column 0 before it.
        cell( table, layout, 1, 1, 1, 1, "EUR" );
        table.endRow();
        table.endTable();

        // A second startPage without an endPage for the first; the result must still be one DOCX
        // with a page break in its body.
        writer.startPage();
        layout.drawChunk( new TextChunk( "second page", FONT ), 0, -1 );
        writer.endPage();
        writer.endDocument();

        // The whole DOCX is one zip, so two report pages still give one output page.
        assertEquals( 1, output.getPageCount() );
        Map<String, String> entries = entries( output.getPageData( 0 ) );
        assertTrue( entries.keySet().containsAll( List.of( "[Content_Types].xml", "_rels/.rels", "word/document.xml", "word/styles.xml",
                                                           "word/_rels/document.xml.rels", "docProps/core.xml", "word/media/image1.png" ) ),
                    entries.keySet().toString() );
        String body = entries.get( "word/document.xml" );
        assertTrue( body.contains( "Invoice &lt;2024&gt; &amp; Co" ), body );
        assertTrue( body.contains( "<w:tab w:val=\"end\" w:pos=\"4000\"/>" ), body );
        assertTrue( body.contains( "<w:tblInd w:w=\"100\" w:type=\"dxa\"/>" ), body );
        // Restart marks the cell that spans, and the plain vMerge marks the placeholder below it.
        assertTrue( body.contains( "<w:vMerge w:val=\"restart\"/>" ) && body.contains( "<w:vMerge/>" ), body );
        // the merged placeholder of the second row comes before the cell "EUR"
        assertTrue( body.indexOf( "<w:vMerge/>" ) < body.indexOf( "EUR" ), body );
        assertTrue( body.contains( "<w:br w:type=\"page\"/>" ), body );
        // The text of the second page must follow the end of the table.
        assertTrue( body.indexOf( "second page" ) > body.indexOf( "</w:tbl>" ), body );
        assertTrue( entries.get( "word/styles.xml" ).contains( "<w:b/>" ) );
    }

    @Test
    public void aSecondLinkInsideALinkKeepsTheDocumentWellFormed() throws Exception
    {
        DocumentWriter writer = new DocxRendererFactory().getDocumentWriter( "docx" );
        MemoryOutput output = new MemoryOutput();
        writer.setOutput( output );
        writer.setPageLayout( 11906, 16838, false, 720, 720, 720, 720 );
        writer.startDocument();
        writer.startPage();
        ChunkedLayout layout = (ChunkedLayout)writer.getLayout();
        layout.drawChunk( new TextChunk( "see ", FONT ), 0, -1 );
        layout.drawChunk( new HyperlinkChunk( true, "http://example.com/a" ), 0, -1 );
        layout.drawChunk( new TextChunk( "first", FONT ), 0, -1 );
        // A link starts while the first one is still open; the body must stay well-formed and must
        // hold no more than the two link starts.
        layout.drawChunk( new HyperlinkChunk( true, "http://example.com/b" ), 0, -1 );
        layout.drawChunk( new TextChunk( "second", FONT ), 0, -1 );
        // A single end marker follows both link starts.
        layout.drawChunk( new HyperlinkChunk( false, null ), 0, -1 );
        layout.drawChunk( new TextChunk( " end", FONT ), 0, -1 );
        writer.endPage();
        writer.endDocument();

        String body = entries( output.getPageData( 0 ) ).get( "word/document.xml" );
        // split gives one more piece than there are matches, so length - 1 counts the hyperlink
        // starts.
        assertEquals( 2, body.split( "<w:hyperlink " ).length - 1, body );
    }

    @Test
    public void layoutIsOnlyAvailableWhileTheDocumentIsOpen() throws IOException
    {
        // Made without setOutput or startDocument, so no document is open and getLayout must throw
        // IllegalStateException.
        DocxDocumentWriter writer = new DocxDocumentWriter();
        try
        {
            writer.getLayout();
            throw new AssertionError( "layout without a started document" );
        }
        catch( IllegalStateException expected )
        {
            // expected
        }
    }
}
