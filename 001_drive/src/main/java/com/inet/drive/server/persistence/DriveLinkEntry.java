/*
 * Presents an entry reached through a mount as a link. internalPath names the base entry, by path
 * or, when it does not start with "/", by ID. linkPath names the target, either as a path relative
 * to the base or as an ID. Resolution is lazy and cached: resolveBasePath, resolveRelativePath and
 * resolveTarget each fill a field on first use inside a privileged account scope, and a failed
 * lookup sets unresolvable so later calls stop looking. Accessors call ensureResolved first, while
 * exists answers false instead of throwing. Features are forwarded to the target, and the metadata
 * and folder views are wrapped so IDs, paths and children stay in link form and writes run as the
 * mount's user.
 */
package com.inet.drive.server.persistence;

import com.inet.drive.DrivePlugin;
import com.inet.drive.api.DataEntry;
import com.inet.drive.api.DriveEntry;
import com.inet.drive.api.DriveIOException;
import com.inet.drive.api.DriveOperationConflictException;
import com.inet.drive.api.DriveUtils;
import com.inet.drive.api.OperationProgressListener;
import com.inet.drive.api.feature.DriveFeature;
import com.inet.drive.api.feature.Folder;
import com.inet.drive.api.feature.MetaData;
import com.inet.drive.api.feature.MetaKey;
import com.inet.drive.api.mount.MountDescription;
import com.inet.drive.api.mount.MountManager;
import com.inet.drive.server.ServerDrive;
import com.inet.usersandgroups.api.user.UserAccountScope;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * This entry is based on an other entry on the drive and points to another location
 */
public class DriveLinkEntry implements DriveEntry
{

  /**
   * Path of the base entry with a trailing "/", filled by resolveBasePath; it stays null if
   * unresolvable was set before it could be computed.
   */
  private String basePath;

  /**
   * Target path relative to the base, starting with "/" and ending with "/" for folders; cached by
   * resolveRelativePath and replaced after a rename.
   */
  private String relativePath;

  /**
   * Path or ID of the base entry; a non-blank value that does not start with "/" is looked up as
   * an ID.
   */
  private final String internalPath;

  /**
   * Target relative to the base when it starts with "/" or is blank; any other value is treated as
   * the target's ID.
   */
  private final String linkPath;

  /**
   * Cached target; resolveRelativePath may first store the entry found by ID here before
   * resolveTarget replaces it with the entry reached from the base.
   */
  private DriveEntry resolvedEntry;

  private final MountDescription mountDescription;

  private final ServerDrive server;

  private final DriveEntry parentEntry;

  /**
   * Set by any failed lookup and never reset, so a broken link stays broken for the lifetime of
   * this instance.
   */
  private boolean unresolvable = false;

  /**
   * new instance
   *
   * @param server the full drive server
   * @param parentEntry the parent
   * @param mountDescription the description
   * @param internalPath the internal path of this link
   * @param linkPath the link path that points to this entry
   */
  public DriveLinkEntry( ServerDrive server, DriveEntry parentEntry, MountDescription mountDescription,
                         @Nonnull String internalPath, @Nonnull String linkPath )
  {
    this.server = server;
    this.parentEntry = parentEntry;
    this.mountDescription = mountDescription;
    this.internalPath = internalPath;
    this.linkPath = linkPath;
  }

  /**
   * Resolves the base from internalPath, then descends by the relative path; a blank or "/"
   * relative path means the base itself is the target. Returns null once the link is unresolvable.
   */
  private DriveEntry resolveTarget()
  {
    if( resolvedEntry == null && !unresolvable )
    {
      try( UserAccountScope s = UserAccountScope.createPrivileged() )
      {
        DriveEntry entry = server.resolve( internalPath );
        if( entry == null )
        {
          DrivePlugin.LOGGER.debug(
            "Can not resolve internal path or id for " + internalPath + " '" + resolveBasePath() + "' and "
              + linkPath );
          unresolvable = true;
          return null;
        }
        // Computed up front because it can itself mark the link unresolvable, for example when
        // linkPath is an ID that no longer resolves.
        resolveRelativePath();
        if( unresolvable )
        {
          return null;
        }
        if( resolveRelativePath().isBlank() || resolveRelativePath().equals( "/" ) )
        {
          resolvedEntry = entry;
        }
        else
        {
          resolvedEntry = server.resolveRelative( entry, resolveRelativePath() );
        }
      }
      // Also covers a relative path that finds nothing below the base.
      if( resolvedEntry == null )
      {
        DrivePlugin.LOGGER.debug( "Can not resolve internal link for " + internalPath + " - " + resolveBasePath()
          + " and " + linkPath );
        unresolvable = true;
      }
    }
    return resolvedEntry;
  }

