// Stand-in for the host platform: the report engine's PostScript writer. The PostScript output of the engine is not part of this
// program: the writer refuses to start a document with a ReportException that says so.
package com.inet.report.renderer.postscript;

import javax.annotation.Nonnull;

import com.inet.report.ReportException;
import com.inet.report.renderer.doc.AbstractDocumentWriter;
import com.inet.report.renderer.doc.Layout;
import com.inet.report.renderer.doc.WriterCapabilities;

/**
 * The PostScript writer of the report engine (not available in this program).
 */
public class PostScriptDocumentWriter extends AbstractDocumentWriter
{
    private final int level;

    /**
     * Creates the writer.
     * @param level the PostScript level 1, 2 or 3
     */
    public PostScriptDocumentWriter( int level )
    {
        this.level = level;
    }

    @Override
    public void startDocument() throws ReportException
    {
        throw new ReportException( "The PostScript export is not available in this program.", 0 );
    }

    @Override
    @Nonnull
    public Layout getLayout()
    {
        throw new UnsupportedOperationException( "The PostScript export is not available in this program." );
    }

    @Override
    @Nonnull
    public WriterCapabilities getCapabilities()
    {
        throw new UnsupportedOperationException( "The PostScript export is not available in this program." );
    }
}
