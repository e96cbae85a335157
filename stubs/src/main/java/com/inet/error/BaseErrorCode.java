// Stand-in for the host platform: the host's basic error codes.
package com.inet.error;

/**
 * Basic error codes.
 */
public enum BaseErrorCode implements ErrorCode
{
    /** No user is logged in. */
    UserNotLoggedIn,
    /** Access denied or the file does not exist. */
    AccessDeniedOrFileNotExists,
    /** The path is not allowed. */
    IllegalPath,
    /** The action is forbidden for the user. */
    forbidden;
}
