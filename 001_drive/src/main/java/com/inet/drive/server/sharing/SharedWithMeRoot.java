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

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * The root object for shared sub-folders from other users.
 * Effects:
 * - cant create folders at the root.
 */
public class SharedWithMeRoot implements DriveEntry
{

  /**
   * The instance of {@link SharedWithMeRoot}.
   */
  public static final SharedWithMeRoot INSTANCE = new SharedWithMeRoot();

  /**
   * A single RootMetaData per root; it is an inner class so it can answer NAME, ID and PATH from
   * this root's own getters.
   */
  private MetaData metaData = new RootMetaData();

  private Folder folder = new RootFolder();

  /**
   * {@inheritDoc}
   */
  @Nonnull
  @Override
  public String getExtensionName()
  {
    return "share";
  }

  /**
   * The virtual name for shared element root
   *
   * @return SharedWithMe
   */
  @Nonnull
  @Override
  public String getName()
  {
    return "SharedWithMe";
  }

  /**
   * {@inheritDoc}
   */
  @Nonnull
  @Override
  public String getDislayName()
  {
    return DrivePlugin.MSG_SERVER.getMsg( "drive.sharing.root.name" );
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public @Nonnull String getPath()
  {
    // Wraps the fixed ID in slashes, giving "/SharedWithMe/".
    return "/" + getID() + "/";
  }

  /**
   * {@inheritDoc}
   */
  @Nonnull
  @Override
  public String getID()
  {
    return "SharedWithMe";
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public long getLastModified() throws DriveIOException
  {
    // The virtual root has no modification time, so callers always get 0.
    return 0; // root has no time
  }

  /**
   * The virtual root folder exists always.
   *
   * @return always true
   */
  @Override
  public boolean exists()
  {
    return true; // is virtual always "exists"
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public boolean hasFeature( @Nonnull Class<? extends DriveFeature> type ) throws DriveIOException
  {
    return getFeature( type ) != null;
  }

  /**
   * {@inheritDoc}
   */
  @SuppressWarnings( "unchecked" )
  @Nullable
  @Override
  public <T extends DriveFeature> T getFeature( @Nonnull Class<T> type ) throws DriveIOException
  {
    // Matched by identity against the feature constants. Only metadata and folder are offered, so
    // hasFeature is false for every other type, including content and mount.
    if( type == META_DATA )
    {
      return (T)metaData;
    }
    if( type == FOLDER )
    {
      return (T)folder;
    }
    return null;
  }

  /**
   * {@inheritDoc}
   */
  @Nullable
  @Override
  public DriveEntry getParent()
  {
    return null; // because this is the root folder
  }

  /**
   * Always throws a {@link WriteProtectedException}.
   * 
   * @param progressListener ignored 
   * @throws DriveOperationConflictException always throws a {@link WriteProtectedException}
   */
  @Override
  public void delete( @Nullable OperationProgressListener progressListener ) throws DriveOperationConflictException
  {
    throw new WriteProtectedException();
  }

  /**
   * The root folder contains each path when the current user is involved in the path from shared folder.
   * We have not a file system as we provide only the parent folder, which is a symbolic link to the shared
   * entry.
   */
  private static class RootFolder implements Folder
  {

    /**
     * {@inheritDoc}
     */
    @Nonnull
    @Override
    public List<@Nonnull DriveEntry> getChildren()
    {
      // Built fresh on every call for the current user; with no current user the list is empty.
      List<DriveEntry> list = new ArrayList<>();
      GUID userID = UserManager.getInstance().getCurrentUserAccountID();
      if( userID != null )
      {
        for( String linkId : ShareManager.getInstance().getAccessibleShares( userID ) )
        {
          SharedDriveEntry entry = new SharedDriveEntry( linkId );
          // Shares whose target no longer resolves or exists are left out instead of showing as
          // broken entries.
          if( entry.exists() )
          {
            list.add( entry );
          }
        }
      }
      return list;
    }

    @Override
    public boolean hasChildren()
    {
      // Builds the whole child list, including an exists check per share, just to test for
      // emptiness.
      return !getChildren().isEmpty();
    }

    @Override
    public @Nonnull DriveEntry createChild( @Nonnull String name ) throws DriveOperationConflictException
    {
      // Nothing can be created directly under the root, neither by name nor from data.
      throw new WriteProtectedException();
    }

    @Override
    public @Nonnull DriveEntry createChild( @Nonnull DataEntry dataEntry ) throws DriveOperationConflictException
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

    @Override
    public <T> T getMetaData( @Nonnull MetaKey<@Nonnull T> key )
    {
      // Only these four keys are answered; every other key gets null. The casts are unchecked, so
      // the caller's key type must be String.
      switch( key.getKey() )
      {
        case "NAME":
        {
          return (T)SharedWithMeRoot.this.getName();
        }
        case "ID":
        {
          return (T)SharedWithMeRoot.this.getID();
        }
        case "PATH":
        {
          return (T)SharedWithMeRoot.this.getPath();
        }
        case "CREATOR":
        {
          return (T)"System";
        }
      }
      return null;
    }
  }

  /**
   * Exception that absolutely does not allow access
   */
  public static class WriteProtectedException extends DriveOperationConflictException
  {
    /**
     * Built once when the class loads, so the message text is resolved then and shared by every
     * instance.
     */
    @Nonnull
    private final static List<SingleEntryConflict> conflicts = List.of( new SingleEntryConflict( "SharedWithMe", null,
                                                                                                CONFLICT.writeProtected,
                                                                                                DrivePlugin.MSG_SERVER
                                                                                                    .getMsg( "drive.sharing.root.writeprotected" ) ) );

    public WriteProtectedException()
    {
      super( false, conflicts );
    }
  }
}
