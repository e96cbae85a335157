/*
 * Produces XML output by wrapping the paged engine in an XmlRendererDocument, with no
 * DocumentWriter. It is listed under the data category next to JSON. Its display name is the fixed
 * text "XML" rather than a bundle lookup. Exporting is inherited from ExportAllCmd.
 */
package com.inet.report.renderer.api.implementation;

import com.inet.report.Engine;
import com.inet.report.RendererDocument;
import com.inet.report.XmlRendererDocument;
import com.inet.report.renderer.api.RendererFactory;
import com.inet.report.renderer.api.RendererFormatCategory;
import com.inet.report.renderer.api.commands.ExportAllCmd;
import com.inet.report.renderer.doc.DocumentWriter;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A renderer factory for XML
 */
public class XmlRendererFactory extends ExportAllCmd implements RendererFactory
{

    /**
     * {@inheritDoc}
     */
    @Override
    @Nonnull
    public String getExtensionName()
    {
        return "xml";
    }

    /** 
     * {@inheritDoc}
     */
    @Override
    @Nonnull
    public RendererFormatCategory getCategoryName()
    {
        // The data category key is shared with the JSON factory.
        return new RendererFormatCategory( "renderer.category.dat" );
    }

    /**
     * {@inheritDoc}
     */
    @Nullable
    @Override
    public String getDisplayName()
    {
        // Unlike most factories here, the label is a literal and is not localized.
        return "XML";
    }

    /**
     * {@inheritDoc}
     */
    @Nullable
    @Override
    public DocumentWriter getDocumentWriter( @Nonnull String format )
    {
        // No writer is supplied, because getRendererDocument below produces the XML output.
        return null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    @Nonnull
    public RendererDocument<?> getRendererDocument( @Nonnull Engine pagedEngine, @Nonnull String format )
    {
        // Each call wraps the given engine in a new XML document, and the format argument is
        // ignored.
        return new XmlRendererDocument( pagedEngine );
    }

    /**
     * {@inheritDoc}
     */
    @Nonnull
    @Override
    public String getMimeType()
    {
        // The MIME type fixes the charset as UTF-8.
        return "text/xml; charset=utf-8";
    }

}
