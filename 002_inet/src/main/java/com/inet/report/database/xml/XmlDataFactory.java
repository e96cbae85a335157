/*
 * Supplies TreeDataFactory with an XmlStreamReader over the connection's input stream, closing the
 * stream if the reader cannot be built, and reports UTF-8 XML as its content type.
 */
package com.inet.report.database.xml;

import java.io.IOException;
import java.io.InputStream;
import java.net.URLConnection;

import javax.annotation.Nonnull;

public class XmlDataFactory extends TreeDataFactory {
    @Override
    @Nonnull
    DataReader createReader(URLConnection con) throws Exception {
        InputStream in = con.getInputStream();
        try {
            return new XmlStreamReader(in);
        } catch (IOException | RuntimeException e) {
            in.close();
            throw e;
        }
    }

    @Override
    protected String getContentType() {
        return "text/xml; charset=utf-8";
    }
}
