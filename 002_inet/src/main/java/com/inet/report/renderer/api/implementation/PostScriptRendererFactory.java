/*
 * Handles three PostScript variants, "ps", "ps2" and "ps3", and maps each one to a language level
 * for the PostScript writer. All three pass "ps" to the engine as the export format and share one
 * MIME type. Only "ps" gets a localized label. Exporting is inherited from ExportAllCmd.
 */
package com.inet.report.renderer.api.implementation;

import com.inet.report.plugins.ReportingServerPlugin;
import com.inet.report.renderer.api.RendererFactory;
import com.inet.report.renderer.api.RendererFormatCategory;
import com.inet.report.renderer.api.commands.ExportAllCmd;
import com.inet.report.renderer.doc.DocumentWriter;
import com.inet.report.renderer.postscript.PostScriptDocumentWriter;

import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * The renderer factory for PS, PS2 and PS3
 */
public class PostScriptRendererFactory extends ExportAllCmd implements RendererFactory
{

    /**
     * {@inheritDoc}
     */
    @Override
    @Nonnull
    public String getExtensionName()
    {
        return "ps";
    }

    /** 
     * {@inheritDoc}
     */
    @Override
    public List<String> getSupportedFormats()
    {
        // Listing all three names routes each of them to this factory under the single extension
        // name "ps".
        return List.of(
                       "ps",
                       "ps2",
                       "ps3" );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    @Nonnull
    public RendererFormatCategory getCategoryName()
    {
        return new RendererFormatCategory( "renderer.category.doc" );
    }

    /**
     * {@inheritDoc}
     */
    @Nullable
    @Override
    public String getDisplayName( String format )
    {
        // Only the plain "ps" format gets a label. "ps2", "ps3" and any other string return null.
        if( "ps".equals( format ) )
        {
            return ReportingServerPlugin.MSG.getMsg( "renderer.format.ps" );
        }
        return null;
    }

    /**
     * {@inheritDoc}
     */
    @Nonnull
    @Override
    public String getEngineExportFormat( @Nonnull String format )
    {
        // The engine always receives "ps" whatever variant was asked for, so the variants differ
        // only in the writer's level chosen below.
        return "ps";
    }

    /**
     * {@inheritDoc}
     */
    @Nonnull
    @Override
    public DocumentWriter getDocumentWriter( @Nonnull String format )
    {
        // Maps format names to levels: "ps" gives 1 and "ps2" gives 2. Every other string gives 3,
        // including "ps3" and unknown names, for example "PS2" in capitals.
        int level;
        if( "ps".equals( format ) )
        {
            level = 1;
        }
        else if( "ps2".equals( format ) )
        {
            level = 2;
        }
        else
        {
            level = 3;
        }
        return new PostScriptDocumentWriter( level );
    }

    /**
     * {@inheritDoc}
     */
    @Nonnull
    @Override
    public String getMimeType()
    {
        // All levels share one MIME type.
        return "application/postscript";
    }

}
