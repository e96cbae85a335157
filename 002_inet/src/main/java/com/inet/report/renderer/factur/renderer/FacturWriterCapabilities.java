/*
 * Declares the FacturDocumentWriter output as one page, without a group tree or Graphics2D
 * drawing, and with attachments enabled so the XML attachment can reach the writer.
 */
package com.inet.report.renderer.factur.renderer;

import com.inet.report.renderer.doc.AbstractWriterCapabilities;

/**
 * {@link WriterCapabilities} for the {@link FacturDocumentWriter}
 */
public class FacturWriterCapabilities extends AbstractWriterCapabilities
{

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isSinglePage()
    {
        // Everything goes into one page, which holds the collected XML.
        return true;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isSupportsGroupTree()
    {
        return false;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean supportsGraphics2D()
    {
        return false;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean supportsAttachments()
    {
        // Must stay true; otherwise the writer would not get the XML attachment it depends on.
        return true;
    }

}
