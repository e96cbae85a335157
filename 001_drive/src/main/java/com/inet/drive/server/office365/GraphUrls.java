package com.inet.drive.server.office365;

import com.inet.lib.util.EncodingFunctions;

import java.nio.charset.StandardCharsets;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Shared Microsoft Graph URL helpers.
 */
interface GraphUrls
{
  /**
   * Returns a Graph item URL for a drive path or item id.
   *
   * @param path the drive path or item id
   * @return the Graph URL path
   */
  @Nonnull
  default String getItemUrl( @Nonnull String path )
  {
    // Only "/" maps to the drive root; any other value is sent as an item id, not as a path.
    if( "/".equals( path ) )
    {
      // $select limits the response to the fields that Office365ResourceResponse maps.
      return "/me/drive/root?$select=id,name,size,lastModifiedDateTime,createdDateTime,parentReference,folder,file,root";
    }
    return "/me/drive/items/" + encodeSegment( path )
           + "?$select=id,name,size,lastModifiedDateTime,createdDateTime,parentReference,folder,file,root";
  }

  /**
   * Returns a Graph children URL for an item id.
   *
   * @param id the drive item id
   * @return the Graph URL path
   */
  @Nonnull
  default String getChildrenUrl( @Nonnull String id )
  {
    return "/me/drive/items/" + encodeSegment( id )
           + "/children?$select=id,name,size,lastModifiedDateTime,createdDateTime,parentReference,folder,file,root";
  }

  /**
   * Encodes a path or item id to one URL path segment.
   *
   * @param value the value to encode
   * @return the encoded value
   */
  @Nonnull
  static String encodeSegment( @Nonnull String value )
  {
    return EncodingFunctions.encodeUrlParameter( value );
  }

  /**
   * Converts a Graph item id into a hex-encoded id that is safe to use in drive entry ids.
   *
   * @param path the stable Graph item id
   * @return the hex-encoded id
   */
  @Nonnull
  static String toHexItemId( @Nonnull String path )
  {
    // "/" passes through unchanged, so the root id is "/" in both directions.
    if( "/".equals( path ) )
    {
      return path;
    }
    // The result is "o" plus two lowercase hex digits per UTF-8 byte, e.g. "AB" becomes "o4142".
    // Its length is therefore always odd.
    StringBuilder builder = new StringBuilder( "o" );
    for( byte current : path.getBytes( StandardCharsets.UTF_8 ) )
    {
      // The mask is needed because bytes are signed: byte 0xC3 (-61) >> 4 is -4, and & 0x0F turns
      // that into 12, giving 'c'.
      builder.append( Character.forDigit( (current >> 4) & 0x0F, 16 ) );
      builder.append( Character.forDigit( current & 0x0F, 16 ) );
    }
    return builder.toString();
  }

  /**
   * Converts a hex-encoded drive entry id back to the stable Graph item id.
   *
   * @param id the drive entry id
   * @return the Graph item id
   */
  @Nonnull
  static String fromHexItemId( @Nonnull String id )
  {
    // Only odd-length strings starting with "o" are decoded. Everything else is returned
    // unchanged, including raw Graph ids. A raw id of that exact shape with only hex digits after
    // the "o" would be decoded as well.
    if( "/".equals( id ) || !id.startsWith( "o" ) || id.length() % 2 == 0 )
    {
      return id;
    }
    String hex = id.substring( "o".length() );
    byte[] bs = new byte[hex.length() / 2];
    for( int i = 0; i < bs.length; i++ )
    {
      int first = Character.digit( hex.charAt( i * 2 ), 16 );
      int second = Character.digit( hex.charAt( i * 2 + 1 ), 16 );
      // Any non-hex character stops decoding and returns the input unchanged.
      if( first < 0 || second < 0 )
      {
        return id;
      }
      bs[i] = (byte)((first << 4) + second);
    }
    // Byte sequences that are not valid UTF-8 become replacement characters.
    return new String( bs, StandardCharsets.UTF_8 );
  }

  /**
   * Appends a trailing slash to a path if it does not end with one.
   *
   * @param path the path to normalize
   * @return the normalized path
   */
  @Nonnull
  static String withTrailingSlash( @Nonnull String path )
  {
    return path.endsWith( "/" ) ? path : (path + "/");
  }

  /**
   * Joins a parent path and an item name.
   *
   * @param parent the parent path
   * @param name the item name
   * @param folder true, if the new item is a folder
   * @return the joined path
   */
  @Nonnull
  static String joinPath( @Nonnull String parent, @Nonnull String name, boolean folder )
  {
    String path = withTrailingSlash( parent ) + name;
    // Folders get a trailing slash, e.g. joinPath("/a", "b", true) gives "/a/b/" and
    // joinPath("/a/", "b", false) gives "/a/b".
    return folder ? withTrailingSlash( path ) : path;
  }

  /**
   * Checks whether an item name is missing, blank or contains a path separator.
   *
   * @param name the item name
   * @return true, if the name is invalid
   */
  static boolean isInvalidName( @Nullable Object name )
  {
    // Null, empty and whitespace-only names are invalid, as are names containing either slash.
    return name == null || name.toString().isBlank() || name.toString().contains( "/" ) || name.toString().contains( "\\" );
  }

}
