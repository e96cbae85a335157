package com.inet.drive.server.persistence;

import com.inet.drive.DrivePlugin;
import com.inet.drive.api.DriveEntry;
import com.inet.drive.api.DriveIDUtils;
import com.inet.drive.api.DriveOperationConflictException;
import com.inet.drive.api.feature.Folder;
import com.inet.drive.api.feature.MetaData;
import com.inet.id.GUID;
import com.inet.lib.json.Bon;
import com.inet.persistence.PersistenceEntry;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserAccountScope;
import com.inet.usersandgroups.api.user.UserManager;

import java.io.ByteArrayInputStream;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nullable;

/**
 * Drive utilities for the persistence
 *
 */
public class PersistenceUtils
{

  /**
   * Moves the original entry from the source to the target parent by adding it to the target parent's translation table
   * 
   * The entry is removed from the translation table of the original parent.
   * 
   * @param original entry to move
   * @param newparentEntry new parent entry
   * @throws DriveOperationConflictException if an entry with the same name already exists in target folder
   */
  public static void moveEntry( DriveEntry original, PersistentDriveEntry newparentEntry )
    throws DriveOperationConflictException
  {

    PersistentFolder oldFolder =
      (PersistentFolder)( (PersistentDriveEntry)original.getParent() ).getFeature( DriveEntry.FOLDER );
    oldFolder.removeChild( original.getID() );
    try
    {
      ( (PersistentFolder)newparentEntry.getFeature( DriveEntry.FOLDER ) ).addChild( original.getID(),
                                                                                     original.getName() );
    }
    catch( DriveOperationConflictException ex )
    {
      oldFolder.addChild( original.getID(), original.getName() );
      throw ex;
    }

    // The target's home folder decides whether moved entries get a new creator and lose their
    // permissions.
    GUID newHomeFolder = newparentEntry.getFeature( DriveEntry.META_DATA ).getMetaData( MetaData.HOMEFOLDER );
    // The acting user is read before the privileged scope is opened. Without a user, the creator
    // fields of moved entries stay unchanged.
    UserAccount user = UserManager.getInstance().getCurrentUserAccount();
    GUID userid = null;
    String userName = null;
    if (user != null)
    {
      userid = user.getID();
      userName = user.getDisplayName();
    }
    try (UserAccountScope us = UserAccountScope.createPrivileged())
    {

      updateHomeFolder( original, newHomeFolder, userid, userName );

      original.getFeature( DriveEntry.META_DATA ).setMetaData( MetaData.PARENT_ID, newparentEntry.getID() );
      String newPath = newparentEntry.getPath();
      // The path is the parent path plus the name, e.g. "docs/" and "a.txt" give "docs/a.txt". A
      // parent with an empty path yields just the name, and folders get a trailing '/'.
      newPath = newPath.isEmpty() ? original.getName() : newPath + original.getName();
      if( original.hasFeature( Folder.class ) )
      {
        newPath += '/';
      }
      original.getFeature( DriveEntry.META_DATA ).setMetaData( MetaData.PATH, newPath );
      updateChildPaths( original, newPath, newHomeFolder, userid, userName );
    }
  }

  /**
   * Update all child paths from the entry of the last directory path
   *
   * @param entry which childs must update
   * @param lastDirectory which parent directory
   * @param newHomeFolder to set if changed
   * @param userID to set if homefolder changes
   * @param userName to set if homefolder changes
   */
  public static void updateChildPaths( DriveEntry entry, String lastDirectory, @Nullable GUID newHomeFolder,
                                       @Nullable GUID userID, @Nullable String userName )
  {
    // Links are not descended, so paths below a linked target are left as they are.
    if( DriveIDUtils.isLink( entry.getID() ) )
    {
      return;
    }
    Folder folder = entry.getFeature( DriveEntry.FOLDER );
    if( folder != null )
    {
      var children = folder.getChildren();
      for( DriveEntry child : children )
      {
        String chpath = lastDirectory + child.getName();
        if( child.hasFeature( Folder.class ) )
        {
          chpath += '/';
        }
        // A failed write for one child is logged and the walk still continues into its subtree.
        // The move itself is not aborted.
        try
        {
          updateHomeFolder( child, newHomeFolder, userID, userName );
          child.getFeature( DriveEntry.META_DATA ).setMetaData( MetaData.PATH, chpath );
        }
        catch( DriveOperationConflictException ex )
        {
          DrivePlugin.LOGGER.warn( "It was not possible to update the metadata for " + child.getID()
            + " during the move operation!" );
        }
        updateChildPaths( child, chpath, newHomeFolder, userID, userName );
      }
    }
  }

