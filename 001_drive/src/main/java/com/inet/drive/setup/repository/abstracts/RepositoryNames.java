package com.inet.drive.setup.repository.abstracts;

import com.inet.drive.DrivePlugin;

import com.inet.drive.setup.repository.RepositoryItem;
import com.inet.drive.setup.repository.RepositoryFolder;
import com.inet.drive.setup.repository.virtual.VirtualFolder;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Handler for supported and reserved names in a repository.
 *
 */
public class RepositoryNames
{

    /**
     * The third name is a localized message, fixed once when the class loads.
     */
    private static final String[] RESERVED_NAMES = new String[]{ "~", "home", DrivePlugin.MSG_SERVER.getMsg( "listing.myreports" ) };

    /**
     * @param name to check
     * @return true, if the name is a reserved or generated name or false if it is free.
     */
    public static boolean isReservedName( String name )
    {
        for( String reserved : RESERVED_NAMES )
        {
            // Matching ignores case, so "HOME" is reserved too; name must be non-null.
            if( name.equalsIgnoreCase( reserved ) )
            {
                return true;
            }
        }
        return false;
    }

    /**
     * Find a missed reserved name
     * 
     * @param file the parent folder
     * @return null when nothing is missing, otherwise a missing name
     */
    public static String findMissingName( RepositoryItem file )
    {
        // Only an existing AbstractFolder is inspected; anything else yields null.
        if( file instanceof AbstractFolder && file.exists() )
        {
            List<RepositoryFolder> allChilds = ((AbstractFolder)file).getBackend().getSubFolders();
            Set<String> set = new HashSet<String>();
            for( RepositoryFolder folder : allChilds )
            {
                // Names are lower-cased so the lookup below ignores case.
                set.add( folder.getName().toLowerCase() );
            }

            // The first missing name is returned, in array order: "~", then "home", then the
            // localized name.
            for( String name : RESERVED_NAMES )
            {
                if( !set.contains( name.toLowerCase() ) )
                {
                    return name;
                }
            }
        }
        return null;
    }

    /**
     * @param childFolder to check
     * @param name to find
     * @return if childFolder is null or not exits, return true for user name 'users' and alls reserved names.
     *         otherwise always false.
     */
    public static boolean findAvailableName( RepositoryItem childFolder, String name )
    {
        // A VirtualFolder counts as present even when exists() is false.
        if( childFolder == null || (!childFolder.exists() && !(childFolder instanceof VirtualFolder)) )
        {
            // "users" is matched case-sensitively, unlike the reserved names.
            if( "users".equals( name ) )
            {
                return true;
            }

            return isReservedName( name );
        }
        return false;
    }

}
