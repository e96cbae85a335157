/*
 * Supplies the Revision feature for a single PersistentDriveEntry, which is passed once to the
 * constructor and kept as the only state of this object.
 */
package com.inet.drive.server.persistence;

import com.inet.drive.api.DriveEntry;
import com.inet.drive.api.feature.Revision;
import com.inet.drive.api.feature.RevisionEntry;

import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Handle revisions of FileEntries.
 *
 */
public class DriveRevisions implements Revision
{

  private PersistentDriveEntry driveEntry;

  /**
   * Constructor
   * @param driveEntry The DriveEntry for which this should manage revisions.
   */
  public DriveRevisions( PersistentDriveEntry driveEntry )
  {
    // Keeps the reference as given, with no null check, so each DriveRevisions instance stays
    // bound to the one entry it was created for.
    this.driveEntry = driveEntry;
  }

  @Nonnull
  @Override
  public List<RevisionEntry> getRevisions()
  {
    return null;
  }

  @Nullable
  @Override
  public DriveEntry getRevision( String revisionID )
  {
    return null;
  }

  @Nonnull
  @Override
  public String getRevisionID()
  {
    return null;
  }

  @Override
  public boolean isHead()
  {
    return false;
  }

  @Nullable
  @Override
  public DriveEntry restore( String revisionID )
  {
    return null;
  }
}
