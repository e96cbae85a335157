// Stand-in for the host platform: the report engine's XLSX spreadsheet writer. The XLSX spreadsheet output of the engine is not part of this
// program: the writer refuses to start a document with a ReportException that says so.
package com.inet.report.renderer.xlsx;

import javax.annotation.Nonnull;

import com.inet.report.ReportException;
import com.inet.report.renderer.doc.AbstractDocumentWriter;
import com.inet.report.renderer.doc.Layout;
import com.inet.report.renderer.doc.WriterCapabilities;

/**
 * The XLSX spreadsheet writer of the report engine (not available in this program).
 */
public class XlsxDocumentWriter extends AbstractDocumentWriter
{
    /**
     * Creates the writer.
     */
    public XlsxDocumentWriter()
    {
    }

    @Override
    public void startDocument() throws ReportException
    {
        throw new ReportException( "The XLSX spreadsheet export is not available in this program.", 0 );
    }

    @Override
    @Nonnull
    public Layout getLayout()
    {
        throw new UnsupportedOperationException( "The XLSX spreadsheet export is not available in this program." );
    }

    @Override
    @Nonnull
    public WriterCapabilities getCapabilities()
    {
        throw new UnsupportedOperationException( "The XLSX spreadsheet export is not available in this program." );
    }
}
