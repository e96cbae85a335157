package com.inet.drive.api;

import com.inet.annotations.InternalApi;
import com.inet.drive.api.feature.Mount;
import com.inet.drive.server.persistence.PersistenceStore;
import com.inet.drive.webgui.server.DriveProvider;
import com.inet.id.GUID;
import com.inet.usersandgroups.api.user.UserAccountScope;

import java.util.regex.Pattern;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Helper methods for IDs inside drive.
 *
 */
@InternalApi
public class DriveIDUtils
{

  /**
   * Splitter for IDs. Splits at every '_' that does not directly follow a leading 'm' or 's'
   */
  @Nonnull
  private static final Pattern               splitPattern    = Pattern.compile( "(?<!^[ms])_" );

  /**
   * A regex pattern for any string that can contain only valid id characters, but do not have to contain one.
   */
  @Nonnull
  private static final Pattern               idCharsPattern  = Pattern.compile( "[0-9a-zA-Z_]*" );

  /**
   * String representation of ID separator
   */
  @Nonnull
  private static final String                underscoreString = String.valueOf( DriveIDUtils.ID_SEPARATOR );

  /**
   * Character that separates the parts of an ID
   */
  public static final char                   ID_SEPARATOR = '_';

  /**
   * Prefix of the root {@link DriveEntry} of a mount.
   */
  public static final String                 ROOT_ID_PREFIX   = "m_";

  /**
   * Prefix of the share root {@link DriveEntry}.
   */
  public static final String                 SHAREROOT_ID_PREFIX = "s_";

  /**
   * A value for the minimal expected length of a id.
   */
  public static final int                    ID_LENGTH        = GUID.generateNew().toString().length();

  /**
   * Generates a new unique {@link DriveEntry} id for the default persistence driver.
   * 
   * @return the new generated ID
   */
  @Nonnull
  public static String generateID()
  {
    String id = GUID.generateNew().toString();
    // Draws new GUIDs until none has an entry file in the persistence store, so a new id never
    // matches an existing stored entry.
    while( PersistenceStore.getEntryFile( id ).exists() )
    {
      id = GUID.generateNew().toString();
    }
    return id;
  }

  /**
   * Checks if the given string looks like an id.
   * 
   * @param id the string to check
   * @return true if it contains only id characters and has at least the id length, or is "Drive"
   */
  public static boolean isID( @Nullable String id )
  {
    // "Drive" is accepted even though it is shorter than ID_LENGTH. The empty string is always
    // rejected. Underscores are allowed, so a chain of ids also passes.
    return id != null && id.length() > 0
           && (idCharsPattern.matcher( id ).matches() && id.length() >= ID_LENGTH || "Drive".equals( id ));
  }

  /**
   * Creates the mount root id of a {@link MountDescription}
   * 
   * @param mountdescriptionID the {@link MountDescription#getID()} this id belongs to
   * @return the {@link MountDescription} root id
   */
  @Nonnull
  public static String getMountRootID( @Nonnull GUID mountdescriptionID )
  {
    return ROOT_ID_PREFIX + mountdescriptionID;
  }

  /**
   * Creates the mount root id of a {@link MountDescription}
   * 
   * @param mountdescriptionID the {@link MountDescription#getID()} this id belongs to
   * @param originID the id object
   * @return the last {@link DriveEntry} in a mount with the given origin id
   */
  @Nonnull
  public static String getMountRootID( @Nonnull GUID mountdescriptionID, @Nonnull String originID )
  {
    // Gives "m_" + GUID + "_" + originID, which getMountRootID(String) and getProviderID split
    // apart again.
    return ROOT_ID_PREFIX + mountdescriptionID + ID_SEPARATOR + originID;
  }

  /**
   * Get the {@link MountDescription} id from a root id.
   * 
   * @param id the full id
   * @return the {@link MountDescription} part. The id of the root or null if not a root.
   */
  @Nullable
  public static String getMountRootID( @Nonnull String id )
  {
    if( id.startsWith( ROOT_ID_PREFIX ) )
    {
      // Returns the part between "m_" and the next separator: both "m_ABC_x" and "m_ABC" give
      // "ABC".
      String endpart = id.substring( ROOT_ID_PREFIX.length() );
      if( endpart.contains( underscoreString ) )
      {
        String[] parts = endpart.split( underscoreString );
        return parts[0];
      }
      return endpart;
    }
    return null;
  }

