// Stand-in for the host platform: the report engine's RTF writer. The RTF output of the engine is not part of this
// program: the writer refuses to start a document with a ReportException that says so.
package com.inet.report.renderer.rtf;

import javax.annotation.Nonnull;

import com.inet.report.ReportException;
import com.inet.report.renderer.doc.AbstractDocumentWriter;
import com.inet.report.renderer.doc.Layout;
import com.inet.report.renderer.doc.WriterCapabilities;

/**
 * The RTF writer of the report engine (not available in this program).
 */
public class RtfDocumentWriter extends AbstractDocumentWriter
{
    /**
     * Creates the writer.
     */
    public RtfDocumentWriter()
    {
    }

    @Override
    public void startDocument() throws ReportException
    {
        throw new ReportException( "The RTF export is not available in this program.", 0 );
    }

    @Override
    @Nonnull
    public Layout getLayout()
    {
        throw new UnsupportedOperationException( "The RTF export is not available in this program." );
    }

    @Override
    @Nonnull
    public WriterCapabilities getCapabilities()
    {
        throw new UnsupportedOperationException( "The RTF export is not available in this program." );
    }
}
