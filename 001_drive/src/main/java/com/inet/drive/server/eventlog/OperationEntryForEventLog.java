package com.inet.drive.server.eventlog;

import com.inet.annotations.JsonData;
import com.inet.drive.api.DriveOperationConflictException;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Simple entry that contains the path of a operation entry and the new resulting path.
 */
@JsonData
public class OperationEntryForEventLog
{
  /**
   * Start path of the operation entry; the constructor's oldPath is stored here, next to newpath
   * for the resulting location.
   */
  @Nonnull
  private String path;

  @Nonnull
  private String newpath;

  /**
   * Null when no conflict resolution was applied to this entry.
   */
  @Nullable
  private DriveOperationConflictException.RESOLUTION resolution;

  private OperationEntryForEventLog()
  {
    // only for JSON deserialization
  }

  /**
   * Create a new instance
   * 
   * @param oldPath the path where the operation entry started
   * @param newPath the resulting path
   * @param resolution the used resolution for a conflict handling
   */
  public OperationEntryForEventLog( @Nonnull String oldPath,
                                    @Nonnull String newPath,
                                    DriveOperationConflictException.@Nullable RESOLUTION resolution )
  {
    this.path = oldPath;
    this.resolution = resolution;
    this.newpath = newPath;
  }

}
