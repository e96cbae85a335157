// Stand-in for the host platform: the report engine's PDF writer. The PDF output of the engine is not part of this
// program: the writer refuses to start a document with a ReportException that says so.
package com.inet.report.renderer.pdf;

import javax.annotation.Nonnull;

import com.inet.report.ReportException;
import com.inet.report.renderer.doc.AbstractDocumentWriter;
import com.inet.report.renderer.doc.Layout;
import com.inet.report.renderer.doc.WriterCapabilities;

/**
 * The PDF writer of the report engine (not available in this program).
 */
public class PDFDocumentWriter extends AbstractDocumentWriter
{
    private final PdfRenderContext context;

    /**
     * Creates the writer.
     * @param context the PDF render context
     */
    public PDFDocumentWriter( PdfRenderContext context )
    {
        this.context = context;
    }

    @Override
    public void startDocument() throws ReportException
    {
        throw new ReportException( "The PDF export is not available in this program.", 0 );
    }

    @Override
    @Nonnull
    public Layout getLayout()
    {
        throw new UnsupportedOperationException( "The PDF export is not available in this program." );
    }

    @Override
    @Nonnull
    public WriterCapabilities getCapabilities()
    {
        throw new UnsupportedOperationException( "The PDF export is not available in this program." );
    }
}
