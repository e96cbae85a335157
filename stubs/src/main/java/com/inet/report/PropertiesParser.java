// Stand-in for the host platform: parses the compact property syntax "key=value;key=value" of viewer requests.
package com.inet.report;

import java.util.Properties;

/**
 * Parses "key=value;key=value" strings.
 */
public class PropertiesParser
{
    /**
     * @param str the text
     * @param props the destination
     * @param lowerCaseKeys whether keys are put in lower case
     */
    public static void parse( String str, Properties props, boolean lowerCaseKeys )
    {
        if( str == null )
        {
            return;
        }
        for( String part : str.split( "[;&]" ) )
        {
            int idx = part.indexOf( '=' );
            if( idx > 0 )
            {
                String key = part.substring( 0, idx ).trim();
                props.setProperty( lowerCaseKeys ? key.toLowerCase() : key, part.substring( idx + 1 ).trim() );
            }
        }
    }
}
