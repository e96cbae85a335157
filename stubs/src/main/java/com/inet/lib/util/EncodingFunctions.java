// Stand-in for the host platform: URL encoding helpers (UTF-8 percent encoding).
package com.inet.lib.util;

import java.io.ByteArrayOutputStream;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import javax.annotation.Nullable;

/**
 * URL encoding helpers.
 */
public final class EncodingFunctions
{
    private EncodingFunctions()
    {
    }

    /**
     * Percent-encodes a path; '/' stays, every other character that is not unreserved is encoded (UTF-8).
     * @param path the path
     * @return the encoded path, null for null
     */
    public static String encodeUrlPath( @Nullable String path )
    {
        if( path == null )
        {
            return null;
        }
        StringBuilder builder = new StringBuilder();
        for( byte b : path.getBytes( StandardCharsets.UTF_8 ) )
        {
            int c = b & 0xff;
            if( (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9') || "-._~/".indexOf( c ) >= 0 )
            {
                builder.append( (char)c );
            }
            else
            {
                builder.append( '%' ).append( Character.toUpperCase( Character.forDigit( c >> 4, 16 ) ) )
                       .append( Character.toUpperCase( Character.forDigit( c & 15, 16 ) ) );
            }
        }
        return builder.toString();
    }

    /**
     * Decodes the %XX sequences of a path (UTF-8); '+' stays a '+'. Invalid sequences stay as they are.
     * @param path the encoded path
     * @return the decoded path, null for null
     */
    public static String decodeUrlPath( @Nullable String path )
    {
        if( path == null || path.indexOf( '%' ) < 0 )
        {
            return path;
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        StringBuilder builder = new StringBuilder();
        for( int i = 0; i < path.length(); i++ )
        {
            char c = path.charAt( i );
            int hi = c == '%' && i + 2 < path.length() ? Character.digit( path.charAt( i + 1 ), 16 ) : -1;
            int lo = hi >= 0 ? Character.digit( path.charAt( i + 2 ), 16 ) : -1;
            if( lo >= 0 )
            {
                bytes.write( (hi << 4) + lo );
                i += 2;
                continue;
            }
            if( bytes.size() > 0 )
            {
                builder.append( new String( bytes.toByteArray(), StandardCharsets.UTF_8 ) );
                bytes.reset();
            }
            builder.append( c );
        }
        if( bytes.size() > 0 )
        {
            builder.append( new String( bytes.toByteArray(), StandardCharsets.UTF_8 ) );
        }
        return builder.toString();
    }

    /**
     * Encodes a query parameter value (UTF-8; a space becomes %20).
     * @param value the value
     * @return the encoded value, null for null
     */
    public static String encodeUrlParameter( @Nullable String value )
    {
        return value == null ? null : URLEncoder.encode( value, StandardCharsets.UTF_8 ).replace( "+", "%20" );
    }

    /**
     * Decodes a query parameter value (UTF-8; '+' becomes a space).
     * @param value the encoded value
     * @return the value, null for null
     */
    public static String decodeUrlParameter( @Nullable String value )
    {
        if( value == null )
        {
            return null;
        }
        try
        {
            return URLDecoder.decode( value, StandardCharsets.UTF_8 );
        }
        catch( IllegalArgumentException e )
        {
            return value;
        }
    }
}
