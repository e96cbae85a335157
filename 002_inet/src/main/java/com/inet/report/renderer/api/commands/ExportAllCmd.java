package com.inet.report.renderer.api.commands;

import com.inet.annotations.InternalApi;
import com.inet.report.PropertiesChecker;
import com.inet.report.cache.Cache;
import com.inet.report.cache.ReportCacheKey;
import com.inet.report.renderer.api.RendererFactory;
import com.inet.report.renderer.api.RendererFactoryManager;
import com.inet.report.renderer.api.ToClientCmd;
import com.inet.report.util.SupplierWithException;
import com.inet.report.util.WebUtils;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.OutputStream;
import java.util.Objects;
import java.util.Properties;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Client command that exports the complete report or a single page of it.
 */
@InternalApi
public abstract class ExportAllCmd implements ToClientCmd, ToClientCmd.Extension {

    /** {@inheritDoc} */
    @Override
    public void handle(@Nonnull Cache cache, @Nonnull HttpServletRequest req, @Nonnull HttpServletResponse resp,
            @Nonnull OutputStream out, @Nonnull SupplierWithException<ReportCacheKey> keySupplier, @Nonnull Properties props,
            @Nullable String page, @Nullable PropertiesChecker checker) throws Exception {
        // The whole report is always exported here, and the page and checker arguments are
        // ignored.
        toClientExport(req, resp, out, keySupplier.get(), null, props);
    }

    /**
     * Get the cmd that handle this export.
     *
     * @param format the format of the export
     * @return {@code this} as the export command
     */
    @Override
    @Nonnull
    public ToClientCmd getToClientCmd(@Nonnull String format) {
        // One instance serves every format, because the export logic does not depend on the
        // format.
        return this;
    }

    /**
     * Send the complete report or one page of the report to the client.
     *
     * @param req   the HTTP servlet request
     * @param resp  the HTTP servlet response
     * @param out   the destination output
     * @param key   the report key
     * @param page  - null if complete report should be send
     *              - otherwise number of page to be send starting at 1
     * @param props the client properties
     * @throws Exception if something goes wrong
     */
    protected void toClientExport(@Nonnull HttpServletRequest req, @Nonnull HttpServletResponse resp, @Nonnull OutputStream out,
            @Nonnull ReportCacheKey key, String page, Properties props) throws Exception {
        // The global cache is used here, not the one handed to handle.
        Cache cache = Cache.getCache();
        byte[] data;
        try {
            // The key stays locked for the whole transfer, header included. The finally block
            // unlocks it on every return and on exceptions.
            cache.lock(key);
            // A "content" value set by decodeContentTypeAndFormat takes precedence over this
            // command's mime type.
            String type = props.getProperty("content", getMimeType());
            if (page == null) {
                // The total size must be known before the factory sends the header. Each wait is
                // capped at 600000 ms.
                int size = cache.getTotalPageSizeAndWait(key, 600000);
                // stop if the report is in an error state
                if (WebUtils.isEncodedError(req, resp, key)) {
                    // isEncodedError has already dealt with the response, so nothing more may be
                    // written.
                    return;
                }
                int pageCount = cache.getPageCountAndWait(key, 600000);

                RendererFactory factory = RendererFactoryManager.getInstance()
                        .getDocumentRenderer(Objects.requireNonNull(props.getProperty("export_fmt")));
                factory.exportPageToClient(cache, size, pageCount, req, resp, out, key, type, page, props);
                return;
            } else {
                // The page is a 1-based decimal number; non-numeric text throws
                // NumberFormatException.
                data = cache.getPageAndWait(key, Integer.parseInt(page), 600000);
                // stop if the report is in an error state
                if (WebUtils.isEncodedError(req, resp, key)) {
                    return;
                }
                // send header of export format
                WebUtils.sendHeader(req, resp, props, HttpServletResponse.SC_OK, data.length, type);

                // send data
                out.write(data);
            }
        } finally {
            cache.unlock(key);
        }
    }

}