  /**
   * Get the provider id from a root id.
   *
   * @param fullID the full id
   * @return the {@link DriveEntry#getID()} part stored inside the provider. {@code null} if not a root.
   */
  @Nullable
  public static String getProviderID( @Nonnull String fullID )
  {
    // The mount root prefix is checked first; only ids without it are tried as a share root.
    String rootID = getMountRootID( fullID );
    if( rootID == null )
    {
      rootID = getSharedRootID( fullID );
    }

    if( rootID != null )
    {
      // The root id is used as a regular expression here. The provider id is the text after its
      // first occurrence, up to any later occurrence. For "m_ABC_x1" with root "ABC", the split
      // gives "m_" and "_x1", and the separator is stripped below to leave "x1".
      String[] split = fullID.split( rootID );
      // String.split drops trailing empty strings, so an id that ends with the root id yields one
      // element and an empty result.
      String res = split.length <= 1 ? "" : split[1];
      if( res.startsWith( underscoreString ) )
      {
        res = res.substring( 1 );
      }

      // A root with nothing after it has no provider id and gives null.
      return res.isBlank() ? null : res;
    }

    return null;
  }

  /**
   * Get the share root id from a full id.
   *
   * @param id the full id
   * @return the id of the share belonging to the share point. The id of the current folder or null if not a share point.
   */
  @Nullable
  public static String getSharedRootID( @Nonnull String id )
  {
    if( id.startsWith( SHAREROOT_ID_PREFIX ) )
    {
      // Same rule for the "s_" prefix: "s_XYZ_a" gives "XYZ".
      String endpart = id.substring( SHAREROOT_ID_PREFIX.length() );
      if( endpart.contains( underscoreString ) )
      {
        String[] parts = endpart.split( underscoreString );
        return parts[0];
      }
      return endpart;
    }
    return null;
  }

  /**
   * Checks if the given id has a path as suffix
   * 
   * @param idWithPath the full id
   * @return true if contains an id with path
   */
  public static boolean isIDWithPath( @Nonnull String idWithPath )
  {
    if( idWithPath.contains( "/" ) )
    {
      // Only the text before the first "/" must be an id. "/abc" gives an empty id and is
      // rejected.
      String id = extractID( idWithPath );
      return isID( id );
    }
    return false;
  }

  /**
   * Extracts the leading id from a id with path
   * 
   * @param idWithPath the full id
   * @return the id part or if not a {@link #isIDWithPath(String)} the provided idWithPath
   */
  public static String extractID( @Nonnull String idWithPath )
  {
    if( idWithPath.contains( "/" ) )
    {
      String[] parts = idWithPath.split( "/" );
      return parts.length > 0 ? parts[0] : "";
    }
    return idWithPath;
  }

  /**
   * Extracts the path part from a {@link #isIDWithPath(String) id with path}
   * 
   * @param idWithPath the full id
   * @return the path part or the empty string if not a {@link #isIDWithPath(String)}
   */
  public static String extractPath( @Nonnull String idWithPath )
  {
    if( idWithPath.contains( "/" ) )
    {
      // The result keeps the leading slash: "ID/a/b" gives "/a/b".
      return idWithPath.substring( idWithPath.indexOf( "/" ) );
    }
    return "";
  }

  /**
   * Generates a new unique id for a {@link MountDescription}
   * 
   * @return the new generated ID
   */
  @Nonnull
  public static String generateMountID()
  {
    return GUID.generateNew().toString().toUpperCase();
  }

  /**
   * Generates a new unique id for the share root {@link DriveEntry}.
   * 
   * @return the new generated ID
   */
  @Nonnull
  public static String generateShareID()
  {
    return SHAREROOT_ID_PREFIX + GUID.generateNew();
  }

  /**
   * Convert the Mount entry ID to a ID that can be used to search the Root entry ID in a tree
   * 
   * @param mountID mount id
   * @return Base id to search
   */
  @Nullable
  public static String getMountBaseID( @Nonnull String mountID )
  {
    // Only the first ID_LENGTH characters are tested, so a chained id yields its leading id.
    // Shorter ids return null unless they equal "Drive".
    String id = mountID.length() <= ID_LENGTH ? mountID : mountID.substring( 0, ID_LENGTH );
    if( DriveIDUtils.isID( id ) )
    {
      return id;
    }
    return null;
  }

