package com.inet.drive.setup.repository.abstracts;

import com.inet.drive.DrivePlugin;
import com.inet.drive.setup.repository.RepositoryNode;
import com.inet.drive.setup.repository.virtual.VirtualFolder;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Class to handle reserved names.
 */
public class RepositoryHelper
{

    /**
     * Order matters: findMissingReservedName hands out the first unused name in this order. The
     * third entry comes from the server messages.
     */
    private static final String[] reservedNames = new String[]{ "~", "home", DrivePlugin.MSG_SERVER.getMsg( "listing.myreports" )
    };

    /**
     * Is the name used for virtual folders
     * 
     * @param name the folder name
     * @return true when this is a reserved name
     */
    public static boolean isReservedName( String name )
    {
        for( String reservedName : RepositoryHelper.reservedNames )
        {
            // Compared without case. name must not be null.
            if( name.equalsIgnoreCase( reservedName ) )
            {
                return true;
            }
        }
        return false;
    }

    /**
     * Find a reserved name which is missing at {@code node}.
     * 
     * @param node the starting point for the search
     * @return the name to used or null if there is no reserved name left
     */
    public static String findMissingReservedName( RepositoryNode node )
    {
        if( !( node instanceof RepositoryFolder ) || !node.exists() )
        {
            return null;
        }
        // Only the source's real children count as taken. getFolders would add virtual entries and
        // calls this method itself.
        List<com.inet.drive.setup.repository.RepositoryFolder> list = ( (RepositoryFolder)node ).getSource().getChildren();
        // first put all entries in a set with lower case keys
        Set<String> set = new HashSet<>();
        for( com.inet.drive.setup.repository.RepositoryFolder folder : list )
        {
            set.add( folder.getName().toLowerCase() );
        }
        for( String name : reservedNames )
        {
            if( !set.contains( name.toLowerCase() ) )
            {
                return name;
            }
        }
        return null;
    }

    /**
     * Returns true if {@code name} is a reserved name or "users" and there is no existing or virtual node.
     * 
     * @param node the node or null if the node is not available
     * @param name the name of the node
     * @return true if the named node may be created
     */
    public static boolean isCreatable( RepositoryNode node, String name )
    {
        // A VirtualFolder counts as present even when it does not exist.
        if( ( node == null || ( !node.exists() && !( node instanceof VirtualFolder ) ) ) )
        {
            // users folder must be createable
            if( "users".equals( name ) )
            {
                return true;
            }
            return isReservedName( name );
        }
        return false;
    }
}
