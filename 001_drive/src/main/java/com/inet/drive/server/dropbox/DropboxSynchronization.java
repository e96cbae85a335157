package com.inet.drive.server.dropbox;

import com.inet.drive.api.feature.Synchronization;

/**
 * Sync feature of a dropbox entry
 */
public class DropboxSynchronization implements Synchronization
{

    private final DropboxEntry entry;

    /**
     * Create a new Synchronization for a dropbox entry
     *
     * @param entry the entry
     */
    public DropboxSynchronization( DropboxEntry entry )
    {
        this.entry = entry;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public long lastSynchronization()
    {
        com.inet.drive.server.dropbox.response.DropboxMetadata response = entry.getResponse();
        // Returns -1 for a deleted entry.
        return response != null ? response.getSyncTime() : -1;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void synchronize()
    {
        // A deleted entry is not synchronized; otherwise the data is read again from Dropbox.
        if( !entry.exists() )
        {
            return;
        }

        entry.refresh();
    }

}
