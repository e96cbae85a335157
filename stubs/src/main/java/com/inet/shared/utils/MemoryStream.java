// Stand-in for the host platform: a growable byte buffer with the binary write helpers of the report writers
// (ASCII text, little-endian ints, 7-bit variable length ints, Java strings) and a hex dump.
package com.inet.shared.utils;

import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * A byte buffer in memory.
 */
public class MemoryStream extends OutputStream
{
    private byte[] buf = new byte[256];

    private int    count;

    private void ensure( int extra )
    {
        if( count + extra > buf.length )
        {
            buf = Arrays.copyOf( buf, Math.max( buf.length * 2, count + extra ) );
        }
    }

    @Override
    public void write( int b )
    {
        ensure( 1 );
        buf[count++] = (byte)b;
    }

    @Override
    public void write( byte[] data )
    {
        write( data, 0, data.length );
    }

    @Override
    public void write( byte[] data, int off, int len )
    {
        ensure( len );
        System.arraycopy( data, off, buf, count, len );
        count += len;
    }

    /**
     * @param str text of ASCII characters
     */
    public void writeASCII( String str )
    {
        for( int i = 0; i < str.length(); i++ )
        {
            write( str.charAt( i ) );
        }
    }

    /**
     * @param str text, written as UTF-8 bytes
     */
    public void writeUTF8( String str )
    {
        write( str.getBytes( StandardCharsets.UTF_8 ) );
    }

    /**
     * Writes 4 bytes, low byte first.
     * @param value the value
     */
    public void writeInverseInt( int value )
    {
        write( value );
        write( value >>> 8 );
        write( value >>> 16 );
        write( value >>> 24 );
    }

    /**
     * Writes 8 bytes, high byte first.
     * @param value the value
     */
    public void writeLong( long value )
    {
        for( int shift = 56; shift >= 0; shift -= 8 )
        {
            write( (int)( value >>> shift ) );
        }
    }

    private static byte[] varInt( int value )
    {
        byte[] tmp = new byte[5];
        int len = 0;
        int v = value;
        do
        {
            int b = v & 0x7F;
            v >>>= 7;
            tmp[len++] = (byte)( v != 0 ? b | 0x80 : b );
        }
        while( v != 0 );
        return Arrays.copyOf( tmp, len );
    }

    /**
     * Writes a variable length int (7 bits per byte, high bit = more bytes follow).
     * @param value the value
     */
    public void writeUTF8Int( int value )
    {
        write( varInt( value ) );
    }

    /**
     * @param value the value, written as variable length int 0 or 1
     */
    public void writeUTF8Boolean( boolean value )
    {
        writeUTF8Int( value ? 1 : 0 );
    }

    /**
     * Inserts a variable length int at a position.
     * @param pos the position
     * @param value the value
     */
    public void insertUTF8Int( int pos, int value )
    {
        byte[] data = varInt( value );
        ensure( data.length );
        System.arraycopy( buf, pos, buf, pos + data.length, count - pos );
        System.arraycopy( data, 0, buf, pos, data.length );
        count += data.length;
    }

    /**
     * Writes a string as its length (variable length int) and its UTF-8 bytes; null as length -1.
     * @param str the string or null
     */
    public void writeStringJava2( String str )
    {
        if( str == null )
        {
            writeUTF8Int( -1 );
            return;
        }
        byte[] data = str.getBytes( StandardCharsets.UTF_8 );
        writeUTF8Int( data.length );
        write( data );
    }

    /** @return the number of bytes */
    public int size()
    {
        return count;
    }

    /** @return the number of bytes (same as {@link #size()}) */
    public int getLength()
    {
        return count;
    }

    /** @return the internal buffer, valid up to {@link #getLength()}; not a copy */
    public byte[] getBuffer()
    {
        return buf;
    }

    /**
     * Cuts or extends the content.
     * @param length the new length
     */
    public void setLength( int length )
    {
        ensure( Math.max( 0, length - count ) );
        count = length;
    }

    /**
     * Empties the buffer.
     */
    public void reset()
    {
        count = 0;
    }

    /** @return a copy of the content */
    public byte[] toByteArray()
    {
        return Arrays.copyOf( buf, count );
    }

    /**
     * Copies the content to a stream.
     * @param out the stream
     * @throws java.io.IOException if writing fails
     */
    public void writeTo( OutputStream out ) throws java.io.IOException
    {
        out.write( buf, 0, count );
    }

    /**
     * Copies the content to another memory stream (which can not fail).
     * @param out the target
     */
    public void writeTo( MemoryStream out )
    {
        out.write( buf, 0, count );
    }

    /** @return the content as hex, 16 bytes a line */
    public String toHexDump()
    {
        StringBuilder sb = new StringBuilder();
        for( int i = 0; i < count; i++ )
        {
            sb.append( String.format( "%02x", Integer.valueOf( buf[i] & 0xFF ) ) ).append( ( i % 16 ) == 15 ? '\n' : ' ' );
        }
        return sb.toString();
    }

    @Override
    public void close() throws java.io.IOException
    {
        // nothing to release
    }
}
