// Stand-in for the host platform: an unsynchronized-style ByteArrayInputStream (here simply the JDK one).
package com.inet.lib.io;

import java.io.ByteArrayInputStream;

import javax.annotation.Nonnull;

/**
 * A stream over a byte array.
 */
public class FastByteArrayInputStream extends ByteArrayInputStream
{
    /**
     * @param buf the data (not copied)
     */
    public FastByteArrayInputStream( @Nonnull byte[] buf )
    {
        super( buf );
    }

    /**
     * @param buf the data (not copied)
     * @param offset the start
     * @param length the count
     */
    public FastByteArrayInputStream( @Nonnull byte[] buf, int offset, int length )
    {
        super( buf, offset, length );
    }
}
