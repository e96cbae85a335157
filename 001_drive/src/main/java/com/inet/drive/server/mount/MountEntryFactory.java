package com.inet.drive.server.mount;

import com.inet.drive.api.DriveEntry;
import com.inet.drive.server.persistence.DriveFolder;
import com.inet.plugin.NamedExtension;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Interface for the factories which create the mount entries
 */
public interface MountEntryFactory<T extends DriveEntry> extends NamedExtension
{

  /**
   * Method to create a mount.
   * @param parent the parent, can be null
   * @param mountDescription the description of the mount
   * @param path the path to the mount
   * @return the mount as a {@link DriveEntry}
   */
  T createEntry( @Nullable DriveFolder parent, MountDescription mountDescription, @Nonnull String path );

  /**
   * Method to create a mount link.
   * @param parent the parent, can be null
   * @param mountDescription the description of the mount
   * @param path the path to the mount
   * @return the mount as a {@link DriveEntry}
   */
  T createLinkEntry( @Nullable DriveFolder parent, MountDescription mountDescription, @Nonnull String path );
}
