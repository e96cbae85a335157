// Stand-in for the host platform: an exception that carries a numeric error code.
package com.inet.error;

/**
 * An exception with an error code.
 */
public interface HasErrorCode
{
    /**
     * @return the error code number
     */
    int getErrorCode();
}
