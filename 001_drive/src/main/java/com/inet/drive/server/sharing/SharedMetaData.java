package com.inet.drive.server.sharing;

import com.inet.drive.api.DriveEntry;
import com.inet.drive.api.DriveOperationConflictException;
import com.inet.drive.api.feature.MetaData;
import com.inet.drive.api.feature.MetaKey;
import com.inet.drive.api.feature.Mount;
import com.inet.drive.api.feature.ShareAnonymLink;
import com.inet.drive.api.feature.ShareFeature;
import com.inet.drive.server.persistence.PersistencePermissionChecker;
import com.inet.id.GUID;
import com.inet.usersandgroups.api.user.UserAccountScope;
import com.inet.usersandgroups.api.user.UserManager;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * This {@link MetaData} implementation returns the original {@link MetaData} only if the current user
 * has access to the share.
 */
public class SharedMetaData implements MetaData
{

  @Nonnull
  private final String shareId;

  private final MetaData metaData;

  /**
   * The entry of the wrapper (SharedEntry)
   */
  private final DriveEntry entry;

  /**
   * Mount if any. Can be null.
   */
  private final Mount mount;

  /**
   * Creates a new metadata with a shared ID and an original meta data.
   *
   * @param shareId the unique id to identify the original object
   * @param entry the wrapper (SharedEntry)
   * @param metaData the original meta data
   * @param mount the mount or null
   */
  SharedMetaData( @Nonnull String shareId, @Nonnull DriveEntry entry, @Nonnull MetaData metaData,
                  @Nullable Mount mount )
  {
    this.shareId = shareId;
    this.entry = entry;
    this.metaData = metaData;
    this.mount = mount;
  }

  /**
   * Set meta data in the current shared context, so that the current user can set the new meta data
   * if allowed by the shared permission.
   *
   * {@inheritDoc}
   */
  @Override
  public <T> void setMetaData( @Nonnull MetaKey<@Nonnull T> key, @Nullable T value )
      throws DriveEntry.UnmodifiableEntryException, DriveOperationConflictException
  {
    try
    {
      // activate shareid to check the deep permissions
      PersistencePermissionChecker.setCurrentShareId( shareId );
      // The permission checker sees the share ID only for this call.
      metaData.setMetaData( key, value );
    }
    finally
    {
      // deactivate shareid
      PersistencePermissionChecker.setCurrentShareId( null );
    }
  }


  /**
   * Getting the normal meta data in the current shared context, except the values ID, PATH, NAME and PARENT_ID,
   * these are replaced to the shared values.
   * <p>
   * SHARED_PASSWORD_REQUIRED reports whether the user has no access to the shared object, SHARE_EXPIRED
   * returns the expiration time of the share if any.
   *
   * {@inheritDoc}
   */
  @SuppressWarnings( "unchecked" )
  @Override
  public <T> T getMetaData( @Nonnull MetaKey<@Nonnull T> key )
  {
    // change id and path for the shared element
    if( key.getKey().equals( "ID" ) )
    {
      // ID, PATH, NAME and PARENT_ID come from the wrapper and are answered even without access to
      // the share.
      return (T)entry.getID();
    }

    if( key.getKey().equals( "PATH" ) )
    {
      return (T)entry.getPath();
    }

    if( key.getKey().equals( "NAME" ) )
    {
      return (T)entry.getName();
    }
    if( key.getKey().equals( "PARENT_ID" ) ) {
      DriveEntry parent = entry.getParent();
      if( parent == null ) {
        return null;
      }
      return (T)parent.getID();
    }
    // other is only allowed for users with permission
    boolean permission = false;
    // Access stays false when there is no current user.
    GUID userAccountID = UserManager.getInstance().getCurrentUserAccountID();
    if( userAccountID != null )
    {
      permission = ShareManager.getInstance().hasAccess( shareId, userAccountID );
    }

    if( key.getKey().equals( "SHARED_PASSWORD_REQUIRED" ) )
    {
      // The flag is TRUE exactly when the current user lacks access, and null otherwise.
      if( permission )
      {
        return null; // a user with access should not see the warning
      }
      return (T)Boolean.TRUE;
    }
    if( key.getKey().equals( "SHARE_EXPIRED" ) )
    {
      // time when the share is expired
      long result = -1;
      // -1 means no expiration. Only the first anonymous link with this ID and a positive time
      // counts.
      if (mount != null) {
        // the time can only be determined from the share of the mount
        ShareFeature share = mount.getEntry().getFeature( DriveEntry.SHARE );
        if (share != null) {
          // get the expired time of the share
          try(UserAccountScope privileged = UserAccountScope.createPrivileged()) {
            for( ShareAnonymLink anon : share.getAnonymLinks() )
            {
              // the matching link with an expiration time
              if( anon.getId().equals( shareId ) && anon.getExpirationTime() > 0 )
              {
                result = anon.getExpirationTime();
                break;
              }
            }
          }
        }
      }
      // A negative result means undefined and maps to null.
      if (result <0) {
        return null; // undefined
      } else {
        return (T) Long.valueOf( result ) ;
      }
    }

    if( permission )
    {
      // Every remaining key is read under the share context, and only by users with access.
      return ShareManager.withShareId( shareId, (ShareManager.ContextTask<T>)() -> metaData.getMetaData( key ) );
    }
    // deny all other information for users without access
    return null;
  }

}
