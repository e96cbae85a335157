/*
 * Registers the "jra" export with no DocumentWriter, no display name and no init format. It does
 * not extend ExportAllCmd itself. Instead getToClientCmd builds an anonymous ExportAllCmd whose
 * MIME type is fixed from getMimeType for the requested format.
 */
package com.inet.report.renderer.api.implementation;

import com.inet.report.renderer.api.RendererFactory;
import com.inet.report.renderer.api.ToClientCmd;
import com.inet.report.renderer.api.commands.ExportAllCmd;
import com.inet.report.renderer.doc.DocumentWriter;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * {@link RendererFactory} implementation for jra.
 */
public class JraRendererFactory implements RendererFactory
{
    @Override
    public @Nonnull String getExtensionName()
    {
        return "jra";
    }

    @Override
    public @Nullable String getInitFormat( @Nonnull String exportFormat )
    {
        // Null means no init format is set for jra.
        return null;
    }

    @Override
    public @Nullable String getDisplayName()
    {
        return null;
    }

    @Override
    public @Nullable DocumentWriter getDocumentWriter( @Nonnull String exportFormat )
    {
        // Null means no DocumentWriter is used for this format.
        return null;
    }

    @Override
    public @Nonnull ToClientCmd getToClientCmd( @Nonnull String exportFormat )
    {
        // The MIME type is read once, and the new command returns that captured value on every
        // call.
        String mimeType = getMimeType( exportFormat );
        return new ExportAllCmd()
        {
            @Override
            public @Nonnull String getMimeType()
            {
                return mimeType;
            }
            
        };
    }
}
