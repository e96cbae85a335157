// Stand-in for the host platform: reads the permission file ".inet.permissions" (JSON, see PermissionJsonUtils) of a
// folder of the legacy report repository (for a file: of its folder), and formats access bits.
package com.inet.permissions.url;

import java.io.File;
import java.io.IOException;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Folder permission files.
 */
public class FilePermissions
{
    /**
     * @param folder the folder (a file: URL)
     * @return the permissions of the folder, empty if it has no readable permission file
     */
    public static PermissionUrlObject getPermission( URL folder )
    {
        try {
            File dir = new File( folder.toURI() );
            // the permissions of a file are those of its folder
            File file = new File( dir.isFile() ? dir.getParentFile() : dir, ".inet.permissions" );
            if( file.isFile() ) {
                return PermissionJsonUtils.read( new String( Files.readAllBytes( file.toPath() ), StandardCharsets.UTF_8 ) );
            }
        } catch( IOException | URISyntaxException | IllegalArgumentException e ) {
            // no readable permissions: none
        }
        return new PermissionUrlObject();
    }

    /**
     * @param access access bits (4 read, 2 write, 1 execute)
     * @return e.g. "read write execute "
     */
    public static String getStringRepresentation( int access )
    {
        StringBuilder text = new StringBuilder();
        if( (access & 4) != 0 ) {
            text.append( "read " );
        }
        if( (access & 2) != 0 ) {
            text.append( "write " );
        }
        if( (access & 1) != 0 ) {
            text.append( "execute " );
        }
        return text.length() == 0 ? "none " : text.toString();
    }
}
