// Stand-in for the host platform: encodes passwords that are stored in settings, and decodes them again.
// STAND-IN: this is a reversible encoding (prefix "enc:" + Base64 of UTF-8), NOT encryption; it only keeps
// passwords from being stored as plain text at a glance.
package com.inet.lib.util;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javax.annotation.Nullable;

/**
 * Password encoding for stored settings.
 */
public final class Encryption
{
    private static final String PREFIX = "enc:";

    private Encryption()
    {
    }

    /**
     * @param password a password
     * @return the encoded password, null for null
     * @throws IOException never here (declared for callers that handle encoding errors)
     */
    public static String encodePassword( @Nullable String password ) throws IOException
    {
        if( password == null || password.startsWith( PREFIX ) )
        {
            return password;
        }
        return PREFIX + Base64.getEncoder().encodeToString( password.getBytes( StandardCharsets.UTF_8 ) );
    }

    /**
     * @param password an encoded password (values without the encoding are returned unchanged)
     * @return the password, null for null
     * @throws IOException never here (declared for callers that handle decoding errors)
     */
    public static String decodePassword( @Nullable String password ) throws IOException
    {
        return decrypt( password );
    }

    /**
     * @param value an encoded password (values without the encoding are returned unchanged)
     * @return the password, null for null
     */
    public static String decrypt( @Nullable String value )
    {
        if( value == null || !value.startsWith( PREFIX ) )
        {
            return value;
        }
        try
        {
            return new String( Base64.getDecoder().decode( value.substring( PREFIX.length() ) ), StandardCharsets.UTF_8 );
        }
        catch( IllegalArgumentException e )
        {
            return value;
        }
    }

    /**
     * @param value a password
     * @return the encoded password, null for null
     */
    public static String encrypt( @Nullable String value )
    {
        return value == null ? null : PREFIX + Base64.getEncoder().encodeToString( value.getBytes( StandardCharsets.UTF_8 ) );
    }
}
