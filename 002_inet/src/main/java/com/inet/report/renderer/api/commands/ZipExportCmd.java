/*
 * Streams a cached HTML report as a ZIP archive. Each page's packed blocks become archive entries,
 * and a final entry holds the HTML viewer. handle obtains the stream from contentStream, sends a
 * header without a length, and copies the stream to the output. The stream is built lazily: each
 * nextChunk call zips one more page into an in-memory buffer and returns only the bytes produced
 * since the previous call.
 */
package com.inet.report.renderer.api.commands;

import com.inet.error.ErrorCode;
import com.inet.http.servlet.SessionStore;
import com.inet.lib.io.ChunkedInputStream;
import com.inet.lib.io.FastByteArrayOutputStream;
import com.inet.lib.util.IOFunctions;
import com.inet.report.PropertiesChecker;
import com.inet.report.cache.Cache;
import com.inet.report.cache.KeyNotFoundException;
import com.inet.report.cache.ReportCacheKey;
import com.inet.report.renderer.api.ToClientCmd;
import com.inet.report.renderer.html.HtmlDocumentWriter;
import com.inet.report.util.RenderDataUtils;
import com.inet.report.util.SupplierWithException;
import com.inet.report.util.WebUtils;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * An ClientCommand that is able to stream a ZIP in case of HTML is the export format.
 */
public class ZipExportCmd implements ToClientCmd {

    @Override
    public void handle(@Nonnull Cache cache, @Nonnull HttpServletRequest req, @Nonnull HttpServletResponse resp, @Nonnull OutputStream out,
            @Nonnull SupplierWithException<ReportCacheKey> keySupplier, @Nonnull Properties props, @Nullable String page,
            @Nullable PropertiesChecker checker) throws Exception {

        // The length is passed as -1 because the archive size is not known until every chunk has
        // been produced.
        InputStream inputStream = this.contentStream(cache, keySupplier, props, page, checker);
        WebUtils.sendHeader(req, resp, props, HttpServletResponse.SC_OK, -1, props.getProperty("content", "application/zip"));
        IOFunctions.copyData(inputStream, out);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    @Nullable
    public InputStream contentStream(@Nonnull Cache cache, @Nonnull SupplierWithException<ReportCacheKey> keySupplier, @Nonnull Properties props,
            @Nullable String page, @Nullable PropertiesChecker checker) throws Exception {
        final ReportCacheKey key = keySupplier.get();
        int pageCount = cache.getPageCountAndWait(key);
        String reportName = HtmlDocumentWriter.getReportName(props);
        // Entry names are prefixed with the report name, so a fallback name keeps every entry
        // under a folder.
        if (reportName == null) {
            // use start as report name for file names
            reportName = "start";
        }
        final String finalReportName = reportName;

        return new ChunkedInputStream() {
            private FastByteArrayOutputStream memory = new FastByteArrayOutputStream();

            private ZipOutputStream           zipOutputStream = new ZipOutputStream(memory);

            // Counts calls to nextChunk. Indices 0 through pageCount are requested as pages, and
            // the next call writes the viewer entry.
            private int                       pageIndex       = 0;

            @Override
            protected byte @Nullable [] nextChunk() {
                try {
                    if (zipOutputStream == null) {
                        return null;
                    }
                    int i = pageIndex++;
                    if (i <= pageCount) {
                        try {
                            //first write all report pages into a temporary buffer
                            byte[] data = cache.getPageAndWait(key, i, 600000);
                            int p = 0;
                            // Each block holds a 4-byte name length, the UTF-8 file name, a 4-byte
                            // data length and the data; a name length of -1 ends the page.
                            while (p < data.length) {
                                // the new data blocks length.
                                int len = WebUtils.readHtmlInt(data, p);
                                // end of page data block
                                if (len == -1) {
                                    break;
                                }
                                p += 4;// skip the length field
                                String fileName = new String(data, p, len, "UTF8");
                                // For example, report name "sales" and block name "2.html" produce
                                // the entry "sales/2.html".
                                String entryName = finalReportName + "/" + fileName;
                                p += len;
                                ZipEntry entry = new ZipEntry(entryName);
                                zipOutputStream.putNextEntry(entry);
                                len = WebUtils.readHtmlInt(data, p);
                                p += 4;
                                zipOutputStream.write(data, p, len);
                                p += len;
                                zipOutputStream.closeEntry();
                            }
                        } catch (KeyNotFoundException ex) {
                            // When the cache no longer has the key, it is rebuilt from the current
                            // session's request for later calls, and this chunk carries only what
                            // was zipped so far.
                            cache.getKey(props, checker, SessionStore.getHttpServletRequest());
                        }
                    } else {
                        byte[] htmlViewerData = RenderDataUtils.getHtmlViewerData();
                        // write the html viewer
                        ZipEntry entry = new ZipEntry(finalReportName + ".html");
                        zipOutputStream.putNextEntry(entry);
                        zipOutputStream.write(htmlViewerData);
                        zipOutputStream.closeEntry();
                        // finish writes the archive's closing records into the buffer before it is
                        // read below. Setting the stream to null makes the next call return null,
                        // which ends the stream.
                        zipOutputStream.finish();
                        zipOutputStream.flush();
                        zipOutputStream.close();
                        zipOutputStream = null;
                    }
                    // Reset empties the buffer so that a chunk never repeats bytes that an earlier
                    // chunk already returned.
                    byte[] result = memory.toByteArray();
                    memory.reset();
                    return result;
                } catch (Exception e) {
                    // nextChunk declares no checked exceptions, so any failure is handed to
                    // ErrorCode.throwAny; the null return is never the normal end of the stream.
                    ErrorCode.throwAny(e);
                    return null;
                }
            }
        };
    }

}
