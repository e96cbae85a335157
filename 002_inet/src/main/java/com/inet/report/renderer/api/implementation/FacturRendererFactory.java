/*
 * Registers the "factur" export in the data category, written by a FacturDocumentWriter. It does
 * not extend ExportAllCmd. Its getToClientCmd returns null, so the factory gives no command for
 * sending output straight to a client.
 */
package com.inet.report.renderer.api.implementation;

import com.inet.report.renderer.api.RendererFactory;
import com.inet.report.renderer.api.RendererFormatCategory;
import com.inet.report.renderer.api.ToClientCmd;
import com.inet.report.renderer.doc.DocumentWriter;
import com.inet.report.renderer.factur.renderer.FacturDocumentWriter;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * {@link RendererFactory} implementation for Factur
 */

public class FacturRendererFactory implements RendererFactory
{

    @Override
    public @Nonnull String getExtensionName()
    {
        return "factur";
    }

    @Override
    public @Nonnull RendererFormatCategory getCategoryName()
    {
        // Same category key as the CSV factory.
        return new RendererFormatCategory( "renderer.category.dat" );
    }

    @Override
    public @Nullable String getDisplayName()
    {
        // Null display name and null init format leave both to the caller's defaults.
        return null;
    }

    @Override
    public @Nullable String getInitFormat( @Nonnull String exportFormat )
    {
        return null;
    }

    @Override
    public @Nonnull DocumentWriter getDocumentWriter( @Nonnull String exportFormat )
    {
        return new FacturDocumentWriter();
    }

    @Override
    public @Nullable ToClientCmd getToClientCmd( @Nonnull String exportFormat )
    {
        // Null tells callers that this format has no client command.
        return null;
    }
}