  /**
   * Update home folder if changed for this entry
   *
   * @param current entry which must update
   * @param newHomeFolder to set if changed
   * @param userID to set if homefolder changes
   * @param userName to set if homefolder changes
   */
  public static void updateHomeFolder( DriveEntry current, @Nullable GUID newHomeFolder, GUID userID, String userName )
  {
    try
    {
      // This runs only when a home folder is given and differs from the current one. The creator
      // is then reset to the given user and all permissions are cleared. Null user values keep the
      // old creator fields.
      if( newHomeFolder != null
        && !newHomeFolder.equals( current.getFeature( DriveEntry.META_DATA ).getMetaData( MetaData.HOMEFOLDER ) ) )
      {
        current.getFeature( DriveEntry.META_DATA ).setMetaData( MetaData.HOMEFOLDER, newHomeFolder );
        if( userID != null )
        {
          current.getFeature( DriveEntry.META_DATA ).setMetaData( MetaData.CREATOR_ID, userID );
        }
        if( userName != null )
        {
          current.getFeature( DriveEntry.META_DATA ).setMetaData( MetaData.CREATOR, userName );
        }
        current.getFeature( DriveEntry.PERMISSIONS ).clearPermission();
      }
    }
    catch( DriveOperationConflictException ex )
    {
      DrivePlugin.LOGGER.warn( "It was not possible to update the metadata for " + current.getID()
        + " during the move operation!" );
    }
  }

  /**
   * Read a meta map from the persistence
   *
   * @param entry with meta data
   * @return meta data map from bytes of the entry
   */
  public static ConcurrentHashMap<String, Object> readMetaMap( PersistenceEntry entry )
  {
    // The map is copied into a ConcurrentHashMap so the result is mutable and can be shared
    // between threads.
    return new ConcurrentHashMap<>(
                                    new Bon().fromBinary( entry.getBytes(),
                                                          Map.class ) );
  }

  /**
   * Write the metadata as binary to the persistence.
   *
   * @param entry where bytes were written
   * @param metamap to convert to bytes
   */
  public static void writeMetaMap( PersistenceEntry entry, Map<String, Object> metamap )
  {
    entry.setInputStream( new ByteArrayInputStream( new Bon().toBinary( metamap ) ) );
  }

  /**
   * Read a set of IDs from the persistence
   *
   * @param entry with bytes
   * @return set of IDs from bytes of the entry
   */
  public static Set<String> readIdSet( PersistenceEntry entry )
  {
    return new Bon().fromBinary( entry.getBytes(), Set.class );
  }

  /**
   * Write a set of IDs as byte array to the persistence
   *
   * @param entry where bytes were written
   * @param idset to convert to bytes
   */
  public static void writeIdSet( PersistenceEntry entry, Set<String> idset )
  {
    entry.setInputStream( new ByteArrayInputStream( new Bon().toBinary( idset ) ) );
  }

  /**
   * Convert an ID to a storage path
   *
   * @param id to convert into a storage path
   * @return storage path from id
   */
  public static String toStoragePath( String id )
  {
    if( id == null )
    {
      throw new IllegalArgumentException( "ID can not be null" );
    }

    // The first two characters become a subdirectory, e.g. "abcdef" becomes "ab/cdef". IDs shorter
    // than two characters throw StringIndexOutOfBoundsException.
    return id.substring( 0, 2 ) + "/" + id.substring( 2, id.length() );
  }
}
