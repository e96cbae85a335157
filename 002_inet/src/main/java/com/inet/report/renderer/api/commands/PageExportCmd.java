/*
 * Routes a paged export request straight to the export code inherited from ExportAllCmd, passing
 * the report's cache key, the requested page and the properties. The cache and the checker that
 * handle receives are not used here.
 */
package com.inet.report.renderer.api.commands;

import java.io.OutputStream;
import java.util.Properties;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import com.inet.report.PropertiesChecker;
import com.inet.report.cache.Cache;
import com.inet.report.cache.ReportCacheKey;
import com.inet.report.util.SupplierWithException;

/**
 * Export command of paged formats: sends the requested page, or the whole export when no page is given.
 */
public abstract class PageExportCmd extends ExportAllCmd
{
    @Override
    public void handle( @Nonnull Cache cache, @Nonnull HttpServletRequest req, @Nonnull HttpServletResponse resp, @Nonnull OutputStream out,
                        @Nonnull SupplierWithException<ReportCacheKey> keySupplier, @Nonnull Properties props, @Nullable String page,
                        @Nullable PropertiesChecker checker ) throws Exception
    {
        // The key is fetched first, so an exception from the key supplier ends the call before any
        // export starts; a null page stands for the whole export.
        toClientExport( req, resp, out, keySupplier.get(), page, props );
    }
}
