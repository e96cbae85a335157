/*
 * Produces JSON output by wrapping the paged engine in a JsonRendererDocument rather than
 * supplying a DocumentWriter. The result is served as UTF-8 JSON under the data category.
 * Exporting is inherited from ExportAllCmd.
 */
package com.inet.report.renderer.api.implementation;

import com.inet.report.Engine;
import com.inet.report.JsonRendererDocument;
import com.inet.report.RendererDocument;
import com.inet.report.renderer.api.RendererFactory;
import com.inet.report.renderer.api.RendererFormatCategory;
import com.inet.report.renderer.api.commands.ExportAllCmd;
import com.inet.report.renderer.doc.DocumentWriter;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A renderer factory for JSON
 */
public class JsonRendererFactory extends ExportAllCmd implements RendererFactory
{

    /** 
     * {@inheritDoc}
     */
    @Override
    @Nonnull
    public String getExtensionName()
    {
        return "json";
    }

    /** 
     * {@inheritDoc}
     */
    @Override
    @Nonnull
    public RendererFormatCategory getCategoryName()
    {
        // A new category object is built on each call from the "renderer.category.dat" key, which
        // XML also uses.
        return new RendererFormatCategory( "renderer.category.dat" );
    }

    /** 
     * {@inheritDoc}
     */
    @Override
    @Nonnull
    public RendererDocument<?> getRendererDocument( @Nonnull Engine pagedEngine, @Nonnull String format )
    {
        // Each call creates a separate document bound to the given engine, and the format argument
        // is not consulted.
        return new JsonRendererDocument( pagedEngine );
    }

    /** 
     * {@inheritDoc}
     */
    @Nullable
    @Override
    public DocumentWriter getDocumentWriter( @Nonnull String format )
    {
        // No writer is supplied, because getRendererDocument above provides the JSON output for
        // this factory.
        return null;
    }

    /** 
     * {@inheritDoc}
     */
    @Nonnull
    @Override
    public String getMimeType()
    {
        // The MIME type fixes the charset as UTF-8.
        return "application/json; charset=utf-8";
    }

}
