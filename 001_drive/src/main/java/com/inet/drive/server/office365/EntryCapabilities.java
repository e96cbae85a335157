/*
 * Derives each permission of a drive entry from three live checks on the wrapped entry: whether it
 * exists, whether it is a folder and whether it is the root. Reading and writing content need an
 * existing file, child operations need an existing folder, and move, rename and delete need any
 * existing entry except the root.
 */
package com.inet.drive.server.office365;

import com.inet.drive.api.feature.Capabilities;

/**
 * Capabilities of an Office 365 entry.
 */
class EntryCapabilities implements Capabilities
{
  /**
   * Queried on every call rather than copied, so an instance someone still holds reports false
   * once the entry is deleted.
   */
  private final Office365Entry entry;

  EntryCapabilities( Office365Entry entry )
  {
    this.entry = entry;
  }

  @Override
  public boolean canReadContent()
  {
    return entry.exists() && !entry.isFolder();
  }

  @Override
  public boolean canModifyContent()
  {
    return entry.exists() && !entry.isFolder();
  }

  @Override
  public boolean canCopy()
  {
    return entry.exists();
  }

  @Override
  public boolean canMove()
  {
    return entry.exists() && !entry.isRoot();
  }

  @Override
  public boolean canRename()
  {
    return entry.exists() && !entry.isRoot();
  }

  @Override
  public boolean canShare()
  {
    return false;
  }

  @Override
  public boolean canDelete()
  {
    return entry.exists() && !entry.isRoot();
  }

  @Override
  public boolean canAddChildren()
  {
    return entry.exists() && entry.isFolder();
  }

  @Override
  public boolean canListChildren()
  {
    return entry.exists() && entry.isFolder();
  }

  @Override
  public boolean canDeleteChildren()
  {
    return entry.exists() && entry.isFolder();
  }
}
