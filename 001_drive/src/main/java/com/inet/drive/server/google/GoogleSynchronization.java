/*
 * Reports and triggers synchronization for the entry with this id in the shared cache. The last
 * time comes from the entry's resource, or -1 when the entry is not cached. synchronize refreshes
 * the cached entry and does nothing when it is absent.
 */
package com.inet.drive.server.google;

import com.inet.drive.api.feature.Synchronization;

import javax.annotation.Nonnull;

public class GoogleSynchronization implements Synchronization
{

    @Nonnull
    private GoogleDriveProvider.EntryCache cache;

    @Nonnull
    private String id;

    public GoogleSynchronization( @Nonnull String id, @Nonnull GoogleDriveProvider.EntryCache cache )
    {
        this.id = id;
        this.cache = cache;
    }

    @Override
    public long lastSynchronization()
    {
        GoogleDriveEntry entry = cache.lookup( id );
        return entry != null ? entry.getResource().getSyncTime() : -1;
    }

    @Override
    public void synchronize()
    {
        GoogleDriveEntry entry = cache.lookup( id );
        if( entry == null )
            return;

        entry.refresh();
    }

}
