// Stand-in for the host platform: SQL helpers; tells whether an SQL text is something other than one plain query or procedure call.
package com.inet.lib.util;

import java.util.Locale;

import javax.annotation.Nullable;

/**
 * SQL helpers.
 */
public final class SqlFunctions
{
    private SqlFunctions()
    {
    }

    /**
     * Checks whether an SQL text may change data: it is a red flag unless it is one statement that starts with SELECT,
     * WITH, CALL, EXEC or EXECUTE (or a JDBC call escape "{call ...}"). Comments are ignored, and semicolons inside
     * string literals or quoted identifiers do not split statements.
     * @param sql the SQL text
     * @return true if the text is not a single plain query or procedure call
     */
    public static boolean isRedFlagSQL( @Nullable String sql )
    {
        if( sql == null )
        {
            return false;
        }
        StringBuilder code = new StringBuilder();
        int statements = 0;
        boolean hasCodeAfterSemicolon = false;
        for( int i = 0; i < sql.length(); i++ )
        {
            char c = sql.charAt( i );
            if( c == '-' && i + 1 < sql.length() && sql.charAt( i + 1 ) == '-' )
            {
                int end = sql.indexOf( '\n', i );
                i = end < 0 ? sql.length() : end;
                code.append( ' ' );
            }
            else if( c == '/' && i + 1 < sql.length() && sql.charAt( i + 1 ) == '*' )
            {
                int end = sql.indexOf( "*/", i + 2 );
                i = end < 0 ? sql.length() : end + 1;
                code.append( ' ' );
            }
            else if( c == '\'' || c == '"' || c == '`' || c == '[' )
            {
                char close = c == '[' ? ']' : c;
                int end = sql.indexOf( close, i + 1 );
                i = end < 0 ? sql.length() : end;
                code.append( " x " );
            }
            else if( c == ';' )
            {
                statements++;
                code.append( ' ' );
            }
            else
            {
                if( statements > 0 && !Character.isWhitespace( c ) )
                {
                    hasCodeAfterSemicolon = true;
                }
                code.append( c );
            }
        }
        if( hasCodeAfterSemicolon )
        {
            return true;
        }
        String text = code.toString().trim().toLowerCase( Locale.ROOT );
        if( text.startsWith( "{" ) )
        {
            text = text.substring( 1 ).trim();
            if( text.startsWith( "?" ) )
            {
                text = text.substring( 1 ).trim();
                if( text.startsWith( "=" ) )
                {
                    text = text.substring( 1 ).trim();
                }
            }
        }
        String first = text.split( "[\\s(]", 2 )[0];
        switch( first )
        {
            case "select":
            case "with":
            case "call":
            case "exec":
            case "execute":
                return false;
            default:
                return true;
        }
    }
}