  /**
   * Turns linkPath into a path relative to the base. An absolute or blank linkPath is used as is;
   * any other value is resolved as an ID and the found entry's path is cut down to the base.
   * Example: base "/docs/" and an ID resolving to folder "/docs/img" give "/img/".
   */
  private String resolveRelativePath()
  {
    if( relativePath == null && !unresolvable )
    {
      if( !linkPath.startsWith( "/" ) && !linkPath.isBlank() )
      {
        try( UserAccountScope s = UserAccountScope.createPrivileged() )
        {
          resolvedEntry = server.resolveEntry( linkPath );
          if( resolvedEntry == null )
          {
            DrivePlugin.LOGGER.debug(
              "Can not resolve internal link for " + resolveBasePath() + " and " + linkPath );
            unresolvable = true;
            relativePath = "";
            return relativePath;
          }
          // A base of just "/" (length 1) is not stripped, so the entry's full path is kept.
          if( resolveBasePath().length() > 1 && resolvedEntry.getPath().startsWith( resolveBasePath() ) )
          {
            relativePath = resolvedEntry.getPath().substring( resolveBasePath().length() );
          }
          else
          {
            relativePath = resolvedEntry.getPath();
          }
          if( resolvedEntry.hasFeature( FOLDER ) && !relativePath.endsWith( "/" ) )
          {
            relativePath = relativePath + "/";
          }
          if( !relativePath.startsWith( "/" ) )
          {
            relativePath = "/" + relativePath;
          }
        }
      }
      else
      {
        // Assigned before the call below because resolveTarget calls back into this method and
        // must find relativePath already cached, otherwise the two would recurse without end.
        relativePath = linkPath;
      }
      // Adds the folder slash for absolute link paths too, once the target is known.
      if( resolveTarget() != null && resolveTarget().hasFeature( FOLDER ) && !relativePath.endsWith( "/" ) )
      {
        relativePath = relativePath + "/";
      }
    }
    return relativePath;
  }

  /**
   * Applies the same normalization as the ID branch of resolveRelativePath to an already known
   * entry; used to refresh the cached path after a rename. Example: base "/a/b/" and folder
   * "/a/b/c" give "/c/".
   */
  private String relativePathOf( DriveEntry entry )
  {
    String path = entry.getPath();
    if( resolveBasePath().length() > 1 && path.startsWith( resolveBasePath() ) )
    {
      path = path.substring( resolveBasePath().length() );
    }
    if( entry.hasFeature( FOLDER ) && !path.endsWith( "/" ) )
    {
      path = path + "/";
    }
    if( !path.startsWith( "/" ) )
    {
      path = "/" + path;
    }
    return path;
  }

  /**
   * Normalizes internalPath to a base path with a trailing slash. An ID is replaced by its entry's
   * path, and the raw value is kept if the ID finds nothing. Example: "/share" becomes "/share/".
   */
  private String resolveBasePath()
  {
    if( basePath == null && !unresolvable )
    {
      if( !internalPath.startsWith( "/" ) && !internalPath.isBlank() )
      {
        try( UserAccountScope s = UserAccountScope.createPrivileged() )
        {
          DriveEntry entry = server.resolveEntry( internalPath );
          basePath = entry == null ? internalPath : entry.getPath();
        }
      }
      else
      {
        basePath = internalPath;
      }
      if( !basePath.endsWith( "/" ) )
      {
        basePath = basePath + "/";
      }
    }
    return basePath;
  }

  /**
   * Guard for the accessors that need a target; it throws with internalPath in the message instead
   * of letting them dereference null.
   */
  private void ensureResolved()
  {
    if( resolveTarget() == null )
    {
      throw new MountManager.MountOperationException(
        DrivePlugin.MSG_SERVER.getMsg( "drive.entry.link.destinationNotFound", internalPath ) );
    }
  }

  /**
   * {@inheritDoc}
   */
  @Nonnull
  @Override
  public String getName()
  {
    ensureResolved();
    return resolveTarget().getName();
  }

  /**
   * {@inheritDoc}
   */
  @Nonnull
  @Override
  public String getPath()
  {
    ensureResolved();
    // The link's path is relative to the base, not the target's own path on the drive.
    return resolveRelativePath();
  }

