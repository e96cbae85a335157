package com.inet.drive.server.google;

import com.inet.error.ErrorCode;
import com.inet.lib.io.ChunkedInputStream;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Creates a multipart body for a multipart POST request.
 */
public class MultipartBody extends ChunkedInputStream
{

    private static final byte[] crlf = new byte[]{ '\r', '\n' };

    private static final byte[] dashes = new byte[]{ '-', '-' };

    @Nonnull
    private final String boundary;

    private final byte[] boundaryBytes;

    private final byte[] buffer;

    private final ArrayList<Part> parts;

    private int partIndex;

    private int state;

    private int lastRead;

    /**
     * Creates a new MultipartBody
     */
    public MultipartBody()
    {
        this.buffer = new byte[4096];
        parts = new ArrayList<>();
        // The identity hash plus the current time in base 36 gives each body its own boundary. The
        // boundary is ASCII only, so ISO-8859-1 encodes it byte for byte.
        boundary = "inet" + System.identityHashCode( this ) + Long.toString( System.currentTimeMillis(), 36 );
        boundaryBytes = boundary.getBytes( StandardCharsets.ISO_8859_1 );
    }

    /**
     * The boundary for this MultipartBody.
     * 
     * @return the boundary for this MultipartBody.
     */
    @Nonnull
    public String getBoundary()
    {
        return boundary;
    }

    /**
     * Adds a part e.g. a stream of data for the boundary.
     * 
     * @param contentType The content type of the content
     * @param content The content as stream
     */
    public void addPart( String contentType, @Nonnull InputStream content )
    {
        Part part = new Part();
        part.contentType = contentType;
        part.content = content;
        parts.add( part );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    @Nullable
    protected byte[] nextChunk()
    {
        // Reset so that nextChunkCount uses the full length of every chunk that is not content.
        lastRead = -1;
        // Order per part: 0 "--", 1 boundary, 2 CRLF, 3 Content-Type, 4 and 5 CRLF, 6 content, 7
        // CRLF. After the last part: 8 "--", 9 boundary, 10 "--", 11 CRLF, then null. At least one
        // part is needed; with none, state 3 throws IndexOutOfBoundsException.
        switch( state++ )
        {
            case 0:
                // boundary dashes
            case 8:
                // dashes of the closing boundary
            case 10:
                // closing dashes
                return dashes;
            case 1:
                // boundary
            case 9:
                // closing boundary
                return boundaryBytes;
            case 2:
                // boundary line end
            case 4:
                // content-type end, skipped if content-type is missing
            case 5:
                // headers end
            case 11:
                // end
                return crlf;
            case 3:
                // content-type header
                Part part = parts.get( partIndex );
                if( part.contentType != null )
                {
                    return ("Content-Type: " + part.contentType).getBytes( StandardCharsets.ISO_8859_1 );
                }
                // The state was already advanced to 4, so adding 1 skips the content-type line end
                // and continues with the CRLF that ends the headers.
                state += 1;
                return nextChunk();
            case 6:
                //content stream
                part = parts.get( partIndex );
                try
                {
                    // The buffer is reused for every read, and nextChunkCount limits the output to
                    // lastRead bytes. A read of 0 also counts as the end of the stream.
                    lastRead = part.content.read( buffer );
                    if( lastRead <= 0 )
                    {
                        // stream end
                        partIndex++;
                        return nextChunk();
                    }
                }
                catch( IOException e )
                {
                    throw ErrorCode.throwAny( e );
                }
                // Stepping back keeps state at 6, so the same part is read again until its stream
                // ends.
                state--;
                return buffer;
            case 7:
                // part end
                if( partIndex < parts.size() )
                {
                    // not last
                    state = 0;
                }
                return crlf;
            default:
                // all done
                return null;
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected int nextChunkCount( byte[] next )
    {
        // lastRead is 0 or more only right after a content read.
        if( lastRead >= 0 )
        {
            return lastRead;
        }
        return super.nextChunkCount( next );
    }

    /**
     * A single part of the body with its content type and content.
     */
    static class Part
    {
        String contentType;

        InputStream content;
    }
}
