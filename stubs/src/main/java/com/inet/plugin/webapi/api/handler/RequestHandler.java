// Stand-in for the host platform: a handler of web API requests. Sub-handlers are found by path token; a generic handler takes
// the remaining tokens. The host calls handle with the token at this level, the tokens after it and a check-only flag.
package com.inet.plugin.webapi.api.handler;

import java.io.IOException;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

/**
 * Handler of web API requests.
 * @param <I> the type of the request data
 * @param <O> the type of the response data
 */
public abstract class RequestHandler<I, O>
{
    private final List<String> tokenNames;

    private final Map<String, RequestHandler<?, ?>> handlers = new LinkedHashMap<>();

    private RequestHandler<?, ?> genericHandler;

    /**
     * @param tokenNames the names of the path token of this handler
     */
    protected RequestHandler( String... tokenNames )
    {
        this.tokenNames = Arrays.asList( tokenNames.clone() );
    }

    /**
     * @return the names of the path token of this handler
     */
    public List<String> getTokenNames()
    {
        return tokenNames;
    }

    /**
     * @return the key of the help page
     */
    public String getHelpPageKey()
    {
        return null;
    }

    /**
     * @return false if the handler should not be reached now
     */
    public boolean isAvailable()
    {
        return true;
    }

    /**
     * @param request the request
     * @return true if the request body holds data for this handler
     */
    public boolean isMethodAllowedForData( HttpServletRequest request )
    {
        return "POST".equalsIgnoreCase( request.getMethod() ) || "PUT".equalsIgnoreCase( request.getMethod() );
    }

    /**
     * Registers a sub-handler for its first token name.
     * @param handler the handler
     */
    public void registerRequestHandler( RequestHandler<?, ?> handler )
    {
        for( String token : handler.getTokenNames() )
        {
            handlers.put( token, handler );
        }
    }

    /**
     * Sets the handler for the tokens after this handler's path.
     * @param handler the handler
     */
    public void setGenericRequestHandler( RequestHandler<?, ?> handler )
    {
        genericHandler = handler;
    }

    /**
     * @param token a path token
     * @return the sub-handler or null
     */
    public RequestHandler<?, ?> getRequestHandler( String token )
    {
        return handlers.get( token );
    }

    /**
     * @return the generic handler or null
     */
    public RequestHandler<?, ?> getGenericRequestHandler()
    {
        return genericHandler;
    }

    /**
     * Handles a request.
     * @param request the request
     * @param response the response
     * @param data the request data or null
     * @param currentToken the path token at this level or null
     * @param restTokens the path tokens after it
     * @param checkOnly true for a dry run
     * @return the response data or null if the response was written
     * @throws IOException if writing fails
     */
    public abstract O handleRequest( HttpServletRequest request, HttpServletResponse response, I data, String currentToken,
                                     List<String> restTokens, boolean checkOnly ) throws IOException;

    /**
     * A handler whose path token is converted to a type.
     * @param <I> the type of the request data
     * @param <O> the type of the response data
     * @param <T> the type of the path token
     */
    public abstract static class WithCurrentPathToken<I, O, T> extends RequestHandler<I, O>
    {
        /**
         * @param tokenNames the names of the path token of this handler
         */
        protected WithCurrentPathToken( String... tokenNames )
        {
            super( tokenNames );
        }

        /**
         * Converts the path token.
         * @param token the token
         * @return the converted token
         */
        public abstract T typeFor( String token );

        /**
         * Handles a request.
         * @param request the request
         * @param response the response
         * @param data the request data or null
         * @param currentToken the converted path token at this level or null
         * @param restTokens the path tokens after it
         * @param checkOnly true for a dry run
         * @return the response data or null if the response was written
         * @throws IOException if writing fails
         */
        public abstract O handle( HttpServletRequest request, HttpServletResponse response, I data, T currentToken,
                                  List<String> restTokens, boolean checkOnly ) throws IOException;

        @Override
        public O handleRequest( HttpServletRequest request, HttpServletResponse response, I data, String currentToken,
                                List<String> restTokens, boolean checkOnly ) throws IOException
        {
            return handle( request, response, data, currentToken == null ? null : typeFor( currentToken ), restTokens, checkOnly );
        }
    }
}
