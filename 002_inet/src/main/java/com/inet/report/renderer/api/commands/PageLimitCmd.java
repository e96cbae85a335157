/*
 * Answers a client request for whether a report went past its page limit, as a short binary reply.
 * It waits on the cache until the page count for the report key is known, then reads the limit
 * flag. The flag is packed into a message framed by RenderStreamWriter start and end markers, and
 * sent with an exact content length.
 */
package com.inet.report.renderer.api.commands;

import com.inet.report.PropertiesChecker;
import com.inet.report.ReportException;
import com.inet.report.cache.Cache;
import com.inet.report.cache.KeyNotFoundException;
import com.inet.report.cache.ReportCacheKey;
import com.inet.report.renderer.api.ToClientCmd;
import com.inet.report.renderer.java.RenderStreamWriter;
import com.inet.report.util.SupplierWithException;
import com.inet.report.util.WebUtils;
import com.inet.shared.utils.MemoryStream;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.util.Properties;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Implement {@link ToClientCmd} to export the information about the page limit
 */
public class PageLimitCmd implements ToClientCmd
{
    @Override
    public void handle( @Nonnull Cache cache, @Nonnull HttpServletRequest request, @Nonnull HttpServletResponse response,
                        @Nonnull OutputStream out, @Nonnull SupplierWithException<ReportCacheKey> keySupplier,
                        @Nonnull Properties props, @Nullable String page, @Nullable PropertiesChecker checker ) throws Exception
    {
        // Stays false when the cache throws a ReportException, so a failed lookup is reported as
        // within the limit rather than as an error.
        boolean pageLimitExceeded = false;
        ReportCacheKey key = keySupplier.get();
        try
        {
            // Runs until both cache reads succeed. After each KeyNotFoundException it calls
            // cache.getKey with the request properties, then retries with the same key.
            while( true )
            {
                try
                {
                    cache.getPageCountAndWait( key );
                    pageLimitExceeded = cache.isPageLimitExceeded( key );
                    break;
                }
                catch( KeyNotFoundException ex )
                {
                    // try again to get the key
                    cache.getKey( props, checker, request );
                }
            }
        }
        catch( ReportException ex )
        {
            // ignore
        }

        MemoryStream msReply = new MemoryStream();
        RenderStreamWriter.writeStart( msReply );
        msReply.writeUTF8Int( 0x79 ); // binary pageLimitMsg
        // Remembers the offset just after the message code, so the payload length can be inserted
        // there once the payload is written.
        int length = msReply.size();
        msReply.writeUTF8Boolean( pageLimitExceeded ); // boolean
        // Inserts, at the remembered offset, the number of bytes written after it, which gives the
        // boolean payload its length prefix.
        msReply.insertUTF8Int( length, msReply.size() - length );
        RenderStreamWriter.writeEnd( msReply );

        byte[] reply = msReply.toByteArray();
        // The header carries the exact byte count of the framed reply and must be sent before the
        // body is written.
        WebUtils.sendHeader( request, response, props, HttpURLConnection.HTTP_OK, reply.length, "application/crystalclear" );
        out.write( reply );
    }
}
