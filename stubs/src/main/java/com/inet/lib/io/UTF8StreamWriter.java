// Stand-in for the host platform: a UTF-8 writer on a stream.
package com.inet.lib.io;

import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;

/**
 * UTF-8 writer.
 */
public class UTF8StreamWriter extends OutputStreamWriter
{
    /**
     * @param out the stream
     */
    public UTF8StreamWriter( OutputStream out )
    {
        super( out, StandardCharsets.UTF_8 );
    }
}
