package com.inet.report.renderer.api;

import com.inet.annotations.InternalApi;
import com.inet.report.PropertiesChecker;
import com.inet.report.cache.Cache;
import com.inet.report.cache.ReportCacheKey;
import com.inet.report.util.SupplierWithException;
import com.inet.report.util.WebUtils;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * The ToClientCmd interface is used to return data to the client.
 */
@InternalApi
public interface ToClientCmd {

    /**
     * Send the output for this command.
     *
     * @param cache       the cache system that contains the renderer
     * @param req         the servlet request
     * @param resp        the servlet response
     * @param out         the destination output
     * @param keySupplier the encoded report key that was computed from the input properties.
     * @param props       the client properties
     * @param page        the page number if the cmd is "page"
     * @param checker     null or a checker for the properties
     * @throws Exception if anything is wrong
     */
    void handle(@Nonnull Cache cache, @Nonnull HttpServletRequest req, @Nonnull HttpServletResponse resp, @Nonnull OutputStream out,
            @Nonnull SupplierWithException<ReportCacheKey> keySupplier, @Nonnull Properties props, @Nullable String page,
            @Nullable PropertiesChecker checker) throws Exception;

    /**
     * Returns a inputstream for a specific command.
     *
     * @param cache       the cache system that contains the renderer
     * @param keySupplier the encoded report key that was computed from the input properties.
     * @param props       the client properties
     * @param page        the page number if the cmd is "page"
     * @param checker     null or a checker for the properties
     * @return null or a stream that provides the data, it is necessary to close the stream after usage
     * @throws Exception if anything is wrong
     */
    @Nullable
    default InputStream contentStream(@Nonnull Cache cache, @Nonnull SupplierWithException<ReportCacheKey> keySupplier, @Nonnull Properties props,
            @Nullable String page, @Nullable PropertiesChecker checker) throws Exception {
        // The default is null, so callers must be prepared for a command that cannot provide its
        // content as a stream.
        return null;
    }

    /**
     * An extension to {@link RendererFactory} to allow sending some data to the client.
     */
    @InternalApi
    public static interface Extension {

        /**
         * Return a ToClientCmd which is able to process a property key.
         *
         * @param key a key of a property
         * @return the ToClientCmd that can handle the extension key or null if there is not such handler
         */
        @Nullable
        ToClientCmd getToClientCmd(@Nonnull String key);

        /**
         * Sends the header and then all pages of the report to the client.
         *
         * @param cache          the cache system that contains the renderer
         * @param size           the total size of all page results
         * @param pageCount      the number of pages
         * @param req            the request used to set the http headers
         * @param resp           the response used to set the http headers
         * @param out            the output stream to write the data to the client
         * @param key            the encode report key to access all informations
         * @param httpContentType the content type of the header
         * @param page           null for export or the page string
         * @param props          the request properties
         * @throws Exception any exception
         */
        default void exportPageToClient(@Nonnull Cache cache, int size, int pageCount, @Nonnull HttpServletRequest req,
                @Nonnull HttpServletResponse resp, @Nonnull OutputStream out, @Nonnull ReportCacheKey key, @Nonnull String httpContentType,
                @Nullable String page, @Nonnull Properties props) throws Exception {
            // The header announces the full size before any page is written. Size must therefore
            // equal the summed byte length of all pages, and every page must be written in full.
            WebUtils.sendHeader(req, resp, props, HttpServletResponse.SC_OK, size, httpContentType);
            // Pages are 1-based and run from 1 to pageCount inclusive, written in order.
            for (int i = 1; i <= pageCount; i++) {
                // Each page waits at most 600000 ms (ten minutes) for rendering before the cache
                // gives up.
                out.write(cache.getPageAndWait(key, i, 600000));
            }
        }

        /**
         * Returns the mimetype. By default "application/crystalclear".
         *
         * @return the mimtype string e.g. "text/html"
         */
        @Nonnull
        default String getMimeType() {
            // This is the fallback content type used by ExportAllCmd and by
            // RendererFactory.getMimeType(String).
            return "application/crystalclear";
        }

    }
}
