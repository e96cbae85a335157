package com.inet.report.renderer.docx;

import com.inet.report.ReportException;
import com.inet.report.ReportExceptionFactory;
import com.inet.report.renderer.doc.AbstractDocumentWriter;
import com.inet.report.renderer.doc.DocumentMetaData;
import com.inet.report.renderer.doc.Layout;
import com.inet.report.renderer.doc.WriterCapabilities;
import com.inet.report.renderer.docx.models.DocumentProperties;
import com.inet.report.util.zip.ZipArchive;
import com.inet.shared.utils.MemoryStream;

import java.io.IOException;
import java.util.Properties;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * The document writer of the DOCX format: the rendering draws the pages into a {@link DocxWriter}, and at the end the
 * whole .docx file becomes the only page of the output.
 */
public class DocxDocumentWriter extends AbstractDocumentWriter {

    /** A4 portrait with margins of 1/2 inch, for a rendering that sets no page layout. */
    private static final PageLayout DEFAULT_PAGE = new PageLayout( 11906, 16838, false, 720, 720, 720, 720 );

    private final DocxWriterCapabilities capabilities = new DocxWriterCapabilities();

    private PageLayout pageLayout = DEFAULT_PAGE;

    private MemoryStream buffer;

    private DocxWriter writer;

    @Override
    public void setUserProperties( @Nullable Properties properties ) {
        super.setUserProperties( properties );
        capabilities.setUserProperties( properties );
    }

    @Override
    public void setPageLayout( int pageWidth, int pageHeight, boolean landscape, int topMargin, int leftMargin, int bottomMargin, int rightMargin )
                    throws ReportException {
        super.setPageLayout( pageWidth, pageHeight, landscape, topMargin, leftMargin, bottomMargin, rightMargin );
        pageLayout = new PageLayout( pageWidth, pageHeight, false, leftMargin, rightMargin, topMargin, bottomMargin );
    }

    @Override
    public void startDocument() throws ReportException {
        buffer = new MemoryStream();
        writer = new DocxWriter( new ZipArchive( buffer ) );
        try {
            writer.startReport( pageLayout );
        } catch( IOException e ) {
            throw ReportExceptionFactory.createReportExceptionWithCause( e );
        }
    }

    /**
     * @return the DOCX layout; only between {@link #startDocument()} and {@link #endDocument()}
     */
    @Override
    @Nonnull
    public Layout getLayout() {
        if( writer == null ) {
            throw new IllegalStateException( "The document was not started." );
        }
        return writer;
    }

    @Override
    @Nonnull
    public WriterCapabilities getCapabilities() {
        return capabilities;
    }

    @Override
    public void startPage() throws ReportException {
        try {
            getLayoutWriter().startPage();
        } catch( IOException e ) {
            throw ReportExceptionFactory.createReportExceptionWithCause( e );
        }
    }

    /**
     * Finishes the .docx file with the document properties of the meta data and adds it as the only page.
     */
    @Override
    public void endDocument() throws ReportException {
        DocumentMetaData meta = getMetaData();
        DocumentProperties properties = meta == null ? new DocumentProperties( null, null, null, null, null, null )
                        : new DocumentProperties( meta.getTitle(), meta.getSubject(), meta.getAuthor(), meta.getKeyWords(), meta.getComments(), meta.getPrintTime() );
        String application = meta != null && meta.getCreator() != null ? meta.getCreator() : DocumentMetaData.GENERATOR;
        try {
            getLayoutWriter().finishReport( properties, application );
        } catch( IOException e ) {
            throw ReportExceptionFactory.createReportExceptionWithCause( e );
        }
        getPages().addPage( buffer.toByteArray() );
    }

    private DocxWriter getLayoutWriter() {
        getLayout();
        return writer;
    }

    @Override
    public void clean() {
        super.clean();
        writer = null;
        buffer = null;
    }
}
