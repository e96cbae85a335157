package com.inet.report.renderer.api;

import com.inet.annotations.InternalApi;
import com.inet.plugin.NamedExtension;
import com.inet.report.Engine;
import com.inet.report.RendererDocument;
import com.inet.report.ReportException;
import com.inet.report.renderer.doc.DocumentWriter;
import com.inet.report.renderer.doc.controller.RenderContext;

import java.util.List;
import java.util.Properties;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A RendererFactory can be registered as extension to parse formats passed to a Export connection.
 *
 * @see NamedExtension
 */
@InternalApi
public interface RendererFactory extends NamedExtension, ToClientCmd.Extension {

    /**
     * Returns a list of all export formats supported by this factory. By default this is a list with a single entry
     * obtained by {@link #getExtensionName()}. This list must not have any overlapping strings with the formats of
     * other factories.
     *
     * @return a list of export formats
     */
    default List<String> getSupportedFormats() {
        // Every entry is registered by RendererFactoryManager, which fails with "Duplicate format
        // definition" if another factory already claims the same string. An override must
        // therefore avoid clashes with all other factories.
        return List.of(getExtensionName());
    }

    /**
     * Returns the name to be displayed to the user for this {@link DocumentWriter}
     *
     * @return the display name
     */
    @Nullable
    default String getDisplayName() {
        // The display name is the upper-cased extension name, so "pdf" gives "PDF".
        return getExtensionName().toUpperCase();
    }

    /**
     * Returns the name to be displayed to the user for this {@link DocumentWriter}
     *
     * @param format the format result that is generated
     * @return the display name
     */
    @Nullable
    default String getDisplayName(String format) {
        // The format is ignored by default. A factory with several formats overrides this to name
        // each one separately.
        return getDisplayName();
    }

    /**
     * Get the category this renderer belongs to.
     *
     * @return the category like desktop, text, html, or null to use a default category
     */
    @Nullable
    default RendererFormatCategory getCategoryName() {
        return null;
    }

    /**
     * Check if a finally rendered document can be displayed in the browser.
     *
     * @param format the format result that is generated
     * @return true if the browser can display this document built by this format
     */
    default boolean isViewer(String format) {
        return false;
    }

    /**
     * If a format can not be mapped directly to a renderer, the format may be matched by its prefix
     * with the formats of this factory if this is enabled.
     *
     * @return true to allow partial matching
     */
    default boolean allowsPartialFormatMatching() {
        return false;
    }

    /**
     * Returns the engine format for the specified export format.
     *
     * @param format the export format
     * @return the engine format or null if the engine does not care about a special format
     */
    @Nullable
    default String getInitFormat(@Nonnull String format) {
        // This returns the format unchanged. RendererFactoryManager.reportFileToInitParam skips a
        // format whose init format is null or empty, so such formats are never matched against
        // report file endings.
        return format;
    }

    /**
     * Returns the format that is passed to the export command. The init command to the engine may have a different format.
     * The default implementations just returns the same string.
     *
     * @param format the format name sent to the server
     * @return a non empty string.
     */
    @Nonnull
    default String getEngineExportFormat(@Nonnull String format) {
        // The format is passed on unchanged, so the export command sees the same string the client
        // sent.
        return format;
    }

    /**
     * Get the renderer document for the specified format.
     *
     * @param engine the main document,not the renderer document.
     * @param format the requested format
     * @return the renderer document
     */
    @Nonnull
    default RendererDocument<?> getRendererDocument(@Nonnull Engine engine, @Nonnull String format) {
        // The engine is not used here. Each call creates a new context for the requested format.
        return new RenderContext(format);
    }

    /**
     * Returns the {@link DocumentWriter} implementation for producing documents or null if this exporter does not
     * produce any {@link DocumentWriter}s.
     *
     * @return the render implementation
     */
    @Nullable
    DocumentWriter getDocumentWriter(@Nonnull String format);

    /**
     * Returns the mimetype for the given export format. By default the result of {@link #getMimeType()}.
     *
     * @param format the informal export format e.g. "html"
     * @return the mimtype string e.g. "text/html"
     */
    @Nonnull
    default String getMimeType(@Nonnull String format) {
        // This falls back to ToClientCmd.Extension.getMimeType(), which is
        // "application/crystalclear" unless a factory overrides it.
        return getMimeType();
    }

    /**
     * Let the extension decode the properties to set the content type. This can also compose the content type by using
     * the export format for example.
     *
     * @param format the export format
     * @param props  the properties send from the client/browser
     * @throws ReportException The exception if the properties can not be decoded
     */
    default void decodeContentTypeAndFormat(@Nonnull String format, @Nonnull Properties props) throws ReportException {
        // Any "content" value sent by the client is overwritten. ExportAllCmd, PageHtmlCmd and the
        // other commands read "content" as the response content type.
        props.put("content", getMimeType(format));
    }

    /**
     * Get the data for a document with the error packed in the document. Normally that is not the case and this method
     * returns null.
     *
     * @param th    the throwable
     * @param props client properties
     * @return the binary data of the error document or null
     */
    default byte @Nullable [] getErrorData(Throwable th, Properties props) {
        // A null result means errors are not embedded into a document of this format.
        return null;
    }


}
