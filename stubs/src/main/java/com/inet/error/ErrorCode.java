// Stand-in for the host platform: error codes of the host, and throwAny which rethrows any Throwable unchanged
// (also checked ones) without wrapping.
package com.inet.error;

import javax.annotation.Nonnull;

/**
 * An error code.
 */
public interface ErrorCode
{
    /**
     * Throws the given Throwable as it is, also if it is a checked exception.
     * @param th the Throwable
     * @return never returns; declared so that callers can write {@code throw ErrorCode.throwAny( e )}
     */
    @Nonnull
    static RuntimeException throwAny( @Nonnull Throwable th )
    {
        throw ErrorCode.<RuntimeException> sneaky( th );
    }

    @SuppressWarnings( "unchecked" )
    private static <T extends Throwable> T sneaky( Throwable th ) throws T
    {
        throw (T)th;
    }
}
