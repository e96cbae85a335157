// Stand-in for the host platform: sends an error response for a servlet error (403 for denied access, 401 if nobody is
// signed in, 500 otherwise) with the message as text.
package com.inet.http.error;

import java.io.IOException;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import com.inet.error.BaseErrorCode;
import com.inet.permissions.AccessDeniedException;

/**
 * Sends error responses.
 */
public class ServletErrorHandler
{
    /**
     * @param req the request
     * @param res the response
     * @param th the error
     * @throws IOException if sending fails
     */
    public static void sendErrorPage( HttpServletRequest req, HttpServletResponse res, Throwable th ) throws IOException
    {
        int status = HttpServletResponse.SC_INTERNAL_SERVER_ERROR;
        if( th instanceof AccessDeniedException )
        {
            status = ( (AccessDeniedException)th ).getErrorCode() == BaseErrorCode.UserNotLoggedIn ? HttpServletResponse.SC_UNAUTHORIZED
                            : HttpServletResponse.SC_FORBIDDEN;
        }
        if( !res.isCommitted() )
        {
            res.sendError( status, String.valueOf( th.getMessage() ) );
        }
    }
}
