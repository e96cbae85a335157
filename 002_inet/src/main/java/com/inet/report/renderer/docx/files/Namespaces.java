package com.inet.report.renderer.docx.files;

import java.nio.charset.StandardCharsets;

/**
 * The XML namespaces and helpers shared by the package parts.
 */
final class Namespaces {

    static final String XML_HEADER = "<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?>\n";

    static final String W = "http://schemas.openxmlformats.org/wordprocessingml/2006/main";

    static final String R = "http://schemas.openxmlformats.org/officeDocument/2006/relationships";

    static final String REL = "http://schemas.openxmlformats.org/package/2006/relationships";

    static final String REL_TYPE = "http://schemas.openxmlformats.org/officeDocument/2006/relationships/";

    private Namespaces() {
    }

    static byte[] utf8( CharSequence text ) {
        return text.toString().getBytes( StandardCharsets.UTF_8 );
    }
}
