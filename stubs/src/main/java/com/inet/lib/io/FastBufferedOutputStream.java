// Stand-in for the host platform: a buffered output stream, here the JDK one.
package com.inet.lib.io;

import java.io.BufferedOutputStream;
import java.io.OutputStream;

import javax.annotation.Nonnull;

/**
 * A buffered output stream.
 */
public class FastBufferedOutputStream extends BufferedOutputStream
{
    /**
     * @param out the stream to write to
     */
    public FastBufferedOutputStream( @Nonnull OutputStream out )
    {
        super( out, 8192 );
    }
}
