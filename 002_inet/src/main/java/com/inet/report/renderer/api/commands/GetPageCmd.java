/*
 * Serves one page of a rendered report to an HTTP client. It takes the report's cache key, waits
 * in the cache for the requested page, lets WebUtils answer a rendering error for the key, and
 * otherwise writes a header with the page length followed by the page bytes.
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
import com.inet.report.renderer.api.ToClientCmd;
import com.inet.report.util.SupplierWithException;
import com.inet.report.util.WebUtils;

/**
 * Command "get_pg": sends one rendered page from the cache (page 1 if no page is given).
 */
public class GetPageCmd implements ToClientCmd
{
    @Override
    public void handle( @Nonnull Cache cache, @Nonnull HttpServletRequest req, @Nonnull HttpServletResponse resp, @Nonnull OutputStream out,
                        @Nonnull SupplierWithException<ReportCacheKey> keySupplier, @Nonnull Properties props, @Nullable String page,
                        @Nullable PropertiesChecker checker ) throws Exception
    {
        ReportCacheKey key = keySupplier.get();
        // A null or empty page means page 1; otherwise the text is trimmed and parsed, so " 3 "
        // gives page 3, and text that is not a number throws NumberFormatException out of handle.
        int pageNumber = page == null || page.isEmpty() ? 1 : Integer.parseInt( page.trim() );
        // Blocks for at most 600000 ms, that is 10 minutes, until the cache holds this page.
        byte[] data = cache.getPageAndWait( key, pageNumber, 600000 );
        // When WebUtils.isEncodedError returns true, nothing more is sent here.
        if( WebUtils.isEncodedError( req, resp, key ) )
        {
            return;
        }
        // The content type comes from the "content" property and falls back to
        // "application/crystalclear"; the length is the page's byte count.
        WebUtils.sendHeader( req, resp, props, HttpServletResponse.SC_OK, data.length, props.getProperty( "content", "application/crystalclear" ) );
        out.write( data );
    }
}
