// Stand-in for the host platform: random read access to stored data (here always a file on disk).
package com.inet.persistence;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

import javax.annotation.Nonnull;

/**
 * Random read access to data. Must be closed after use.
 */
public interface RandomAccessRead extends Closeable
{
    /**
     * @return the length of the data in bytes
     * @throws IOException on I/O errors
     */
    long length() throws IOException;

    /**
     * Reads bytes at a position.
     * @param position the position in the data
     * @param buffer the target
     * @param offset the offset in the target
     * @param length the maximum count
     * @return the count read, -1 at the end of the data
     * @throws IOException on I/O errors
     */
    int read( long position, @Nonnull byte[] buffer, int offset, int length ) throws IOException;

    /**
     * Opens random read access to a file.
     * @param file the file
     * @return the access
     * @throws IOException if the file cannot be opened
     */
    @Nonnull
    static RandomAccessRead wrap( @Nonnull File file ) throws IOException
    {
        RandomAccessFile raf = new RandomAccessFile( file, "r" );
        return new RandomAccessRead()
        {
            @Override
            public long length() throws IOException
            {
                return raf.length();
            }

            @Override
            public int read( long position, byte[] buffer, int offset, int length ) throws IOException
            {
                synchronized( raf )
                {
                    raf.seek( position );
                    return raf.read( buffer, offset, length );
                }
            }

            @Override
            public void close() throws IOException
            {
                raf.close();
            }
        };
    }
}
