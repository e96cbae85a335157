package com.inet.drive.api;

import com.inet.annotations.InternalApi;
import com.inet.drive.api.feature.Mount;
import com.inet.drive.server.persistence.DrivePersistenceUtils;
import com.inet.drive.webgui.server.DriveHolder;
import com.inet.id.GUID;
import com.inet.usersandgroups.api.user.UserAccountScope;

import java.util.regex.Pattern;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Helper to work with IDs.
 *
 */
@InternalApi
public class DriveIDUtils {

    /**
     * Prefix for all ids of top level mount roots.
     */
    @Nonnull
    public static final String ROOT_ID_PREFIX = "m_";

    @Nonnull
    public static final String SHAREROOT_ID_PREFIX = "s_";

    /**
     * Use this char to separate ids if multiple ids are used in one id.
     */
    public static final char ID_SEPARATOR = '_';

    @Nonnull
    private static final String ID_SEPARATOR_STRING = String.valueOf(ID_SEPARATOR);

    /**
     * Length of the representation of a generated ID.
     */
    public static final int ID_LENGTH = GUID.generateNew().toString().length();

    /**
     * Splits at every separator except one that directly follows a leading 'm' or 's', so the "m_"
     * and "s_" prefixes stay with the first part: "m_A_B" gives ["m_A", "B"].
     */
    @Nonnull
    private static final Pattern ID_SPLIT_PATTERN = Pattern.compile("(?<!^[ms])_");

    /**
     * Also matches the empty string; isID rejects that with its own length check.
     */
    @Nonnull
    private static final Pattern ID_PATTERN = Pattern.compile("[0-9a-zA-Z_]*");

    /**
     * Generates a unique id to identify an entry within drive.
     *
     * @return an unique ID.
     */
    @Nonnull
    public static String generateID() {
        // Each retry asks persistence whether the id is taken, so the result never collides with
        // an entry existing at that moment.
        String id = GUID.generateNew().toString();
        // regenerate until the id is not used by an existing entry
        while (DrivePersistenceUtils.getDriveEntry(id).exists()) {
          id = GUID.generateNew().toString();
        }
        return id;
    }

    /**
     * Test if given id was generated with {@link #generateID()}
     *
     * @param id to test
     * @return true, if this id is a drive id
     */
    public static boolean isID( @Nullable String id )
    {
        // Accepts any non-empty run of letters, digits and separators that is at least ID_LENGTH
        // long, so prefixed and combined ids pass too. The literal "Drive" is the only shorter
        // value accepted.
        return id != null &&
            id.length() > 0 && 
            ((ID_PATTERN.matcher( id ).matches() && id.length() >= ID_LENGTH ) ||
             "Drive".equals( id ) );
    }

    /**
     * Create the ID of a root mount entry. This is the ID used if no mount origin id is used.
     *
     * @param mountdescriptionID id of mount description
     * @return the root id to the mount
     */
    @Nonnull
    public static String getMountRootID( @Nonnull GUID mountdescriptionID )
    {
        return ROOT_ID_PREFIX + mountdescriptionID;
    }

    /**
     * Create the ID of a root mount entry. This is used if an mount origin id is used.
     *
     * @param mountdescriptionID id of mount description
     * @param originID id of entry
     * @return the root id to the mount
     */
    @Nonnull
    public static String getMountRootID( @Nonnull GUID mountdescriptionID, @Nonnull String originID )
    {
        return ROOT_ID_PREFIX + mountdescriptionID + ID_SEPARATOR_STRING + originID;
    }

