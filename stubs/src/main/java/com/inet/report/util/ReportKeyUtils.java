// Stand-in for the host platform: the request parameters that identify a rendered report (all but the viewer's paging/command ones).
package com.inet.report.util;

import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;

/**
 * Helpers for report keys.
 */
public class ReportKeyUtils
{
    private static final Set<String> NOT_RELEVANT = Set.of( "cmd", "page", "content", "grouptree", "subreport", "viewer", "timezone" );

    /**
     * @param props the request properties
     * @param withFormat whether the export format is part of the result
     * @param encode whether values are URL encoded
     * @return the relevant parameters as "key=value&..." sorted by key
     */
    public static String getRelevantParams( Properties props, boolean withFormat, boolean encode )
    {
        StringBuilder sb = new StringBuilder();
        for( String key : new TreeSet<>( props.stringPropertyNames() ) )
        {
            if( NOT_RELEVANT.contains( key ) || ( !withFormat && key.equals( "export_fmt" ) ) )
            {
                continue;
            }
            String value = props.getProperty( key );
            if( encode )
            {
                value = java.net.URLEncoder.encode( value, java.nio.charset.StandardCharsets.UTF_8 );
            }
            if( sb.length() > 0 )
            {
                sb.append( '&' );
            }
            sb.append( key ).append( '=' ).append( value );
        }
        return sb.toString();
    }
}
