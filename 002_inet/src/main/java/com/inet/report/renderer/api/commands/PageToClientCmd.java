/*
 * Lets a format send a report that is packed as a whole, such as all its pages in one response.
 * handle waits until the cache knows both the total size and the page count of the key, lets
 * WebUtils answer a rendering error, and then hands the cache, both numbers and the request data
 * to exportPageToClient, which the concrete format implements.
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
 * A command that waits for the whole rendering and hands all pages to
 * {@link ToClientCmd.Extension#exportPageToClient}, which a format overrides to pack the pages its own way.
 */
public abstract class PageToClientCmd implements ToClientCmd, ToClientCmd.Extension
{
    @Override
    public void handle( @Nonnull Cache cache, @Nonnull HttpServletRequest req, @Nonnull HttpServletResponse resp, @Nonnull OutputStream out,
                        @Nonnull SupplierWithException<ReportCacheKey> keySupplier, @Nonnull Properties props, @Nullable String page,
                        @Nullable PropertiesChecker checker ) throws Exception
    {
        ReportCacheKey key = keySupplier.get();
        // Each of the two waits may block for up to 600000 ms, so in the worst case handle waits
        // 20 minutes before anything is sent.
        int size = cache.getTotalPageSizeAndWait( key, 600000 );
        int pageCount = cache.getPageCountAndWait( key, 600000 );
        // The error check comes after both waits, so no output is written before the rendering has
        // ended; when WebUtils.isEncodedError returns true, nothing more is sent here.
        if( WebUtils.isEncodedError( req, resp, key ) )
        {
            return;
        }
        // The "content" property overrides the format's own MIME type from getMimeType().
        exportPageToClient( cache, size, pageCount, req, resp, out, key, props.getProperty( "content", getMimeType() ), page, props );
    }
}
