/*
 * Reports and triggers synchronization for one entry by looking it up in the mount cache on each
 * call, so it acts only while that entry is cached.
 */
package com.inet.drive.server.office365;

import com.inet.drive.api.feature.Synchronization;

import javax.annotation.Nonnull;

class Office365Synchronization implements Synchronization {

  private final @Nonnull String entryId;
  private final @Nonnull Office365FileSystem.MountCache cache;

  Office365Synchronization(@Nonnull String entryId, @Nonnull Office365FileSystem.MountCache cache) {
    this.entryId = entryId;
    this.cache = cache;
  }

  @Override
  public long lastSynchronization() {
    Office365Entry e = cache.getCachedEntry(entryId);
    // -1 means the entry is not in the cache.
    return e == null ? -1 : e.getItem().getSyncTime();
  }

  @Override
  public void synchronize() {
    Office365Entry currentEntry = cache.getCachedEntry(entryId);
    // An entry that is not in the cache is not refreshed.
    if (currentEntry != null) {
      currentEntry.refresh();
    }
  }

}