    /**
     * Get the MountRootID if it is a part of the given onject id.
     *
     * @param id to parse for a mount rootID
     * @return only the mount root id, or null if no mount root id is part of id.
     */
    @Nullable
    public static String getMountRootID( @Nonnull String id )
    {
        if( id.startsWith( ROOT_ID_PREFIX ) )
        {
            id = id.substring( ROOT_ID_PREFIX.length() );
            if( id.contains( ID_SEPARATOR_STRING ) )
            {
                // Returns the text between the "m_" prefix and the next separator, without the
                // prefix: "m_G_X" gives "G".
                return id.split( ID_SEPARATOR_STRING )[0];
            }
            else
            {
                return id;
            }
        }
        return null;
    }
    /**
     * Get the ProviderID of this drive entry.
     *
     * @param fullID - the full drive entrys id.
     * @return the ProviderID or null, if no mount rootID or shared rootID could be found.
     */
    @Nullable
    public static String getProviderID( @Nonnull String fullID )
    {
        // The root id comes back without its prefix. It is used below to split the full id.
        String mountID = DriveIDUtils.getMountRootID( fullID );
        if( mountID == null )
        {
            mountID = DriveIDUtils.getSharedRootID( fullID );
        }
        if( mountID != null )
        {
            // The root id is used as the split expression. For "m_G_X", the split gives ["m_",
            // "_X"], and the leading separator is stripped below, which leaves "X". With nothing
            // after the root id, the split has one element and the method returns null.
            String result = fullID.split( mountID ).length <= 1 ? "" : fullID.split( mountID )[1];
            if( result.startsWith( ID_SEPARATOR_STRING ) )
            {
                result = result.substring( 1 );
            }
            // A root id with nothing but blanks after it has no provider part.
            if( result.isBlank() )
            {
                return null;
            }
            else
            {
                return result;
            }
        }
        return null;
    }
    /**
     * Get the share rootID for a drive entry ID.
     *
     * @param id drive entry id
     * @return The share root id or null.
     */
    @Nullable
    public static String getSharedRootID( @Nonnull String id )
    {
        if( id.startsWith( SHAREROOT_ID_PREFIX ) )
        {
            id = id.substring( SHAREROOT_ID_PREFIX.length() );
            if( id.contains( ID_SEPARATOR_STRING ) )
            {
                // Same parsing as getMountRootID, for the "s_" prefix: "s_G_X" gives "G".
                return id.split( ID_SEPARATOR_STRING )[0];
            }
            else
            {
                return id;
            }
        }
        return null;
    }

    /**
     * Check if the given string could be a path including an ID.
     *
     * @param idWithPath String which should be checked
     * @return true if the string contains an ID
     */
    public static boolean isIDWithPath(@Nonnull String idWithPath){
        // Strings without a slash are never treated as id-with-path, even if they are valid ids.
        if(idWithPath.contains( "/" )){
            return DriveIDUtils.isID(extractID(idWithPath));
        }
        return false;
    }

    /**
     * Extracts the drive id of an id which could contain a path.
     *
     * @param idWithPath String which contains the id
     * @return id of the string
     */
    public static String extractID(@Nonnull String idWithPath){
        if(idWithPath.contains( "/" )){
            // The id is everything before the first slash: "ID/a/b" gives "ID".
            String[] parts = idWithPath.split( "/" );
            return parts.length > 0 ? parts[0] : "";
        }
        return idWithPath;
    }

    /**
     * Extracts the drive path of an id which could contain a path.
     *
     * @param idWithPath String which contains the id
     * @return path of the string
     */
    public static String extractPath(@Nonnull String idWithPath){
        if(idWithPath.contains( "/" )){
            // The path keeps its leading slash: "ID/a/b" gives "/a/b". It is empty when there is
            // no slash.
            return idWithPath.substring( idWithPath.indexOf( "/" ) );
        }
        return "";
    }

    /**
     * Generate unique id based on uuid with capitalized letters
     *
     * @return a technical ID
     * @see #generateID()
     */
    @Nonnull
    public static String generateMountID()
    {
        // Upper case matters here. isLink and isIDinLink accept only digits and capital letters in
        // the leading ID_LENGTH characters.
        return GUID.generateNew().toString().toUpperCase();
    }

    /**
     * Create an id for an mountpoint to a share.
     *
     * @return a sharepoint id
     */
    @Nonnull
    public static String generateShareID()
    {
        return DriveIDUtils.SHAREROOT_ID_PREFIX + GUID.generateNew();
    }

    /**
     * Get the unique ID which is used for mount comparison.
     *
     * @param mountID the given id
     * @return the resulting mount id
     */
    @Nullable
    public static String getMountBaseID( @Nonnull String mountID )
    {
        String baseID;
        // Ids longer than ID_LENGTH are cut to their first ID_LENGTH characters. Shorter ids are
        // kept whole, but isID then rejects them unless they are "Drive", so the result is null.
        if( mountID.length() <= ID_LENGTH )
        {
            baseID = mountID;
        }
        else
        {
            baseID = mountID.substring( 0, ID_LENGTH );
        }
        return isID( baseID ) ? baseID : null;
    }

    /**
     * Get the first element of a link.
     *
     * @param id which is part of a link
     * @return the part of an id without the (long) id of the linked element
     */
    @Nonnull
    public static String getLinkBaseID( @Nonnull String id )
    {
        if( !isIDinLink( id ) )
        {
            return id;
        }
        String[] linked = splittID( id );
        if( linked.length < 2 )
        {
            return id;
        }
        // Adds up the leading parts that are links, plus one for each separator between them. With
        // ID_LENGTH L, "A_B_x" (A and B links) gives endIndex L + 1 + L, so the result is "A_B".
        // Counting stops at the first part that is not a link.
        int endIndex = 0;
        for( int i = 0; i < linked.length; i++ )
        {
            if( isLink( linked[i] ) )
            {
                endIndex += linked[i].length();
                if( i > 0 )
                {
                    endIndex++;
                }
            }
            else
            {
                break;
            }
        }
        if( endIndex > 0 )
        {
            return id.substring( 0, endIndex );
        }
        return id;
    }

