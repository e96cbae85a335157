// Stand-in for the host platform: splits the path of a web API request into its tokens.
package com.inet.plugin.webapi.api;

import java.util.ArrayList;
import java.util.List;

/**
 * Splits request paths into tokens.
 */
public class PathTokenizer
{
    /**
     * Splits a path at '/' and drops empty tokens. The path is expected to be decoded already (as getPathInfo() is).
     * @param path the path, may be null
     * @return a new mutable list of the tokens
     */
    public static List<String> convertPathToTokens( String path )
    {
        List<String> tokens = new ArrayList<>();
        if( path == null )
        {
            return tokens;
        }
        for( String token : path.split( "/" ) )
        {
            if( !token.isEmpty() )
            {
                tokens.add( token );
            }
        }
        return tokens;
    }
}
