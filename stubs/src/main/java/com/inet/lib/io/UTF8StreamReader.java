// Stand-in for the host platform: a reader that decodes UTF-8 from a stream, optionally skipping a byte order mark.
package com.inet.lib.io;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PushbackInputStream;
import java.nio.charset.StandardCharsets;

import javax.annotation.Nonnull;

/**
 * Decodes UTF-8 text from a stream.
 */
public class UTF8StreamReader extends InputStreamReader
{
    /**
     * @param in the stream
     * @param skipBOM true to skip a leading UTF-8 byte order mark
     */
    public UTF8StreamReader( @Nonnull InputStream in, boolean skipBOM )
    {
        super( skipBOM ? skipBOM( in ) : in, StandardCharsets.UTF_8 );
    }

    private static InputStream skipBOM( InputStream in )
    {
        PushbackInputStream pin = new PushbackInputStream( in, 3 );
        try
        {
            byte[] head = new byte[3];
            int n = pin.readNBytes( head, 0, 3 );
            boolean bom = n == 3 && (head[0] & 0xFF) == 0xEF && (head[1] & 0xFF) == 0xBB && (head[2] & 0xFF) == 0xBF;
            if( !bom && n > 0 )
            {
                pin.unread( head, 0, n );
            }
        }
        catch( IOException e )
        {
            // the error shows again on the first read
        }
        return pin;
    }
}
