/*
 * Stands in for a drive entry that is known only by its ID, parent ID and folder flag, and looks
 * up the real entry through the drive the first time it is needed. After that, most methods
 * forward to the looked-up delegate. If the lookup finds nothing they fall back to the ID, 0,
 * false or null. While still unresolved, the parent ID, MetaData support, folder support and the
 * parent entry are answered from the constructor values, so these calls need no lookup.
 */
package com.inet.drive.api.mount;

import com.inet.drive.api.DriveEntry;
import com.inet.drive.api.DriveIOException;
import com.inet.drive.api.DriveOperationConflictException;
import com.inet.drive.api.OperationProgressListener;
import com.inet.drive.api.feature.DriveFeature;
import com.inet.drive.api.feature.Folder;
import com.inet.drive.api.feature.MetaData;
import com.inet.drive.api.feature.MetaKey;
import com.inet.drive.webgui.server.DriveHolder;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Lazy resolution of a drive entry.
 */
public class LazyDriveEntry implements DriveEntry
{
    private String id;

    private String parentID;

    private boolean folder;

    private boolean resolved = false;

    private DriveEntry delegate;

    /**
     * @param id of entry
     * @param parentID parent id
     * @param folder true if this is a folder
     */
    public LazyDriveEntry( @Nonnull String id, @Nullable String parentID, boolean folder )
    {
        this.id = id;
        this.parentID = parentID;
        this.folder = folder;
    }

    /**
     * Resolves at most once: the flag is set before the lookup, so a null result, or a lookup that
     * throws, leaves delegate null for the rest of this object's life.
     */
    private void resolveDelegate()
    {
        if( resolved )
        {
            return;
        }
        resolved = true;
        delegate = DriveHolder.getDrive().resolve( id );
    }

    @Override
    public @Nonnull String getExtensionName()
    {
        return "lazy";
    }

    @Override
    public @Nonnull String getName()
    {
        resolveDelegate();
        return delegate != null ? delegate.getName() : id;
    }

    @Override
    public @Nonnull String getPath()
    {
        resolveDelegate();
        return delegate != null ? delegate.getPath() : id;
    }

    @Override
    public @Nonnull String getID()
    {
        // Does not trigger resolution, so the constructor ID is returned until some other call has
        // resolved the delegate.
        return delegate != null ? delegate.getID() : id;
    }

    @Override
    public long getLastModified() throws DriveIOException
    {
        resolveDelegate();
        return delegate != null ? delegate.getLastModified() : 0;
    }

    @Override
    public boolean exists()
    {
        resolveDelegate();
        return delegate != null && delegate.exists();
    }

    @Override
    public <T> @Nullable T getMetaData( @Nonnull MetaKey<T> key )
    {
        // Answered from the constructor value whenever no delegate exists, including after a
        // lookup that found nothing, so asking for the parent ID never forces a lookup in that
        // state.
        if( key == MetaData.PARENT_ID && delegate == null )
        {
            return (T)parentID;
        }
        resolveDelegate();
        return delegate != null ? delegate.getMetaData( key ) : null;
    }

    @Override
    public boolean hasFeature( @Nonnull Class<? extends DriveFeature> type ) throws DriveIOException
    {
        // Before resolution every lazy entry claims MetaData support and reports folder support
        // from the constructor flag; once resolved, an unresolvable entry supports nothing.
        if( !resolved && type == MetaData.class )
        {
            return true;
        }
        if( !resolved && type == Folder.class )
        {
            return folder;
        }
        resolveDelegate();
        return delegate != null && delegate.hasFeature( type );
    }

    @Override
    public <T extends DriveFeature> @Nullable T getFeature( @Nonnull Class<T> type ) throws DriveIOException
    {
        resolveDelegate();
        return delegate != null ? delegate.getFeature( type ) : null;
    }

    @Override
    public @Nullable DriveEntry getParent()
    {
        // Only an unknown parent ID forces resolution; with a known parent ID and no delegate yet,
        // the parent is returned as a new unresolved folder entry with no parent ID of its own.
        if( parentID == null )
        {
            resolveDelegate();
        }
        return delegate != null ? delegate.getParent() : parentID != null ? new LazyDriveEntry( parentID, null, true ) : null;
    }

    @Override
    public void delete( @Nullable OperationProgressListener listener ) throws DriveOperationConflictException
    {
        // Deleting an entry that cannot be resolved does nothing and raises no conflict.
        resolveDelegate();
        if( delegate != null )
        {
            delegate.delete( listener );
        }
    }

}
