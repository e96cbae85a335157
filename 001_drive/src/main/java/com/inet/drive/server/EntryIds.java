package com.inet.drive.server;

import com.inet.drive.api.DriveEntry;
import com.inet.drive.api.mount.MountDescription;
import com.inet.drive.server.persistence.LinkDriveEntry;
import com.inet.id.GUID;

import java.util.regex.Pattern;

/**
 * Methods for more readable ids.
 * 
 */
public class EntryIds
{

    /**
     * Single underscore, used by containsSeparator, splitParts and join. It has no special meaning
     * as a regex, so String.split treats it literally.
     */
    private static final String SEPARATOR = new String(new char[]{'_'});

    /**
     * Measured once at class load from a real GUID, so it follows the GUID string format rather
     * than a fixed number.
     */
    private static final int GUID_LENGTH = GUID.generateNew().toString().length();

    private static final Pattern ID_PATTERN = Pattern.compile("[0-9a-zA-Z_]*");

    private static final Pattern UPPER_ID_PATTERN = Pattern.compile("[A-Z0-9]*");

    private static final Pattern NUMERIC_PATTERN = Pattern.compile("[0-9]*");

    /**
     * Create a new/unique ID for an entry on the given server.
     * 
     * @param server the server to check agains
     * @return a unique id
     */
    public static String createUniqueId( ServerDrive server )
    {
        String id = GUID.generateNew().toString();
        // Regenerates until the server reports no entry with this id.
        while( server.resolveStoredEntry( id ) != null )
        {
            id = GUID.generateNew().toString();
        }
        return id;
    }

    /**
     * Check if the given string was generated with {@link #createUniqueId(ServerDrive)}.
     * 
     * @param id the ID to test
     * @return true if the id is allowed
     */
    public static boolean isGeneratedId( String id )
    {
        // Letters, digits and underscores only, at least one GUID long. A joined id such as
        // GUID_part also passes.
        return id != null && id.length() > 0 && ID_PATTERN.matcher( id ).matches() && id.length() >= GUID_LENGTH;
    }

    /**
     * Generate an uppercase ID.
     *
     * @return new ID
     */
    public static String generateUpperId()
    {
        return GUID.generateNew().toString().toUpperCase();
    }

    /**
     * Ensures that the given id is max length of a generated GUID.
     *
     * @param id to check
     * @return id maximum length of {@link #GUID_LENGTH}
     */
    public static String truncateToGuid( String id )
    {
        // Requires a non-null id. Ids no longer than a GUID are returned unchanged.
        if( id.length() <= GUID_LENGTH )
        {
            return id;
        }
        return id.substring( 0, GUID_LENGTH );
    }

    /**
     * Check if the given String is made of uppercase chars and digits only.
     *
     * @param id the id to check
     * @return true if it matches our pattern
     */
    public static boolean isUpperId( String id )
    {
        // The pattern allows zero characters, so the empty string counts as an upper id.
        return id != null && UPPER_ID_PATTERN.matcher( id ).matches();
    }

    /**
     * Check if this test contains a separator.
     *
     * @param id to check
     * @return true if the id is more than one part
     */
    public static boolean containsSeparator( String id )
    {
        return id.contains( SEPARATOR );
    }

    /**
     * Split this id to all its parts.
     *
     * @param id to split
     * @return the parts
     */
    public static String[] splitParts( String id )
    {
        // String.split drops trailing empty parts: "a__b" gives three parts, "a__" gives only "a".
        return id.split( SEPARATOR );
    }

    /**
     * Remove possible ending uppercase id from this string.
     *
     * @param id to check
     * @return null if this is an uppercase id otherwise the id
     */
    public static String stripSuffixId( String id )
    {
        // Example: "x_AB" is returned unchanged, "x_ab" becomes "x". A trailing underscore leaves
        // an empty suffix, which matches, so the id is kept.
        int suffixIdx = id.lastIndexOf( '_' );
        if( suffixIdx < 0 )
        {
            return isUpperId( id ) ? null : id;
        }
        String base = id.substring( 0, suffixIdx );
        return isUpperId( id.substring( suffixIdx + 1 ) ) ? id : base;
    }

    /**
     * Sub id.
     *
     * @param base id
     * @param parts to append
     * @return full id
     */
    public static String join( String base, String... parts )
    {
        String id = base;
        for( String s : parts )
        {
            // With no parts the base is returned as is.
            id += SEPARATOR + s;
        }
        return id;
    }

    /**
     * Method to return local ID without mount prefix.
     * 
     * @param entry to check id
     * @return local id without mount prefix
     */
    public static String getLocalId( DriveEntry entry )
    {
        String id = entry.getID();
        // Example: for "GUID_local" everything after the last underscore is kept. A shorter prefix
        // is not treated as a mount prefix.
        int sepIndex = id.lastIndexOf( '_' );
        // a separator after a full GUID prefix marks the local part
        if( sepIndex >= GUID_LENGTH )
        {
            id = id.substring( sepIndex + 1 );
        }
        else if( isUpperId( id ) )
        {
            if( entry instanceof LinkDriveEntry )
            {
                LinkDriveEntry mountLink = (LinkDriveEntry)entry;
                MountDescription mountDescription = mountLink.getDescription();
                // Only persistence provider links are resolved; any other upper id is returned
                // unchanged.
                if( "PERSISTENCE_PROVIDER".equals( mountDescription.getProvider() ) )
                {
                    // for persistence provider mounts the ID of the resolved entry is used
                    id = mountDescription.resolve( mountLink ).getID();
                }
            }
        }

        return id;
    }

}
