// Stand-in for the host platform: string helpers.
package com.inet.lib.util;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * String helpers.
 */
public final class StringFunctions
{
    private StringFunctions()
    {
    }

    /**
     * Escapes a text for XML content and attribute values: &amp;, &lt;, &gt;, &quot; and &apos; become entities, and
     * control characters that XML 1.0 does not allow are dropped.
     * @param text a text
     * @return the escaped text, "" for null
     */
    @Nonnull
    public static String encodeXML( @Nullable String text )
    {
        if( text == null )
        {
            return "";
        }
        StringBuilder sb = new StringBuilder( text.length() + 16 );
        for( int i = 0; i < text.length(); i++ )
        {
            char c = text.charAt( i );
            switch( c )
            {
                case '&':
                    sb.append( "&amp;" );
                    break;
                case '<':
                    sb.append( "&lt;" );
                    break;
                case '>':
                    sb.append( "&gt;" );
                    break;
                case '"':
                    sb.append( "&quot;" );
                    break;
                case '\'':
                    sb.append( "&apos;" );
                    break;
                default:
                    if( c >= 0x20 || c == '\t' || c == '\n' || c == '\r' )
                    {
                        sb.append( c );
                    }
            }
        }
        return sb.toString();
    }

    /**
     * @param text a string
     * @return true for null or ""
     */
    public static boolean isEmpty( @Nullable String text )
    {
        return text == null || text.isEmpty();
    }

    /**
     * Returns a message for a user: the first non-empty message in the cause chain, otherwise the name of the
     * exception class.
     * @param th the error
     * @return the message
     */
    @Nonnull
    public static String getUserFriendlyErrorMessage( @Nullable Throwable th )
    {
        if( th == null )
        {
            return "";
        }
        for( Throwable t = th; t != null; t = t.getCause() == t ? null : t.getCause() )
        {
            String message = t.getLocalizedMessage();
            if( message != null && !message.trim().isEmpty() )
            {
                return message;
            }
        }
        return th.getClass().getSimpleName();
    }
}
