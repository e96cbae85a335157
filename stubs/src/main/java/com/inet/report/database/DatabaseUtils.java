// Stand-in for the host platform: splits a table identifier of the report engine into catalog, schema and name.
package com.inet.report.database;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import com.inet.report.config.datasource.DataSourceConfiguration;

/**
 * Helpers for table identifiers.
 */
public class DatabaseUtils
{
    /**
     * Splits an identifier "catalog.schema.name" at the dots that are not inside quotes ("..." or [...]). With fewer
     * parts the leading ones are null: "schema.name" gives {null, schema, name}. With more than three parts the
     * leading ones stay in the catalog. Quotes around a part are removed.
     * @param config the configuration of the data source (not needed by this stand-in)
     * @param identifier the identifier
     * @return catalog, schema and name
     */
    @Nonnull
    public static String[] parseSourceName( @Nullable DataSourceConfiguration config, @Nonnull String identifier )
    {
        List<String> parts = new ArrayList<>();
        StringBuilder sb = new StringBuilder();
        char quote = 0;
        for( int i = 0; i < identifier.length(); i++ )
        {
            char c = identifier.charAt( i );
            if( quote != 0 )
            {
                if( c == quote )
                {
                    quote = 0;
                }
                else
                {
                    sb.append( c );
                }
            }
            else if( c == '"' )
            {
                quote = '"';
            }
            else if( c == '[' )
            {
                quote = ']';
            }
            else if( c == '.' )
            {
                parts.add( sb.toString() );
                sb.setLength( 0 );
            }
            else
            {
                sb.append( c );
            }
        }
        parts.add( sb.toString() );
        String[] result = new String[3];
        int n = parts.size();
        result[2] = parts.get( n - 1 );
        if( n >= 2 )
        {
            result[1] = parts.get( n - 2 );
        }
        if( n >= 3 )
        {
            result[0] = String.join( ".", parts.subList( 0, n - 2 ) );
        }
        return result;
    }
}