  /**
   * Get the first ID from a chain of IDs that split with {@link DriveIDUtils#ID_SEPARATOR} and are links. Return the full
   * string if not a ID chain.
   * 
   * @param id the id that my be a chain of links
   * @return first ID of the chain or the full ID
   */
  @Nonnull
  public static String getLinkBaseID( @Nonnull String id )
  {
    if( !isIDinLink( id ) )
    {
      return id;
    }
    String[] parts = splittID( id );
    // A single part has nothing to cut, so the id is returned whole.
    if( parts.length < 2 )
    {
      return id;
    }
    int count = 0;
    int posLastLink = 0;
    for( int i = 0; i < parts.length; i++ )
    {
      // Stops at the first part that is not a link; links after it are not counted.
      if( !isLink( parts[i] ) )
      {
        break;
      }
      count++;
      // Sums the lengths of the leading link parts plus one separator between each. Two links of
      // length L give 2L + 1, so "A_B_c" is cut to "A_B".
      posLastLink += parts[i].length();
      if( count > 1 )
      {
        posLastLink++; // for underscore
      }
    }
    if( posLastLink > 0 )
    {
      return id.substring( 0, posLastLink );
    }
    return id;
  }

  /**
   * Get the fist ID from ID chain inside a share that split with {@link DriveIDUtils#ID_SEPARATOR}. Return the full
   * string if not a ID chain.
   * 
   * @param id the id that my be a chain of IDs starting with a share id
   * @return first ID of the chain or the full ID
   */
  @Nonnull
  public static String getShareBaseID( @Nonnull String id )
  {
    if( !isIDinShare( id ) )
    {
      return id;
    }
    String[] parts = splittID( id );
    if( parts.length < 2 )
    {
      return id;
    }
    // The first part still carries its prefix: "s_X_Y" gives "s_X".
    return parts[0];
  }

  /**
   * Test if the provided id is a id of a {@link MountDescription}
   * 
   * @param id the full id
   * @return true if the id is a mount id
   */
  public static boolean isMountID( @Nonnull String id )
  {
    return id.startsWith( ROOT_ID_PREFIX ) && !hasMoreIDs( id );
  }

  /**
   * Test if the provided id is a id of a share point
   * 
   * @param id the full id
   * @return true if the id is a share id
   */
  public static boolean isShareID( @Nonnull String id )
  {
    return id.startsWith( SHAREROOT_ID_PREFIX ) && !hasMoreIDs( id );
  }

  /**
   * Test if the id contains more then one ID.
   * 
   * @param id the full id
   * @return true if the id is a chain fo IDs
   */
  public static boolean hasMoreIDs( @Nonnull String id )
  {
    // Both prefixes are stripped before looking for a separator, and any underscore left counts as
    // one.
    if( id.startsWith( ROOT_ID_PREFIX ) )
    {
      id = id.substring( ROOT_ID_PREFIX.length() );
    }
    if( id.startsWith( SHAREROOT_ID_PREFIX ) )
    {
      id = id.substring( SHAREROOT_ID_PREFIX.length() );
    }
    return id.contains( underscoreString );
  }

  /**
   * Split a ID to a String array
   * 
   * @param id Id to split
   * @return Array of single IDs
   */
  @Nonnull
  public static String @Nonnull [] splittID( @Nonnull String id )
  {
    // The look-behind keeps the leading "m_" or "s_" attached to the first part: "m_A_B" splits
    // into "m_A" and "B".
    return splitPattern.split( id );
  }

  /**
   * Checks if a full entry ID starts with a link ID
   * 
   * @param id full entry ID
   * @return true if the id starts with a link id followed by a separator
   */
  public static boolean isIDinLink( @Nonnull String id )
  {
    // Needs a full link id, the separator at index ID_LENGTH, and at least one more character.
    if( id.length() < ID_LENGTH + 2 )
    {
      return false;
    }
    if( id.charAt( ID_LENGTH ) != ID_SEPARATOR )
    {
      return false;
    }
    for( int i = 0; i < ID_LENGTH; i++ )
    {
      char c = id.charAt( i );
      // Only ASCII digits 0x30-0x39 and upper case letters 0x41-0x5A pass; lower case letters
      // fail.
      if( c < 0x30 || c > 0x39 && c < 0x41 || c > 0x5a )
      {
        return false;
      }
    }
    return true;
  }

