package com.inet.report.database.xml;

import java.net.URLConnection;

import javax.annotation.Nonnull;

public class XmlDataFactory extends TreeDataFactory {
    @Override
    @Nonnull
    DataReader createReader(URLConnection con) throws Exception {
        return new XmlStreamReader(con.getInputStream());
    }

    @Override
    protected String getContentType() {
        return "text/xml; charset=utf-8";
    }
}
