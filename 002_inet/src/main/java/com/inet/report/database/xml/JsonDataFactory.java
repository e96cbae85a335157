/*
 * Builds a JsonStreamReader over a URL connection for TreeDataFactory. The charset comes from the
 * content type when it names one, and otherwise defaults to UTF-8. UTF-8 input is decoded by
 * UTF8StreamReader and any other charset by InputStreamReader. If building the reader fails, the
 * input stream is closed before the exception is rethrown.
 */
package com.inet.report.database.xml;

import com.inet.lib.io.UTF8StreamReader;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URLConnection;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

import javax.annotation.Nonnull;

public class JsonDataFactory extends TreeDataFactory {
    @Override
    @Nonnull
    DataReader createReader(URLConnection con) throws IOException {
        Reader reader;
        InputStream in = con.getInputStream();
        String contentType = con.getContentType();
        Charset charset = StandardCharsets.UTF_8;
        if (contentType != null) {
            // A content type without "charset=", or with it at position 0, keeps UTF-8.
            int charSetPreamble = contentType.indexOf("charset=");
            if (charSetPreamble > 0) {
                String charsetName = contentType.substring(charSetPreamble + "charset=".length());
                int len = charsetName.length();
                // Quotes are stripped only when the value is longer than two characters and starts
                // and ends with the same quote, so "'ISO-8859-1'" becomes ISO-8859-1.
                if (len > 2) {
                    char firstChar = charsetName.charAt(0);
                    char lastChar = charsetName.charAt(len - 1);
                    if (firstChar == lastChar && (firstChar == '\'' || firstChar == '\"')) {
                        charsetName = charsetName.substring(1, len - 1);
                    }
                }
                try {
                    // forName throws on unknown or illegal names, which falls back to UTF-8.
                    charset = Charset.forName(charsetName);
                } catch (Exception e) {
                    charset = StandardCharsets.UTF_8;
                }
            }
        }
        try {
            // Identity with the StandardCharsets constant selects UTF8StreamReader; every other
            // Charset instance goes through InputStreamReader.
            if (charset == StandardCharsets.UTF_8) {
                reader = new UTF8StreamReader(in, true);
            } else {
                reader = new InputStreamReader(in, charset);
            }
            return new JsonStreamReader(reader);
        } catch (IOException | RuntimeException e) {
            try {
                // Closing here keeps the connection's stream from staying open; a failure to close
                // is attached as a suppressed exception.
                in.close();
            } catch (IOException ex) {
                e.addSuppressed(ex);
            }
            throw e;
        }
    }

    @Override
    protected String getContentType() {
        return "application/json; charset=utf-8";
    }
}
