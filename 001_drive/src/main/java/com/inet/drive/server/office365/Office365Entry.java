/*
 * Represents one Graph drive item as a drive entry and holds the last fetched item response, which
 * is null once the entry is deleted. Each entry registers itself in the mount cache when built,
 * either by loading the item by id or from a listed item with a known parent. Callers see
 * hex-encoded ids, while Graph URLs use raw ids. Folders and files expose different feature sets.
 * Features and the computed path are built lazily and dropped whenever the item is replaced.
 * Parent lookup reads only the cache, except in getPath, which loads a missing parent from Graph.
 */
package com.inet.drive.server.office365;

import com.inet.drive.api.DriveEntry;
import com.inet.drive.api.OperationProgressListener;
import com.inet.drive.api.feature.Capabilities;
import com.inet.drive.api.feature.Content;
import com.inet.drive.api.feature.DriveFeature;
import com.inet.drive.api.feature.Folder;
import com.inet.drive.api.feature.MetaData;
import com.inet.drive.api.feature.MetaKey;
import com.inet.drive.api.feature.Synchronization;
import com.inet.drive.api.feature.Thumbnail;
import com.inet.drive.server.oauth.OauthHttpClient;
import com.inet.drive.server.office365.Office365FileSystem.MountCache;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Driver entry for a Microsoft Graph DriveItem.
 */
class Office365Entry implements DriveEntry, GraphUrls
{
  @Nonnull
  private static final List<Class<? extends DriveFeature>> FOLDER_FEATURES = Collections.unmodifiableList( Arrays.asList( Folder.class, MetaData.class,
                                                                                                                          Synchronization.class, Capabilities.class ) );

  /**
   * Only files offer Content and Thumbnail; only folders offer Folder.
   */
  @Nonnull
  private static final List<Class<? extends DriveFeature>> FILE_FEATURES = Collections.unmodifiableList( Arrays.asList( Content.class, MetaData.class,
                                                                                                                       Thumbnail.class, Synchronization.class, Capabilities.class ) );

  @Nonnull
  private final OauthHttpClient oauth;

  @Nonnull
  private final MountCache cache;

  private Office365ResourceResponse item;

  /**
   * Raw parent id given when the entry comes from a listing. It takes precedence over the item's
   * parent reference, and when set it keeps isRoot false.
   */
  private String parentID;

  /**
   * Cached result of getPath, cleared whenever the item changes.
   */
  private String path;

  private Office365Folder folderFeature;

  private Office365Content contentFeature;

  private GraphThumbnailProvider thumbnailFeature;

  private Office365MetaData metaDataFeature;

  private EntryCapabilities capabilitiesFeature;

  Office365Entry( @Nonnull OauthHttpClient oauth, @Nonnull String id, @Nonnull MountCache cache )
  {
    this.oauth = oauth;
    this.cache = cache;
    // The id is in entry form: fromHexItemId returns "/" and ids it cannot decode unchanged, and
    // getItemUrl maps "/" to the drive root.
    this.item = oauth.requestObject( getItemUrl( GraphUrls.fromHexItemId( id ) ), null, null, Office365ResourceResponse.class );
    cache.putEntry( this );
  }

  Office365Entry( @Nonnull OauthHttpClient oauth, @Nonnull String parentID, @Nonnull Office365ResourceResponse item, @Nonnull MountCache cache )
  {
    this.oauth = oauth;
    this.parentID = parentID;
    this.item = item;
    this.cache = cache;
    cache.putEntry( this );
  }

  @Override
  public <@Nonnull T> @Nullable T getMetaData( @Nonnull MetaKey<T> property )
  {
    if( item == null )
    {
      return null;
    }
    // Returned hex-encoded, in the same form as getID, so it can be passed back to the id
    // constructor.
    if( property == MetaData.PARENT_ID )
    {
      String parent = parentID != null ? parentID : item.getParentId();
      return parent != null ? (T)GraphUrls.toHexItemId( parent ) : null;
    }
    if( property == MetaData.PATH )
    {
      return (T)getPath();
    }
    MetaData metaData = getFeature( MetaData.class );
    return metaData != null ? metaData.getMetaData( property ) : null;
  }

  @Override
  public @Nonnull String getName()
  {
    return item != null ? item.getName() : "";
  }

  @Override
  public @Nonnull String getPath()
  {
    if( path != null )
    {
      return path;
    }
    DriveEntry parent = getParentEntry();
    String parentRef = parentID != null ? parentID : item != null ? item.getParentId() : null;
    // The first getPath can trigger Graph requests up the chain, and each parent it loads
    // registers itself in the cache.
    if( parent == null && !isRoot() && parentRef != null )
    {
      parent = new Office365Entry( oauth, GraphUrls.toHexItemId( parentRef ), cache );
    }
    // A parent that is not in the cache is loaded by its id; without a parent the path is "/".
    if( parent == null || isRoot() )
    {
      path = "/";
    }
    else
    {
      // For a parent path "/Docs/", file "a.txt" becomes "/Docs/a.txt" and folder "Sub" becomes
      // "/Docs/Sub/".
      path = GraphUrls.joinPath( parent.getPath(), getName(), isFolder() );
    }
    return path;
  }