    /**
     * Get the first element of a share id.
     *
     * @param id which is part of a link
     * @return the part of an id without the (long) id of the linked element
     */
    @Nonnull
    public static String getShareBaseID( @Nonnull String id )
    {
        if( !isIDinShare( id ) )
        {
            return id;
        }
        String[] linked = splittID( id );
        if( linked.length < 2 )
        {
            return id;
        }
        //main id contains always the shareroot at the beginning
        return linked[0];
    }

    /**
     * Check if the id is a valid mount root id.
     *
     * @param id to check
     * @return true for valid mount root ids ( only the ROOT_ID_PREFIX and one ID )
     */
    public static boolean isMountID( @Nonnull String id )
    {
        return id.startsWith( ROOT_ID_PREFIX ) && !hasMoreIDs( id );
    }

    /**
     * Check, if an id starts with the share rootID.
     *
     * @param id to check
     * @return true, if the id is of type shared root.
     */
    public static boolean isShareID( @Nonnull String id )
    {
        return id.startsWith( SHAREROOT_ID_PREFIX ) && !hasMoreIDs( id );
    }

    /**
     * Check if id has more then one id definition.
     *
     * @param id to check
     * @return false, if only one id is part of this
     */
    public static boolean hasMoreIDs( @Nonnull String id )
    {
        // Both prefixes are stripped in this order, so "m_s_X" also counts as a single id.
        if( id.startsWith( ROOT_ID_PREFIX ) )
        {
            id = id.substring( ROOT_ID_PREFIX.length() );
        }
        if( id.startsWith( SHAREROOT_ID_PREFIX ) )
        {
            id = id.substring( SHAREROOT_ID_PREFIX.length() );
        }
        return id.contains( ID_SEPARATOR_STRING );
    }

    /**
     * Splitt an id string into at least one or multiple part parts
     *
     * @param id to split
     * @return array of mount IDs. Each element contains a valid mount topID
     */
    @Nonnull
    public static String[] splittID( @Nonnull String id )
    {
        // Leading prefixes stay attached, and trailing empty parts are dropped. "m_A_B_" gives
        // ["m_A", "B"].
        return ID_SPLIT_PATTERN.split( id );
    }

    /**
     * Check if the given id is of spezial for. If a entry is bound by a link (rootID is a normal id
     * instead of a MOUNT_ID or PROVIDER_ID.)
     *
     * @param id to check
     * @return true, if this id is of type link
     */
    public static boolean isIDinLink( @Nonnull String id )
    {
        // Needs at least ID_LENGTH characters, the separator, and one more character.
        if( id.length() < ID_LENGTH + 2 )
        {
            return false;
        }

        // the leading guid must be followed by the separator
        char c = id.charAt( ID_LENGTH );
        if( c != ID_SEPARATOR )
        {
            return false;
        }

        // check for a generated guid
        for( int i = 0; i < ID_LENGTH; i++ )
        {
            c = id.charAt( i );
            // && binds tighter than ||, so this rejects everything except '0'-'9' and 'A'-'Z'.
            // Lower case letters, "m_" and "s_" ids never count as links.
            if( c < '0' || c > '9' && c < 'A' || c > 'Z' )
            {
                return false;
            }
        }

        return true;
    }

    /**
     * Test if the id is the main part of a link (without nested ids).
     *
     * @param id to test
     * @return true if the id has the length of a drive link but nothing more
     */
    public static boolean isLink( @Nonnull String id )
    {
        // Exactly ID_LENGTH characters with nothing appended. Combined ids are handled by
        // isIDinLink.
        if( id.length() != ID_LENGTH )
        {
            return false;
        }

        // check for a generated guid
        for( int i = 0; i < ID_LENGTH; i++ )
        {
            char c = id.charAt( i );
            if( c < '0' || c > '9' && c < 'A' || c > 'Z' )
            {
                return false;
            }
        }

        return true;
    }

    /**
     * Check, if an id is a mount id with nested ids,
     *
     * @param id to check
     * @return true, if this entry user links in his mounting
     */
    public static boolean isIDinMount( @Nonnull String id )
    {
        if( !id.startsWith( ROOT_ID_PREFIX ) )
        {
            return false;
        }
        return hasMoreIDs( id );
    }

