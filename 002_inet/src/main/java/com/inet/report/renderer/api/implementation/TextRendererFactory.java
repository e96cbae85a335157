/*
 * Exports plain text through a new TextDocumentWriter under the document category. The class gives
 * a fixed UTF-8 MIME type, but decodeContentTypeAndFormat writes a "content" property whose
 * charset follows the requested encoding. Exporting is inherited from ExportAllCmd.
 */
package com.inet.report.renderer.api.implementation;

import com.inet.report.ReportException;
import com.inet.report.plugins.ReportingServerPlugin;
import com.inet.report.renderer.api.RendererFactory;
import com.inet.report.renderer.api.RendererFormatCategory;
import com.inet.report.renderer.api.commands.ExportAllCmd;
import com.inet.report.renderer.doc.DocumentWriter;
import com.inet.report.renderer.txt.TextDocumentWriter;

import java.nio.charset.StandardCharsets;
import java.util.Objects;
import java.util.Properties;

import javax.annotation.Nonnull;

/**
 * A renderer factory for Text
 */
public class TextRendererFactory extends ExportAllCmd implements RendererFactory
{

    /**
     * {@inheritDoc}
     */
    @Override
    @Nonnull
    public String getExtensionName()
    {
        return "txt";
    }

    /**
     * {@inheritDoc}
     */
    @Override
    @Nonnull
    public RendererFormatCategory getCategoryName()
    {
        // This category key is shared with the PDF, RTF and PostScript factories.
        return new RendererFormatCategory( "renderer.category.doc" );
    }

    /**
     * {@inheritDoc}
     */
    @Nonnull
    @Override
    public String getDisplayName()
    {
        // The label comes from the "renderer.format.txt" message key and is resolved on each call.
        return ReportingServerPlugin.MSG.getMsg( "renderer.format.txt" );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    @Nonnull
    public DocumentWriter getDocumentWriter( @Nonnull String format )
    {
        // A new writer is created per call, and the format argument is ignored.
        return new TextDocumentWriter();
    }

    /**
     * {@inheritDoc}
     */
    @Nonnull
    @Override
    public String getMimeType()
    {
        // This fixed UTF-8 type can differ from the charset that decodeContentTypeAndFormat places
        // in "content".
        return "text/plain; charset=utf-8";
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void decodeContentTypeAndFormat( @Nonnull String format, @Nonnull Properties properties )
        throws ReportException
    {
        // The charset is chosen in this order: the "encoding" property, then the JVM's
        // "file.encoding" system property, then "ISO-8859-1" if that is null. For example,
        // encoding "UTF-8" gives "text/plain; charset=UTF-8". Any existing "content" entry is
        // overwritten, and nothing here throws.
        properties.put( "content", "text/plain; charset=" + properties.getProperty( "encoding",
                                                                                    Objects.requireNonNullElse( System.getProperty( "file.encoding" ),
                        StandardCharsets.ISO_8859_1.toString() ) ) );
    }

}
