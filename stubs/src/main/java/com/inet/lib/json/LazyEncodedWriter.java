// Stand-in for the host platform: writes a JSON response in the encoding of the request; the stand-in writes UTF-8 text.
package com.inet.lib.json;

import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;

/**
 * Writer of JSON responses.
 */
public class LazyEncodedWriter extends OutputStreamWriter
{
    /**
     * @param request the reader of the request (decides the encoding)
     * @param out the response body
     */
    public LazyEncodedWriter( EncodedReader request, OutputStream out )
    {
        super( out, StandardCharsets.UTF_8 );
    }
}