    /**
     * Check, if an id is a share id with nested ids,
     *
     * @param id to check
     * @return true, if this entry user links in his sharing
     */
    public static boolean isIDinShare( @Nonnull String id )
    {
        if( !id.startsWith( SHAREROOT_ID_PREFIX ) )
        {
            return false;
        }
        return hasMoreIDs( id );
    }

    /**
     * Get the in mount id from a combined entry id. This function has no effects, if a simple id is
     * set ( or a root mount id begins with ROOT_ID_PREFIX).
     *
     * @param id of drive entry
     * @return the part of a mount id which is inside a mount (without normal mountpoint ID)
     */
    @Nonnull
    public static String getInMountID( @Nonnull String id )
    {
        if( isIDinMount( id ) )
        {
            // The first separator after "m_" ends the mount part. Everything after it is returned:
            // "m_G_X_Y" gives "X_Y".
            int index = id.indexOf( ID_SEPARATOR, ROOT_ID_PREFIX.length() );
            return index >= 0 ? id.substring( index + 1 ) : id;
        }
        return id;
    }

    /**
     * Get the ID of the direct parent mount entry (no internal (share) link parent pointer.
     *
     * @param drivePathID the full drivePathID.
     * @return The ID of the direct parent mount entry or null if this id has no parent mount entry.
     */
    @Nullable
    public static String getParentMountID( @Nonnull String drivePathID )
    {
        int index = drivePathID.lastIndexOf( ID_SEPARATOR );
        if( index < 0 || isMountID( drivePathID ) )
        {
            return DriveIDUtils.isMountID( drivePathID ) ? drivePathID : null;
        }
        // Cuts at the last separator: "A_B_C" gives "A_B".
        String shorterID = drivePathID.substring( 0, index );
        if( isMountID( drivePathID.substring( index + 1 ) ) )
        {
            return drivePathID;
        }
        else
        {
            return shorterID;
        }
    }

    /**
     * Merge serval drive ids.
     *
     * @param id first part of id
     * @param nextIDs to merge
     * @return the joined id
     */
    @Nonnull
    public static String mergeID( @Nonnull String id, @Nonnull String... nextIDs )
    {
        for( String next : nextIDs )
        {
            // Uses the same character as ID_SEPARATOR: mergeID("A", "B", "C") gives "A_B_C". With
            // no nextIDs, id is returned unchanged.
            id += '_' + next;
        }
        return id;
    }

    /**
     * Get the id the mount root is pointing to.
     *
     * @param entry drive entry
     * @return the origin id, or the entry id if entry is not a mount point
     */
    @Nonnull
    public static String getOriginID( @Nonnull DriveEntry entry )
    {
        Mount mount = entry.getFeature( Mount.class );
        // Follows nested mounts down to the innermost one, whose origin is returned.
        while( mount != null && mount.getChild() != null )
        {
            mount = mount.getChild();
        }
        if( mount == null )
        {
            return entry.getID();
        }
        return mount.getOriginID();
    }

    /**
     * Get the ID to reference to an drive entries source file. This is the target for persistence and
     * sharing mp, for mounts this is the target at the mount in the id merged with the mountID (local
     * mp). If no mount is involved, the entry id is returned.
     *
     * @param e drive entry
     * @return id of file source
     */
    @Nonnull
    public static String getSourceID( @Nonnull DriveEntry e )
    {
        return e.executeFeatureNN( Mount.class, mount -> {
            // The origin, the provider key and any link resolution are read under a privileged
            // scope that is closed when this lambda returns.
            try(UserAccountScope scope = UserAccountScope.createPrivileged()){
                String originID = mount.getOriginID();
                String providerKey = mount.getProviderKey();

                // Other providers are addressed through their mount: the result is "m_<description
                // GUID>_<originID>".
                if( !"PERSISTENCE_PROVIDER".equals( providerKey )&& !"sharing".equals( providerKey ))
                {
                    return DriveIDUtils.getMountRootID( mount.getDescription().getID(), originID );
                }

                // A link origin is resolved recursively to the linked entry's source. If it cannot
                // be resolved, the raw origin id is returned.
                if( isLink( originID ) )
                {
                    // a link origin is resolved to the source of the linked entry
                    DriveEntry origin = DriveHolder.getDrive().resolve( originID );
                    if( origin != null )
                    {
                        return getSourceID( origin );
                    }
                }
                return originID;
            }
        }, () -> {
            // Entries without a Mount feature are their own source.
            return e.getID();
        } );
    }
}