  /**
   * {@inheritDoc}
   */
  @Nonnull
  @Override
  public String getID()
  {
    ensureResolved();
    return resolveTarget().getID();
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public long getLastModified()
    throws DriveIOException
  {
    ensureResolved();
    return resolveTarget().getLastModified();
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public boolean exists()
  {
    // Unlike the other accessors this never throws, so callers can probe a broken link.
    if( resolveTarget() == null || unresolvable )
    {
      return false;
    }
    return resolveTarget().exists();
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public boolean hasFeature( @Nonnull Class<? extends DriveFeature> type )
    throws DriveIOException
  {
    ensureResolved();
    boolean exists = exists();
    if( exists )
    {
      return resolveTarget().hasFeature( type );
    }

    // When the target no longer exists, the link still reports the folder and metadata features.
    return type == FOLDER || type == META_DATA;
  }

  /**
   * {@inheritDoc}
   */
  @Nullable
  @Override
  public <T extends DriveFeature> T getFeature( @Nonnull Class<T> type )
    throws DriveIOException
  {
    ensureResolved();
    // The feature is fetched before existence is checked; a missing target or a missing feature
    // yields null.
    DriveFeature arg = resolveTarget().getFeature( type );
    boolean exists = exists();
    if( !exists || arg == null )
    {
      return null;
    }

    if( type == META_DATA )
    {
      MetaData metaData = (MetaData)arg;
      // Wraps metadata so that ID and PATH answer with the link's own values, while other keys and
      // all writes go to the target.
      return (T)new MetaData()
      {

        @Override
        public <X> void setMetaData( @Nonnull MetaKey<X> key, @Nullable X value )
          throws UnmodifiableEntryException, DriveOperationConflictException
        {
          // Writes run under the account scope of the mount's user.
          try( UserAccountScope us = UserAccountScope.create( mountDescription.getUserID() ) )
          {
            metaData.setMetaData( key, value );
            if( key == MetaData.NAME )
            {
              // A rename changes the target's path, so the cached relative path is replaced by the
              // target's new path relative to the base.
              relativePath = relativePathOf( resolvedEntry );
            }
          }
        }

        @Nullable
        @Override
        public <X> X getMetaData( @Nonnull MetaKey<X> key )
        {
          if( key == MetaData.ID )
          {
            return (X)getID();
          }
          else if( key == MetaData.PATH )
          {
            return (X)getPath();
          }
          return metaData.getMetaData( key );
        }

      };
    }
    // Folder view in which children and newly created entries come back as links under the same
    // base and mount, so navigation stays within the link.
    if( type == FOLDER && hasFeature( type ) )
    {
      Folder folder = (Folder)arg;
      return (T)new Folder()
      {

        @Nonnull
        @Override
        public List<DriveEntry> getChildren()
        {
          List<DriveEntry> list = new ArrayList<>();
          List<DriveEntry> children;
          try( UserAccountScope us = UserAccountScope.create( mountDescription.getUserID() ) )
          {
            children = folder.getChildren();
          }
          for( DriveEntry entry : children )
          {
            // A child that is the very same object as the target is passed through unwrapped.
            if( entry == resolveTarget() )
            {
              list.add( entry );
            }
            else
            {
              // The child's link path is this link's path plus the child name; for a folder
              // getPath ends with "/", so "/img/" and "a.png" give "/img/a.png".
              list.add( new DriveLinkEntry( server, parentEntry, mountDescription, internalPath,
                                            getPath() + entry.getName() ) );
            }
          }
          return list;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public boolean hasChildren()
        {
          try( UserAccountScope us = UserAccountScope.create( mountDescription.getUserID() ) )
          {
            return folder.hasChildren();
          }
        }

        /**
         * {@inheritDoc}
         */
        @Nonnull
        @Override
        public DriveEntry createChild( @Nonnull String name )
          throws DriveOperationConflictException
        {
          try( UserAccountScope us = UserAccountScope.create( mountDescription.getUserID() ) )
          {
            DriveEntry createChild = folder.createChild( name );
            // The new child's ID becomes the link path and is resolved by ID when first used.
            return new DriveLinkEntry( server, parentEntry, mountDescription, internalPath, createChild.getID() );
          }
        }

        /**
         * {@inheritDoc}
         */
        @Nonnull
        @Override
        public DriveEntry createChild( @Nonnull DataEntry data )
          throws DriveOperationConflictException
        {
          try( UserAccountScope us = UserAccountScope.create( mountDescription.getUserID() ) )
          {
            DriveEntry createChild = folder.createChild( data );
            return new DriveLinkEntry( server, parentEntry, mountDescription, internalPath, createChild.getID() );
          }
        }

      };
    }
    return (T)arg;
  }

  /**
   * {@inheritDoc}
   */
  @Nullable
  @Override
  public DriveEntry getParent()
  {
    ensureResolved();
    String path = resolveRelativePath();
    String[] splitPath = DriveUtils.splitPath( path );
    // At the top of the link, meaning a root path or a single segment, the parent entry passed to
    // the constructor is returned.
    if( parentEntry != null
      && (path.isBlank() || path.equals( "/" ) || splitPath.length == 1) )
    {
      return parentEntry;
    }
    if( resolveTarget() == null || resolveTarget().getParent() == null )
    {
      return null;
    }
    // The base itself has no parent inside the link.
    if( resolveBasePath().equals( resolveTarget().getPath() ) )
    {
      return null;
    }
    // The target's parent is referenced by ID, which resolveRelativePath turns back into a path
    // relative to the base.
    return new DriveLinkEntry( server, parentEntry, mountDescription, internalPath,
                               resolveTarget().getParent().getID() );
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void delete( @Nullable OperationProgressListener listener )
    throws DriveOperationConflictException
  {
    ensureResolved();
    // Deletion acts on the target entry itself.
    resolveTarget().delete( listener );
  }

  /**
   * {@inheritDoc}
   */
  @Nonnull
  @Override
  public String getExtensionName()
  {
    return "PERSISTENCE_PROVIDER";
  }

}
