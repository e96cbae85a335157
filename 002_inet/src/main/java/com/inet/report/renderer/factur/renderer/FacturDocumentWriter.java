/*
 * Collects the XML attachment named "factur-x.xml" and hands its bytes to the page store as the
 * single page of the result. NoOpLayout discards all drawing, and the capabilities report
 * attachments as supported. addAttchment therefore has to receive that XML before endDocument
 * runs, or endDocument fails. Only the last attachment with that name is kept.
 */
package com.inet.report.renderer.factur.renderer;

import com.inet.report.ReportException;
import com.inet.report.renderer.doc.AbstractDocumentWriter;
import com.inet.report.renderer.doc.Layout;
import com.inet.report.renderer.doc.WriterCapabilities;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * {@link DocumentWriter} implementation to collect only the ZUGFeRD xml that was added to the report and use it for the
 * factur-x pdf
 */
public class FacturDocumentWriter extends AbstractDocumentWriter
{

    /**
     * Fixed capabilities: single page, no group tree, no Graphics2D, attachments supported.
     */
    @Nonnull
    private WriterCapabilities capabilities = new FacturWriterCapabilities();

    /**
     * Every drawing call of the report goes here and is dropped, so only attachments reach the
     * output.
     */
    @Nonnull
    private Layout layout = new NoOpLayout();

    /**
     * Bytes of the last "factur-x.xml" attachment; null until one arrives.
     */
    private byte[] data;

    /**
     * {@inheritDoc}
     */
    @Override
    @Nonnull
    public Layout getLayout()
    {
        return layout;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    @Nonnull
    public WriterCapabilities getCapabilities()
    {
        return capabilities;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void endDocument() throws ReportException
    {
        super.endDocument();
        byte[] plainXml = data;
        // Without the XML attachment there is nothing to deliver, so the export fails instead of
        // producing an empty result.
        if (plainXml == null)
        {
            throw new ReportException("No Factur-X was created", 0);
        }
        // The raw XML bytes become the only page data.
        getPages().addPage(plainXml);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void addAttchment( @Nonnull String attachmentDestinationURL,
                              byte @Nonnull [] attachmentData,
                              @Nullable String additionalWriterOptions )
    {
        String fileName = attachmentDestinationURL;
        // Exact match on the destination name; every other attachment is ignored.
        if ("factur-x.xml".equals(fileName))
        {
            data = attachmentData;
        }
    }
}
