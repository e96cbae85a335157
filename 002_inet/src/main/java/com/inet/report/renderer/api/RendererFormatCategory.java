package com.inet.report.renderer.api;

import javax.annotation.Nonnull;

import com.inet.report.plugins.ReportingServerPlugin;

/**
 * The category of an export format (document, data, image, table), identified by its message key. Categories are
 * equal when their keys are equal and are ordered by key.
 */
public class RendererFormatCategory implements Comparable<RendererFormatCategory>
{
    private final String key;

    /**
     * Creates a category.
     * @param key the message key, e.g. "renderer.category.doc"
     */
    public RendererFormatCategory( @Nonnull String key )
    {
        this.key = key;
    }

    /**
     * Returns the name of the category in the language of the client.
     * @return the display name
     */
    @Nonnull
    public String getDisplayName()
    {
        return ReportingServerPlugin.MSG.getMsg( key );
    }

    @Override
    public int compareTo( RendererFormatCategory other )
    {
        return key.compareTo( other.key );
    }

    @Override
    public boolean equals( Object obj )
    {
        return obj instanceof RendererFormatCategory && ( (RendererFormatCategory)obj ).key.equals( key );
    }

    @Override
    public int hashCode()
    {
        return key.hashCode();
    }

    @Override
    public String toString()
    {
        return key;
    }
}
