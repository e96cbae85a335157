// Stand-in for the host platform: reads a JSON request body; the stand-in reads UTF-8 text (the host also knows a binary JSON encoding).
package com.inet.lib.json;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

/**
 * Reader of JSON request bodies.
 */
public class EncodedReader extends InputStreamReader
{
    /**
     * @param in the body
     */
    public EncodedReader( InputStream in )
    {
        super( in, StandardCharsets.UTF_8 );
    }
}
