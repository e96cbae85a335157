// Stand-in for the host platform: a ByteArrayOutputStream (here simply the JDK one).
package com.inet.lib.io;

import java.io.ByteArrayOutputStream;

/**
 * A stream into a growing byte array.
 */
public class FastByteArrayOutputStream extends ByteArrayOutputStream
{
    /**
     * Creates an empty stream.
     */
    public FastByteArrayOutputStream()
    {
        super();
    }
}
