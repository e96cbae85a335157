// Stand-in for the host platform: reads and writes PermissionUrlObject as JSON:
// {"users":{"<guid>":<access>,...},"roles":{"<guid>":<access>,...}}.
package com.inet.permissions.url;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.inet.id.GUID;
import com.inet.lib.json.JsonException;
import com.inet.permissions.url.legacy.OldPermissionXMLUtils;

/**
 * JSON form of the legacy folder permissions.
 */
public class PermissionJsonUtils
{
    private static final Pattern SECTION = Pattern.compile( "\"(users|roles)\"\\s*:\\s*\\{([^}]*)\\}" );

    private static final Pattern ENTRY = Pattern.compile( "\"([^\"]+)\"\\s*:\\s*(\\d+)" );

    /**
     * @param json the JSON text
     * @return the permissions
     * @throws IllegalArgumentException if the text is not an object
     */
    public static PermissionUrlObject read( String json )
    {
        String text = json.trim();
        if( !text.startsWith( "{" ) || !text.endsWith( "}" ) ) {
            throw new IllegalArgumentException( "Not a permission JSON object: " + text );
        }
        PermissionUrlObject result = new PermissionUrlObject();
        Matcher section = SECTION.matcher( text );
        while( section.find() ) {
            boolean users = section.group( 1 ).equals( "users" );
            Matcher entry = ENTRY.matcher( section.group( 2 ) );
            while( entry.find() ) {
                GUID id = GUID.valueOf( entry.group( 1 ) );
                int access = Integer.parseInt( entry.group( 2 ) );
                if( users ) {
                    result.addUserPermission( id, access );
                } else {
                    result.addRolePermission( id, access );
                }
            }
        }
        return result;
    }

    /**
     * @param in the JSON data, UTF-8
     * @return the permissions
     * @throws FileNotFoundException if the source is missing
     * @throws JsonException if reading fails otherwise
     */
    public static PermissionUrlObject read( InputStream in ) throws FileNotFoundException
    {
        try
        {
            return read( new String( in.readAllBytes(), StandardCharsets.UTF_8 ) );
        }
        catch( FileNotFoundException e )
        {
            throw e;
        }
        catch( IOException e )
        {
            throw new JsonException( "The permissions could not be read: " + e.getMessage(), e );
        }
    }

    /**
     * @param permissions the permissions
     * @return the JSON text
     */
    public static String writePermission( PermissionUrlObject permissions )
    {
        StringBuilder json = new StringBuilder( "{\"users\":{" );
        append( json, permissions, true );
        json.append( "},\"roles\":{" );
        append( json, permissions, false );
        return json.append( "}}" ).toString();
    }

    private static void append( StringBuilder json, PermissionUrlObject permissions, boolean users )
    {
        boolean first = true;
        for( GUID id : users ? permissions.getUserIds() : permissions.getRoleIds() ) {
            if( !first ) {
                json.append( ',' );
            }
            first = false;
            json.append( '"' ).append( id ).append( "\":" ).append( users ? permissions.getUserPermission( id ) : permissions.getRolePermission( id ) );
        }
    }

    /**
     * Converts permissions read from the legacy XML form.
     * @param old the legacy permissions
     * @return the permissions
     */
    public static PermissionUrlObject convertOldPermission( OldPermissionXMLUtils.OldPermission old )
    {
        PermissionUrlObject result = new PermissionUrlObject();
        for( Map.Entry<GUID, Integer> e : old.getUsers().entrySet() ) {
            result.addUserPermission( e.getKey(), e.getValue().intValue() );
        }
        for( Map.Entry<GUID, Integer> e : old.getRoles().entrySet() ) {
            result.addRolePermission( e.getKey(), e.getValue().intValue() );
        }
        return result;
    }
}
