/*
 * Answers a client that asks how many pages a report has. It waits in the cache until the page
 * count of the key is known, lets WebUtils answer a rendering error for the key, and otherwise
 * sends the count as a short UTF-8 text body.
 */
package com.inet.report.renderer.api.commands;

import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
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
 * Command "get_pg_count": waits until the report is rendered and sends its page count as text.
 */
public class GetPageCountCmd implements ToClientCmd
{
    @Override
    public void handle( @Nonnull Cache cache, @Nonnull HttpServletRequest req, @Nonnull HttpServletResponse resp, @Nonnull OutputStream out,
                        @Nonnull SupplierWithException<ReportCacheKey> keySupplier, @Nonnull Properties props, @Nullable String page,
                        @Nullable PropertiesChecker checker ) throws Exception
    {
        ReportCacheKey key = keySupplier.get();
        // Blocks for at most 600000 ms, that is 10 minutes, until the cache knows the page count.
        int count = cache.getPageCountAndWait( key, 600000 );
        if( WebUtils.isEncodedError( req, resp, key ) )
        {
            return;
        }
        // The count goes out as decimal digits: 12 becomes "12", two bytes, and that byte count is
        // the content length.
        byte[] data = String.valueOf( count ).getBytes( StandardCharsets.UTF_8 );
        // The type is fixed to plain text here and, unlike the page commands, does not read the
        // "content" property.
        WebUtils.sendHeader( req, resp, props, HttpServletResponse.SC_OK, data.length, "text/plain; charset=utf-8" );
        out.write( data );
    }
}
