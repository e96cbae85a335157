/*
 * Tests the Factur-X writer, which takes attachments during rendering and, at endDocument, writes
 * the bytes of the attachment named factur-x.xml as its single output page. Another attachment
 * added beside it does not appear in the output. Without that attachment, endDocument throws a
 * ReportException.
 */
package com.inet.report.test;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

import com.inet.report.ReportException;
import com.inet.report.output.MemoryOutput;
import com.inet.report.renderer.doc.DocumentWriter;
import com.inet.report.renderer.api.implementation.FacturRendererFactory;

/**
 * The Factur-X writer emits the attached factur-x.xml as its only page.
 */
public class FacturWriterTest
{
    /**
     * Creates the writer and opens the document and its first page, leaving the attachments and
     * the end calls to each test.
     */
    private static DocumentWriter writer( MemoryOutput output ) throws ReportException
    {
        DocumentWriter writer = new FacturRendererFactory().getDocumentWriter( "factur" );
        writer.setOutput( output );
        writer.startDocument();
        writer.startPage();
        return writer;
    }

    @Test
    public void attachedXmlIsThePage() throws Exception
    {
        MemoryOutput output = new MemoryOutput();
        DocumentWriter writer = writer( output );
        byte[] xml = "<rsm:CrossIndustryInvoice/>".getBytes( StandardCharsets.UTF_8 );
        // A different attachment comes first, so the result shows the writer does not just take
        // the first one.
        writer.addAttchment( "other.xml", "<other/>".getBytes( StandardCharsets.UTF_8 ), null );
        writer.addAttchment( "factur-x.xml", xml, "Factur-X" );
        writer.endPage();
        writer.endDocument();
        assertEquals( 1, output.getPageCount() );
        assertArrayEquals( xml, output.getPageData( 0 ) );
    }

    @Test
    public void withoutAttachmentTheExportFails() throws Exception
    {
        DocumentWriter writer = writer( new MemoryOutput() );
        // An attachment exists but it is not named factur-x.xml, so ending the document must fail.
        writer.addAttchment( "invoice.xml", new byte[] { 1 }, null );
        assertThrows( ReportException.class, writer::endDocument );
    }
}
