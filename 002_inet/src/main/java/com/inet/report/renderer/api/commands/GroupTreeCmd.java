/*
 * Sends one group tree of a cached report to the client. Its type and instance come from the
 * "grouptree" property, and for type 2 the instance is adjusted by the "subreport" property. The
 * bytes are fetched from the cache, waiting up to 600000 ms. The header and data are written only
 * when the report is not in an encoded error state.
 */
package com.inet.report.renderer.api.commands;

import com.inet.report.BaseUtils;
import com.inet.report.PropertiesChecker;
import com.inet.report.PropertiesParser;
import com.inet.report.cache.Cache;
import com.inet.report.cache.ReportCacheKey;
import com.inet.report.renderer.api.ToClientCmd;
import com.inet.report.util.SupplierWithException;
import com.inet.report.util.WebUtils;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.OutputStream;
import java.util.Properties;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Returns the group trees of the requested report instance.
 */
public class GroupTreeCmd implements ToClientCmd {

    @Override
    public void handle(@Nonnull Cache cache, @Nonnull HttpServletRequest req, @Nonnull HttpServletResponse resp, @Nonnull OutputStream out,
            @Nonnull SupplierWithException<ReportCacheKey> keySupplier, @Nonnull Properties props, @Nullable String page,
            @Nullable PropertiesChecker checker) throws Exception {
        ReportCacheKey key = keySupplier.get();

        //instance=0
        //type=3
        String str = props.getProperty("grouptree", "");
        Properties p = new Properties();
        PropertiesParser.parse(str, p, false);
        // Missing keys default to type 3 and instance -1; a non-numeric value makes
        // Integer.valueOf throw NumberFormatException.
        int ty = Integer.valueOf(p.getProperty("type", "3")).intValue();
        int instance = Integer.valueOf(p.getProperty("instance", "-1")).intValue();
        if (ty == 2) {
            // maybe this is a subreport instance
            str = props.getProperty("subreport", "");
            p = new Properties();
            PropertiesParser.parse(str, p, false);
            // The subreport's instance is subtracted; for example, grouptree instance=5 and
            // subreport instance=2 request instance 3, while a missing subreport instance
            // subtracts 0.
            instance -= Integer.valueOf(p.getProperty("instance", "0")).intValue();
        }
        byte[] data = cache.getGroupTreeAndWait(key, instance, ty, 600000);
        if (data == null) {
            if (BaseUtils.isDebug()) {
                BaseUtils.debug("groupTree is NULL: " + props);
            }
            // A missing tree is logged in debug mode and then reported to the caller as a
            // NullPointerException.
            throw new NullPointerException("groupTree is NULL");
        }

        // stop if the report is in an error state
        if (WebUtils.isEncodedError(req, resp, key)) {
            return;
        }

        // send header
        WebUtils.sendHeader(req, resp, props, HttpServletResponse.SC_OK, data.length, props.getProperty("content", "application/crystalclear"));
        // send data
        out.write(data);
    }

}
