/*
 * Registers the Java viewer output under the extension name "java" and accepts the formats "java",
 * "font" and "rfsh". For every format it creates a new JavaDocumentWriter. It only accepts a
 * request when the "viewer" property is "java2". The factory is a GetPageCmd itself, so it returns
 * itself as the command that sends pages to the client.
 */
package com.inet.report.renderer.api.implementation;

import com.inet.report.ReportException;
import com.inet.report.ReportExceptionFactory;
import com.inet.report.i18n.ReportErrorCode;
import com.inet.report.renderer.api.RendererFactory;
import com.inet.report.renderer.api.ToClientCmd;
import com.inet.report.renderer.api.commands.GetPageCmd;
import com.inet.report.renderer.doc.DocumentWriter;
import com.inet.report.renderer.java.JavaDocumentWriter;

import java.util.List;
import java.util.Properties;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A renderer factory for the Java viewer.
 */
public class JavaRendererFactory extends GetPageCmd implements RendererFactory
{

    public JavaRendererFactory()
    {
    }

    /** 
     * {@inheritDoc}
     */
    @Override
    @Nonnull
    public String getExtensionName()
    {
        return "java";
    }

    /** 
     * {@inheritDoc}
     */
    @Override
    public List<String> getSupportedFormats()
    {
        // The extension "java" is listed again here, so that all three format names map to this
        // factory. A request for "font" or "rfsh" gets the same writer and command as "java".
        return List.of(
                       "java",
                       "font",
                       "rfsh");
    }

    /** 
     * {@inheritDoc}
     */
    @Nullable
    @Override
    public String getDisplayName()
    {
        // A null display name means the factory gives no readable label of its own.
        return null;
    }

    /** 
     * {@inheritDoc}
     */
    @Nonnull
    @Override
    public DocumentWriter getDocumentWriter( @Nonnull String format )
    {
        // The format argument is ignored, so "java", "font" and "rfsh" all get a fresh writer of
        // the same kind, one per call.
        return new JavaDocumentWriter();
    }

    /** 
     * {@inheritDoc}
     */
    @Override
    public void decodeContentTypeAndFormat( @Nonnull String format, @Nonnull Properties properties )
            throws ReportException
    {
        // A missing "viewer" property falls back to "" so that the emptiness test below also
        // covers the absent case.
        String viewer = properties.getProperty( "viewer", "" );
        if( viewer.isEmpty() )
        {
            // When no viewer was named, the error reports the requested format rather than the
            // viewer, because there is no viewer value to show.
            throw ReportExceptionFactory.createReportException( ReportErrorCode.Unknown_export_format, format );
        }
        // Any viewer name other than exactly "java2" is rejected, including "java" and differently
        // cased spellings. An accepted request returns without changing the properties.
        if( !"java2".equals( viewer ) )
        {
            throw ReportExceptionFactory.createReportException( ReportErrorCode.Unknown_viewer_format, viewer );
        }
    }

    /** 
     * {@inheritDoc}
     */
    @Nullable
    @Override
    public ToClientCmd getToClientCmd( @Nonnull String format )
    {
        // The factory extends GetPageCmd, so the same instance serves as the client command for
        // every format.
        return this;
    }

}
