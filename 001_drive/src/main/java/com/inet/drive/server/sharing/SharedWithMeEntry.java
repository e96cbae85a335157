/*
 * Presents a fixed, read-only virtual root folder that lists the drive entries other users share
 * with the current user. One shared instance offers only two features through getFeature, metadata
 * and folder listing, and each is backed by a nested class. The children are worked out afresh on
 * every call from the current user's accessible share IDs, and only entries that still exist are
 * kept. Every write path (delete, createChild, setMetaData) throws WriteProtectedException, which
 * carries one fixed conflict.
 */
package com.inet.drive.server.sharing;

import com.inet.drive.DrivePlugin;
import com.inet.drive.api.DataEntry;
import com.inet.drive.api.DriveEntry;
import com.inet.drive.api.DriveIOException;
import com.inet.drive.api.DriveOperationConflictException;
import com.inet.drive.api.OperationProgressListener;
import com.inet.drive.api.feature.DriveFeature;
import com.inet.drive.api.feature.Folder;
import com.inet.drive.api.feature.MetaData;
import com.inet.drive.api.feature.MetaKey;
import com.inet.id.GUID;
import com.inet.usersandgroups.api.user.UserManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Represents the root node of all entries that other users share with the current user.
 */
public class SharedWithMeEntry implements DriveEntry
{
  /**
   * The single instance
   */
  public static final SharedWithMeEntry INSTANCE = new SharedWithMeEntry();

  /**
   * Returned by getFeature for META_DATA. It is an inner class so that it can read this entry's
   * name, ID and path.
   */
  private MetaData metaData = new RootMetaData();

  /**
   * Returned by getFeature for FOLDER. It is static because listing needs no state from this
   * entry.
   */
  private Folder folder = new RootFolder();

  @Override
  @Nonnull
  public String getExtensionName()
  {
    return "share";
  }

  @Override
  @Nonnull
  public String getName()
  {
    return "SharedWithMe";
  }

  @Override
  @Nonnull
  public String getDislayName()
  {
    return DrivePlugin.MSG_SERVER.getMsg("drive.sharing.root.name");
  }

  @Override
  @Nonnull
  public String getPath()
  {
    // With the ID "SharedWithMe", this gives "/SharedWithMe/".
    return '/' + this.getID() + '/';
  }

  @Override
  @Nonnull
  public String getID()
  {
    return "SharedWithMe";
  }

  @Override
  public long getLastModified() throws DriveIOException
  {
    // The root has no modification time, so it reports 0.
    return 0;
  }

  @Override
  public boolean exists()
  {
    return true;
  }

  @Override
  public boolean hasFeature( @Nonnull Class<? extends DriveFeature> feature ) throws DriveIOException
  {
    // Follows getFeature, so this is true only for the metadata and folder features.
    return getFeature( feature ) != null;
  }

  @Nullable
  @Override
  public <T extends DriveFeature> T getFeature( @Nonnull Class<T> feature ) throws DriveIOException
  {
    // Features are matched by reference. Any other class falls through to null.
    if( feature == META_DATA )
    {
      return (T)metaData;
    }
    if( feature == FOLDER )
    {
      return (T)folder;
    }
    return null;
  }

  @Override
  @Nullable
  public DriveEntry getParent()
  {
    // This is a top-level node with no parent.
    return null;
  }

  @Override
  public void delete( @Nullable OperationProgressListener onProgress ) throws DriveOperationConflictException
  {
    // The root cannot be removed, so deletion is always rejected.
    throw new WriteProtectedException();
  }

  /**
   * Folder content
   */
  private static class RootFolder implements Folder
  {

    @Nonnull
    @Override
    public List<@Nonnull DriveEntry> getChildren()
    {
      // The list is rebuilt on every call with nothing cached, so it reflects the shares as they
      // are now.
      List<@Nonnull DriveEntry> nodes = new ArrayList<>();
      // With no current user account, the list stays empty.
      GUID userAccount = UserManager.getInstance().getCurrentUserAccountID();
      if( userAccount != null )
      {
        Set<String> sharedEntriesWithMe = ShareManager.getInstance().getAccessibleShares( userAccount );
        for( String nodeId : sharedEntriesWithMe )
        {
          SharedDriveEntry node = new SharedDriveEntry( nodeId );
          // Share IDs whose entry no longer exists are dropped, so the listing skips stale shares.
          if( node.exists() )
          {
            nodes.add( node );
          }
        }
      }
      return nodes;
    }

    @Override
    public boolean hasChildren()
    {
      // This runs the full getChildren, including the share lookup and an exists check for each
      // share.
      return getChildren().isEmpty() == false;
    }

    @Nonnull
    @Override
    public DriveEntry createChild( @Nonnull String name ) throws DriveOperationConflictException
    {
      // The root is read-only, so no child can be created by name or from data.
      throw new WriteProtectedException();
    }

    @Nonnull
    @Override
    public DriveEntry createChild( @Nonnull DataEntry dataEntry ) throws DriveOperationConflictException
    {
      throw new WriteProtectedException();
    }
  }

  private class RootMetaData implements MetaData
  {

    @Override
    public <T> void setMetaData( @Nonnull MetaKey<@Nonnull T> key, @Nullable T value )
        throws UnmodifiableEntryException, DriveOperationConflictException
    {
      throw new WriteProtectedException();
    }

    @Nullable
    @Override
    public <T> T getMetaData( @Nonnull MetaKey<@Nonnull T> key )
    {
      // Keys are matched by their string name. For example, "PATH" yields "/SharedWithMe/",
      // "CREATOR" always yields "System", and unknown keys yield null.
      switch( key.getKey() )
      {
        case "NAME":
          return (T)getName();
        case "ID":
          return (T)getID();
        case "PATH":
          return (T)getPath();
        case "CREATOR":
          return (T)"System";
        default:
          // keys which are not available, return null
          return null;
      }
    }

  }

  /**
   * An exception for write operations on this write protected root folder.
   */
  public static class WriteProtectedException extends DriveOperationConflictException
  {
    /**
     * Built once when the class loads and shared by every instance. The message text is looked up
     * at that time.
     */
    @Nonnull
    private static final List<@Nonnull SingleEntryConflict> conflicts = List.of( new SingleEntryConflict( "SharedWithMe",
                                                                                                         null,
                                                                                                         CONFLICT.writeProtected,
                                                                                                         DrivePlugin.MSG_SERVER.getMsg( "drive.sharing.root.writeprotected" ) ) );

    /**
     * Creates a new exception for a write operations in this root folder entry.
     */
    public WriteProtectedException()
    {
      // Every instance reports the same single write-protected conflict for the "SharedWithMe"
      // entry.
      super( false, conflicts );
    }

  }

}
