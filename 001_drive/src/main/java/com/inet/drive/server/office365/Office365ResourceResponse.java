package com.inet.drive.server.office365;

import com.inet.annotations.JsonData;

import java.time.Instant;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * JSON data object for a Microsoft Graph DriveItem response.
 */
@JsonData
class Office365ResourceResponse
{
  private String id;

  private String name;

  private long size;

  private String lastModifiedDateTime;

  private String createdDateTime;

  private ParentReference parentReference;

  private ItemFacet folder;

  private ItemFacet file;

  private ItemFacet root;

  /**
   * Set once, when this instance is constructed.
   */
  private transient long syncTime = System.currentTimeMillis();

  /**
   * 0 means not parsed yet; -1 marks a timestamp that could not be parsed.
   */
  private transient long parsedModifiedTime;

  /**
   * Returns the Graph drive item id.
   *
   * @return the id, never null
   */
  @Nonnull
  String getId()
  {
    return id;
  }

  /**
   * Returns the item name.
   *
   * @return the name
   */
  @Nonnull
  String getName()
  {
    return name != null ? name : "";
  }

  /**
   * Returns the file size in bytes.
   *
   * @return the file size
   */
  long getSize()
  {
    return size;
  }

  /**
   * Returns the last modified time in milliseconds since epoch.
   *
   * @return the last modified time
   */
  long getModifiedTime()
  {
    // Parsed lazily once and cached. A failure caches -1, so it is not retried, but a timestamp of
    // exactly epoch 0 is parsed again on every call.
    if( parsedModifiedTime == 0 && lastModifiedDateTime != null )
    {
      try
      {
        parsedModifiedTime = Instant.parse( lastModifiedDateTime ).toEpochMilli();
      }
      catch( Exception e )
      {
        parsedModifiedTime = -1;
      }
    }
    return parsedModifiedTime;
  }

  /**
   * Checks whether this item is a folder or the drive root.
   *
   * @return true if the item is a folder
   */
  boolean isFolder()
  {
    // The drive root counts as a folder even without a folder facet.
    return folder != null || isRoot();
  }

  /**
   * Checks whether this item is the drive root.
   *
   * @return true if the item is the root
   */
  boolean isRoot()
  {
    // An item counts as root when it has the root facet, no parentReference, or a parentReference
    // without an id.
    return root != null || parentReference == null || parentReference.getId() == null;
  }

  /**
   * Returns the parent id if available.
   *
   * @return the parent id or null
   */
  @Nullable
  String getParentId()
  {
    return parentReference != null ? parentReference.getId() : null;
  }

  /**
   * Sets the parent id.
   *
   * @param parentID the new parent id
   */
  void setParentId( @Nonnull String parentID )
  {
    // Creating the reference on demand lets an item from a response without parentReference take a
    // parent, which also stops isRoot() from reporting true unless the root facet is present.
    if( parentReference == null )
    {
      parentReference = new ParentReference();
    }
    parentReference.id = parentID;
  }

  /**
   * Returns the creation time in milliseconds since epoch.
   *
   * @return the creation time or 0
   */
  long getCreatedTime()
  {
    // Unlike getModifiedTime(), a missing or unparseable value yields 0, and nothing is cached.
    if( createdDateTime == null )
    {
      return 0;
    }
    try
    {
      return Instant.parse( createdDateTime ).toEpochMilli();
    }
    catch( Exception e )
    {
      return 0;
    }
  }

  /**
   * Returns the synchronization time of this JSON object.
   *
   * @return the sync time
   */
  long getSyncTime()
  {
    return syncTime;
  }

  /**
   * Graph parent reference.
   */
  @JsonData
  static class ParentReference
  {
    private String id;

    @Nullable
    String getId()
    {
      return id;
    }
  }

  /**
   * Graph facet object for folders and files.
   */
  @JsonData
  static class ItemFacet
  {
    private Long childCount;
  }
}
