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
 * Handles the creation of a multipart content request.
 */
public class MultipartUploadStream extends ChunkedInputStream
{
    /**
     * Byte values are used directly so the separators do not depend on a charset.
     */
    private final static byte[] CRLF = { 13, 10 };// "\r\n"
    private final static byte[] DASHES = { 45, 45 };// "--"

    @Nonnull
    private final String boundary;
    private final byte[] boundaryBytes;
    private final byte[] buffer = new byte[4096];
    private final ArrayList<Part> parts = new ArrayList<>();

    private int partIndex;
    private int state;
    private int lastRead;


    /**
     * Creates a new instance with a generated boundary marker.
     */
    public MultipartUploadStream()
    {
        // Identity hash plus the current time in base 36. For example, hash 12345 and millis 1000
        // give "inet12345rs". The "--" prefix is added by the stream, not here.
        boundary = "inet" + System.identityHashCode( this ) + Long.toString( System.currentTimeMillis(), 36 );
        boundaryBytes = boundary.getBytes( StandardCharsets.ISO_8859_1 );
    }

    /**
     * Returns the generated boundary marker.
     *
     * @return boundary marker
     */
    public @Nonnull String getBoundary()
    {
        return boundary;
    }

    /**
     * Adds a part to the multipart request.
     *
     * @param contentType
     *            the type of the content or null
     * @param stream
     *            the stream with the content
     */
    public void addPart( String contentType, @Nonnull InputStream stream )
    {
        Part p = new Part();
        p.contentType = contentType;
        p.content = stream;
        parts.add( p );
    }


    /**
     * For each part: Boundary + CRLF + Content-Type + CRLF (if set) + CRLF + Content + CRLF
     */
    @Override
    protected byte @Nullable [] nextChunk()
    {
        // -1 tells nextChunkCount to use the whole array. Only content reads set a smaller count.
        lastRead = -1;
        // States: 0-2 open a part, 3-5 write the header and the empty line, 6 content, 7 the line
        // end. 8-11 write the closing "--boundary--" CRLF. At least one part must be added, or
        // state 3 fails.
        switch( state++ )
        {
            case 0 :
            case 8 :
            case 10 :
                return DASHES; // before each boundary and after the closing boundary

            case 1 :
            case 9 :
                return boundaryBytes;

            case 2 :
            case 4 :
            case 5 :
            case 11 :
                return CRLF;

            case 3 :
                Part part = parts.get( partIndex );
                if( part.contentType != null )
                {
                    return ("Content-Type: " + part.contentType).getBytes( StandardCharsets.ISO_8859_1 );
                }
                // no header: skip only the header line end, the empty line still follows
                state += 1;
                return nextChunk();

            case 6 :
                part = parts.get( partIndex );
                try
                {
                    lastRead = part.content.read( buffer );
                    // End of stream, or a read of 0 bytes, ends the current part and moves on to
                    // state 7.
                    if( lastRead <= 0 )
                    {
                        partIndex++;
                        return nextChunk();
                    }
                    // Stays in state 6 until the part's stream is exhausted.
                    state--;
                    return buffer;
                }
                catch( IOException e )
                {
                    throw ErrorCode.throwAny( e );
                }

            case 7 :
                // partIndex has already moved past the finished part. More parts restart at state
                // 0; otherwise the closing boundary follows.
                if( partIndex < parts.size() )
                {
                    state = 0;
                }
                return CRLF;

            default :
                return null;
        }
    }

    @Override
    protected int nextChunkCount( byte @Nonnull [] chunk )
    {
        // The shared buffer is only filled up to lastRead, so only that prefix counts.
        if( lastRead >= 0 )
        {
            return lastRead;
        }
        return super.nextChunkCount( chunk );
    }

    static class Part
    {
        String contentType;

        InputStream content;
    }
}
