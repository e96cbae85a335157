// Stand-in for the host platform: a buffered input stream (supports mark/reset), here the JDK one.
package com.inet.lib.io;

import java.io.BufferedInputStream;
import java.io.InputStream;

import javax.annotation.Nonnull;

/**
 * A buffered input stream.
 */
public class FastBufferedInputStream extends BufferedInputStream
{
    /**
     * @param in the stream to read from
     */
    public FastBufferedInputStream( @Nonnull InputStream in )
    {
        super( in, 8192 );
    }
}