  @Override
  public @Nonnull String getID()
  {
    return item != null ? GraphUrls.toHexItemId( item.getId() ) : null;
  }

  @Nullable
  String getRawId()
  {
    return item != null ? item.getId() : null;
  }

  @Override
  public long getLastModified()
  {
    // -1 marks a deleted entry; an unparsable timestamp also gives -1.
    return item != null ? item.getModifiedTime() : -1;
  }

  @Override
  public boolean exists()
  {
    return item != null;
  }

  boolean isFolder()
  {
    return item != null && item.isFolder();
  }

  boolean isRoot()
  {
    // An entry built with a parent id never counts as root, even if its item carries the root
    // flag.
    return item != null && parentID == null && item.isRoot();
  }

  @Nonnull
  Office365ResourceResponse getItem()
  {
    return item;
  }

  void setItem( @Nonnull Office365ResourceResponse item )
  {
    this.item = item;
    path = null;
    folderFeature = null;
    contentFeature = null;
    thumbnailFeature = null;
    metaDataFeature = null;
    capabilitiesFeature = null;
  }

  @Override
  public boolean hasFeature( @Nonnull Class<? extends DriveFeature> key )
  {
    // A deleted entry is not a folder, so it is checked against the file set; getFeature still
    // refuses it.
    return isFolder() ? FOLDER_FEATURES.contains( key ) : FILE_FEATURES.contains( key );
  }

  @Override
  public <T extends DriveFeature> T getFeature( @Nonnull Class<T> key )
  {
    if( item == null || !hasFeature( key ) )
    {
      return null;
    }
    if( key == Folder.class )
    {
      if( folderFeature == null )
      {
        folderFeature = new Office365Folder( oauth, this, cache );
      }
      return (T)folderFeature;
    }
    if( key == Content.class )
    {
      if( contentFeature == null )
      {
        contentFeature = new Office365Content( oauth, this );
      }
      return (T)contentFeature;
    }
    if( key == Thumbnail.class )
    {
      if( thumbnailFeature == null )
      {
        thumbnailFeature = new GraphThumbnailProvider( oauth, this );
      }
      return (T)thumbnailFeature;
    }
    if( key == MetaData.class )
    {
      if( metaDataFeature == null )
      {
        metaDataFeature = new Office365MetaData( oauth, this, cache );
      }
      return (T)metaDataFeature;
    }
    if( key == Synchronization.class )
    {
      // Built fresh on every call rather than cached like the other features.
      return (T)new Office365Synchronization( getID(), cache );
    }
    if( key == Capabilities.class )
    {
      if( capabilitiesFeature == null )
      {
        capabilitiesFeature = new EntryCapabilities( this );
      }
      return (T)capabilitiesFeature;
    }
    return null;
  }

  /**
   * Returns the parent entry from the cache.
   *
   * @return the parent entry or null
   */
  @Nullable
  public Office365Entry getParentEntry()
  {
    if( item == null || isRoot() )
    {
      return null;
    }
    String parent = parentID != null ? parentID : item.getParentId();
    // Parents missing from the cache give null here rather than a Graph request.
    return parent != null ? cache.getCachedEntry( GraphUrls.toHexItemId( parent ) ) : null;
  }

  @Override
  public void delete( @Nullable OperationProgressListener progress )
  {
    String id = getRawId();
    if( id == null || isRoot() )
    {
      return;
    }
    // The remote delete happens first; the local cleanup below assumes it succeeded.
    oauth.send( "/me/drive/items/" + GraphUrls.encodeSegment( id ), "DELETE", null, null );
    DriveEntry parent = getParentEntry();
    if( parent instanceof Office365Entry )
    {
      Office365Folder folder = (Office365Folder)parent.getFeature( Folder.class );
      if( folder != null )
      {
        folder.removeChild( this );
      }
    }
    // The cached subtree is cleared through the folder feature, creating one if it was never
    // built.
    if( isFolder() )
    {
      (folderFeature != null ? folderFeature : new Office365Folder( oauth, this, cache )).deleteRecursively();
    }
    cache.removeEntry( this );
    // Clearing the item makes exists false, so every feature and capability check refuses from
    // then on.
    item = null;
  }

  @Override
  public @Nonnull String getExtensionName()
  {
    return "office365";
  }

  @Override
  public @Nullable DriveEntry getParent()
  {
    return getParentEntry();
  }

  /**
   * Reloads this entry from Microsoft Graph.
   */
  public void refresh()
  {
    if( item == null )
    {
      return;
    }
    // The folder state is recorded before reloading so the old subtree is cleared even if the item
    // is no longer a folder.
    boolean folder = isFolder();
    item = oauth.requestObject( getItemUrl( getRawId() ), null, null, Office365ResourceResponse.class );
    // Drops the keys of the old path before the entry is registered again.
    cache.removeEntry( this );
    if( folder )
    {
      (folderFeature != null ? folderFeature : new Office365Folder( oauth, this, cache )).deleteRecursively();
    }
    folderFeature = null;
    contentFeature = null;
    thumbnailFeature = null;
    metaDataFeature = null;
    capabilitiesFeature = null;
    path = null;
    // Registered again with the reloaded item and a path that will be recomputed.
    cache.putEntry( this );
  }
}