  /**
   * Checks if the ID is a link ID
   * 
   * @param id of entry
   * @return true if the id has the id length and contains only digits and upper case letters
   */
  public static boolean isLink( @Nonnull String id )
  {
    if( id.length() != ID_LENGTH )
    {
      return false;
    }
    for( int i = 0; i < ID_LENGTH; i++ )
    {
      char c = id.charAt( i );
      if( c < 0x30 || c > 0x39 && c < 0x41 || c > 0x5a )
      {
        return false;
      }
    }
    return true;
  }

  /**
   * Checks if the ID is inside a MountEntry
   * 
   * @param id of entry
   * @return true if id starts with the name root id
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
   * Checks if the ID is inside a ShareEntry
   *
   * @param id of entry
   * @return true if id starts with the share id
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
   * Creates id inside a MountEntry. The root id part is dropped
   * 
   * @param id the full entry id
   * @return id inside mount entry
   */
  @Nonnull
  public static String getInMountID( @Nonnull String id )
  {
    if( isIDinMount( id ) )
    {
      // Searches after the prefix, so the underscore of "m_" itself is skipped: "m_ABC_x_y" gives
      // "x_y".
      int pos = id.indexOf( ID_SEPARATOR, ROOT_ID_PREFIX.length() );
      return pos >= 0 ? id.substring( pos + 1 ) : id;
    }
    return id;
  }

  /**
   * @param id an entry id
   * @return the mount id part or null if the id is not inside a mount
   */
  @Nullable
  public static String getParentMountID( @Nonnull String id )
  {
    int pos = id.lastIndexOf( ID_SEPARATOR );
    if( pos < 0 || !isIDinMount( id ) )
    {
      return isMountID( id ) ? id : null;
    }
    String mountID = id.substring( 0, pos );
    // Cuts at the last separator: "m_ABC_x" gives "m_ABC".
    return isMountID( id.substring( pos + 1 ) ) ? id : mountID;
  }

  /**
   * Creates a full id from parts
   * 
   * @param idPart first entry in the ids
   * @param idParts other entries that separated by {@link DriveIDUtils#ID_SEPARATOR} is appended
   * @return the full id
   */
  @Nonnull
  public static String mergeID( @Nonnull String idPart, @Nonnull String... idParts )
  {
    for( String p : idParts )
    {
      // Parts are joined without checks: mergeID("a", "b", "c") gives "a_b_c". With no further
      // parts, idPart is returned unchanged.
      idPart = idPart + ID_SEPARATOR + p;
    }
    return idPart;
  }

  /**
   * @param entry the entry to inspect
   * @return the origin id if between the root mount descriptor and the given entry a mount entry exits. Otherwise the
   *         {@link DriveEntry#getID()} is returned
   */
  @Nonnull
  public static String getOriginID( @Nonnull DriveEntry entry )
  {
    Mount mount = entry.getFeature( Mount.class );
    // Follows getChild to the innermost mount. An entry without a Mount feature returns its own
    // id.
    while( mount != null )
    {
      Mount child = mount.getChild();
      if( child == null )
      {
        break;
      }
      mount = child;
    }
    if( mount == null )
    {
      return entry.getID();
    }
    return mount.getOriginID();
  }

  /**
   * @param entry the entry to inspect
   * @return the DriveId of the source where the entry origins from.
   */
  @Nonnull
  public static String getSourceID( @Nonnull DriveEntry entry )
  {
    return entry.executeFeatureNN( Mount.class, m -> {
      // The privileged scope is closed by try-with-resources on every return path, including the
      // recursive call.
      try (UserAccountScope scope = UserAccountScope.createPrivileged())
      {
        String originID = m.getOriginID();
        String key = m.getProviderKey();
        // Entries from any other provider get a source id built from the mount description id and
        // the origin id.
        if( !"PERSISTENCE_PROVIDER".equals( key ) && !"sharing".equals( key ) )
        {
          return getMountRootID( m.getDescription().getID(), originID );
        }
        // A link origin that resolves is followed recursively to its own source. An unresolved
        // link returns the origin id itself.
        if( DriveIDUtils.isLink( originID ) )
        {
          DriveEntry linkedFile = DriveProvider.getInstance().resolve( originID );
          if( linkedFile != null )
          {
            return getSourceID( linkedFile );
          }
        }
        return originID;
      }
    }, entry::getID );
  }

}
