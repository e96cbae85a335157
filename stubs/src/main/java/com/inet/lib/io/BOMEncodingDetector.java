// Stand-in for the host platform: detects the charset of a stream from its byte order mark and skips the mark.
package com.inet.lib.io;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

import javax.annotation.Nonnull;

/**
 * Detects the charset of a text stream from its byte order mark (BOM).
 */
public class BOMEncodingDetector
{
    /**
     * Reads the byte order mark of a stream that supports mark/reset. The stream is left after the mark, or at its start
     * if it has none.
     * @param in the stream, must support mark
     * @return the charset of the mark; UTF-8 if there is none
     */
    @Nonnull
    public static Charset detectEncodingFromBOM( @Nonnull InputStream in )
    {
        try
        {
            in.mark( 4 );
            int b0 = in.read();
            int b1 = in.read();
            int b2 = in.read();
            in.reset();
            if( b0 == 0xEF && b1 == 0xBB && b2 == 0xBF )
            {
                in.skip( 3 );
                return StandardCharsets.UTF_8;
            }
            if( b0 == 0xFE && b1 == 0xFF )
            {
                in.skip( 2 );
                return StandardCharsets.UTF_16BE;
            }
            if( b0 == 0xFF && b1 == 0xFE )
            {
                in.skip( 2 );
                return StandardCharsets.UTF_16LE;
            }
        }
        catch( IOException e )
        {
            // an unreadable stream is read as UTF-8 and fails later on its own
        }
        return StandardCharsets.UTF_8;
    }
}
