// Stand-in for the host platform: an output stream that keeps the written data in memory and moves it to a
// temporary file when it grows beyond 1 MB. The data can be read back with getInputStream() until close(), which
// deletes the temporary file.
package com.inet.lib.io;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;

import javax.annotation.Nonnull;

/**
 * A buffer for written data, in memory or on disk.
 */
public class DiskBufferedOutputStream extends OutputStream
{
    private static final int      MEMORY_LIMIT = 1024 * 1024;

    private ByteArrayOutputStream memory       = new ByteArrayOutputStream();

    private File                  file;

    private OutputStream          fileOut;

    private long                  size;

    private boolean               closed;

    /**
     * Creates an empty buffer.
     */
    public DiskBufferedOutputStream()
    {
    }

    private void ensureOpen() throws IOException
    {
        if( closed )
        {
            throw new IOException( "Stream closed" );
        }
    }

    private OutputStream target( int len ) throws IOException
    {
        if( fileOut == null && memory.size() + (long)len > MEMORY_LIMIT )
        {
            file = File.createTempFile( "diskbuffer", ".tmp" );
            file.deleteOnExit();
            fileOut = new FileOutputStream( file );
            memory.writeTo( fileOut );
            memory = null;
        }
        return fileOut != null ? fileOut : memory;
    }

    @Override
    public void write( int b ) throws IOException
    {
        ensureOpen();
        target( 1 ).write( b );
        size++;
    }

    @Override
    public void write( byte[] b, int off, int len ) throws IOException
    {
        ensureOpen();
        target( len ).write( b, off, len );
        size += len;
    }

    @Override
    public void flush() throws IOException
    {
        if( fileOut != null )
        {
            fileOut.flush();
        }
    }

    /**
     * @return the count of bytes written so far
     */
    public long getSize()
    {
        return size;
    }

    /**
     * Returns the data written so far. Works until the stream is closed.
     * @return a new stream over the data
     * @throws UncheckedIOException if the buffer is closed or the temporary file cannot be read (unchecked, because
     *             callers pass {@code out::getInputStream} as a {@code Supplier<InputStream>})
     */
    @Nonnull
    public InputStream getInputStream()
    {
        try
        {
            ensureOpen();
            if( fileOut != null )
            {
                fileOut.flush();
                return new FileInputStream( file );
            }
            return new ByteArrayInputStream( memory.toByteArray() );
        }
        catch( IOException e )
        {
            throw new UncheckedIOException( e );
        }
    }

    /**
     * Releases the data (deletes the temporary file).
     */
    @Override
    public void close() throws IOException
    {
        if( closed )
        {
            return;
        }
        closed = true;
        memory = null;
        if( fileOut != null )
        {
            fileOut.close();
            fileOut = null;
        }
        if( file != null )
        {
            file.delete();
            file = null;
        }
    }
}
