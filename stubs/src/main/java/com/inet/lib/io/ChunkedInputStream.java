// Stand-in for the host platform: an input stream that is produced chunk by chunk by its subclass.
package com.inet.lib.io;

import java.io.IOException;
import java.io.InputStream;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * An input stream that reads the chunks returned by nextChunk() one after the other.
 */
public abstract class ChunkedInputStream extends InputStream
{
    private byte[] chunk;

    private int    count;

    private int    pos;

    private boolean end;

    /**
     * @return the next chunk, or null at the end of the data
     */
    @Nullable
    protected abstract byte[] nextChunk();

    /**
     * @param chunk a chunk returned by nextChunk()
     * @return how many bytes of the chunk are data (default: all)
     */
    protected int nextChunkCount( @Nonnull byte[] chunk )
    {
        return chunk.length;
    }

    private boolean fill()
    {
        while( !end && (chunk == null || pos >= count) )
        {
            chunk = nextChunk();
            if( chunk == null )
            {
                end = true;
                return false;
            }
            count = nextChunkCount( chunk );
            pos = 0;
        }
        return !end;
    }

    @Override
    public int read() throws IOException
    {
        if( !fill() )
        {
            return -1;
        }
        return chunk[pos++] & 0xff;
    }

    @Override
    public int read( byte[] b, int off, int len ) throws IOException
    {
        if( len == 0 )
        {
            return 0;
        }
        if( !fill() )
        {
            return -1;
        }
        int n = Math.min( len, count - pos );
        System.arraycopy( chunk, pos, b, off, n );
        pos += n;
        return n;
    }
}
