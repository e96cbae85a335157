package com.inet.report.renderer.api.commands;

import com.inet.plugin.ServerPluginManager;
import com.inet.report.BaseUtils;
import com.inet.report.PropertiesChecker;
import com.inet.report.ReportException;
import com.inet.report.cache.Cache;
import com.inet.report.cache.KeyNotFoundException;
import com.inet.report.cache.ReportCacheKey;
import com.inet.report.renderer.api.ToClientCmd;
import com.inet.report.renderer.html.viewer.DefaultHtmlViewer;
import com.inet.report.renderer.html.viewer.HTMLViewer;
import com.inet.report.util.EngineUtils;
import com.inet.report.util.SupplierWithException;
import com.inet.report.util.WebUtils;
import com.inet.shared.utils.MemoryStream;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.OutputStream;
import java.util.Properties;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * The ClientCommand handler for paged export of HTML based documents.
 */
public class PageHtmlCmd implements ToClientCmd {

    @Override
    public void handle(@Nonnull Cache cache, @Nonnull HttpServletRequest req, @Nonnull HttpServletResponse resp, @Nonnull OutputStream out,
            @Nonnull SupplierWithException<ReportCacheKey> keySupplier, @Nonnull Properties props, @Nullable String page,
            @Nullable PropertiesChecker checker) throws Exception {
        String fmt = props.getProperty("export_fmt");

        // Only the first load of an "htm" or "html" export serves the viewer page instead of page
        // data. That means no page property and a cmd other than "export".
        if (!"export".equals(props.getProperty("cmd", "")) && fmt != null && props.getProperty("page") == null
                && (fmt.equals("htm") || fmt.equals("html"))) {
            // htm's first load
            cache.createKey(props, checker, req);

            // inject the report generator to the http request
            EngineUtils.createReportGenerator(props, checker, Cache.getEngineFactory(), req);

            // A viewer registered as a plugin takes precedence over the default viewer.
            HTMLViewer viewer = ServerPluginManager.getInstance().getOptionalInstance(HTMLViewer.class);
            if (viewer == null) {
                viewer = DefaultHtmlViewer.getInstance();
            }

            viewer.sendHtmlViewer(req, resp, out, props);
            return;
        }

        if (page == null) {
            page = "1.html";
        }

        // The page number is the text before the first '-', or before the first '.' if there is no
        // '-'. For example, "12-img.png" gives 12 and "4.html" gives 4.
        int pos = page.indexOf("-");
        // We only have to check for a dot if no minus was found.
        if (pos == -1) {
            pos = page.indexOf(".");
        }

        // Append file type to page if only plain number was given.
        if (pos == -1) {
            // Page ends with page number, append file type.
            pos = page.length();
            // A bare number such as "4" becomes "4.html" so that it can match the stored file
            // names.
            page = page + ".html";
        }
        int hpage = Integer.parseInt(page.substring(0, pos));
        ReportCacheKey rckey = keySupplier.get();
        // find the page
        byte[] data;
        // After a KeyNotFoundException the key is recreated in a fresh cache and the fetch is
        // retried. The loop ends only when the page arrives or another exception escapes.
        while (true) {
            try {
                data = cache.getPageAndWait(rckey, hpage, 600000);
                break;
            } catch (KeyNotFoundException ex) {
                //try to regenerate the key
                cache = Cache.getCache();
                cache.getKey(props, checker, req);
            }
        }
        // stop if the report is in an error state
        if (WebUtils.isEncodedError(req, resp, rckey)) {
            return;
        }

        // Page data is a series of blocks: a 4-byte name length, the UTF-8 name, a 4-byte data
        // length, then the data. A name length of -1 ends the list.
        int p = 0;
        while (data.length > p) {
            int len = WebUtils.readHtmlInt(data, p);
            p += 4;// skip the length field
            // end of page data block
            if (len == -1) {
                break;
            }
            // Both lengths are bounds-checked so that a corrupt block raises ReportException
            // instead of reading past the array.
            if (len < 0 || p + len > data.length) {
                throw new ReportException("Invalid HTML data: length=" + len + " page=" + page, 0);
            }
            String fileName = BaseUtils.getStringUTF8(data, p, len);
            p += len;
            // the new data blocks length.
            len = WebUtils.readHtmlInt(data, p);
            p += 4;
            if (len < 0 || p + len > data.length) {
                throw new ReportException("Invalid HTML data: length=" + len + " page=" + page, 0);
            }
            // The full file name is compared, extension included, so "3.html" does not match a
            // block named "3.htm".
            if (fileName.equals(page)) {
                // send header
                WebUtils.sendHeader(req, resp, props, HttpServletResponse.SC_OK, len, props.getProperty("content", "text/html; charset=utf-8"));
                // send data to client
                out.write(data, p, len);
                return;
            }
            p += len;
        }

        MemoryStream ms = new MemoryStream();
        ms.write(data);
        // No block carries the requested name, so the whole page data is added to the message as a
        // hex dump.
        throw new ReportException("Data not found : page=" + page + "\ndump=" + ms.toHexDump(), 0);

    }

}
