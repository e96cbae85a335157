package com.inet.drive.api;

import com.inet.annotations.InternalApi;

/**
 * Exception that would be thrown if a locking on a entry was not possible.
 * 
 */
@InternalApi
public class LockException extends RuntimeException
{

    /**
     * This is unchecked, so callers are not forced to catch it when a lock cannot be taken.
     */
    public LockException()
    {
        super();
    }

    /**
     * @param message the detail message
     */
    public LockException( String message )
    {
        super( message );
    }

}
