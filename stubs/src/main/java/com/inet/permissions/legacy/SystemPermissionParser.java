// Stand-in for the host platform: reads and writes the legacy system permission settings, one holder a line:
// "USER:name=perm1,perm2" or "ROLE:name=perm1".
package com.inet.permissions.legacy;

import java.util.Map;
import java.util.Set;

/**
 * Parser of the legacy system permission settings.
 */
public class SystemPermissionParser
{
    /**
     * @param content the settings text, may be empty
     * @return the permissions
     */
    public static SystemPermissions readPermissions( String content )
    {
        SystemPermissions rights = new SystemPermissions();
        if( content == null )
        {
            return rights;
        }
        for( String line : content.split( "\r?\n" ) )
        {
            int colon = line.indexOf( ':' );
            int eq = line.indexOf( '=' );
            if( colon < 0 || eq < colon )
            {
                continue;
            }
            PermissionHolder holder = new PermissionHolder( line.substring( colon + 1, eq ).trim(), PermissionHolder.TYPE.valueOf( line.substring( 0, colon ).trim() ) );
            for( String permission : line.substring( eq + 1 ).split( "," ) )
            {
                if( !permission.isBlank() )
                {
                    rights.addPermission( holder, permission.trim() );
                }
            }
        }
        return rights;
    }

    /**
     * @param rights the permissions
     * @param original the settings text they were read from (the result replaces it)
     * @return the settings text
     */
    public static String writePermissions( SystemPermissions rights, String original )
    {
        StringBuilder text = new StringBuilder();
        for( Map.Entry<PermissionHolder, Set<String>> entry : rights.getPermissions().entrySet() )
        {
            text.append( entry.getKey().getType() ).append( ':' ).append( entry.getKey().getName() ).append( '=' )
                .append( String.join( ",", entry.getValue() ) ).append( '\n' );
        }
        return text.toString();
    }
}
