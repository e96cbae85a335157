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
