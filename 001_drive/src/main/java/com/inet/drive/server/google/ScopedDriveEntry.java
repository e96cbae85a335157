package com.inet.drive.server.google;

import com.inet.drive.api.DataEntry;
import com.inet.drive.api.DriveEntry;
import com.inet.drive.api.DriveIOException;
import com.inet.drive.api.DriveOperationConflictException;
import com.inet.drive.api.OperationProgressListener;
import com.inet.drive.api.feature.DriveFeature;
import com.inet.drive.api.feature.Folder;
import com.inet.drive.api.feature.MetaKey;
import com.inet.id.GUID;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Scoped entry of a mount. Inside a mount a path is defined as root; the parent of the root is the given parent entry
 * and paths are given relative to the root path.
 */
public class ScopedDriveEntry implements DriveEntry
{
    private GoogleEntry delegate;

    private DriveEntry parentEntry;

    /**
     * Absolute path of the mount root. It is null when the mount spans the whole drive, and then
     * no path is shortened.
     */
    private String rootPath;

    private String rootID;

    private GUID mountID;

    /**
     * Created a new scoped entry
     *
     * @param rootPath the scoped path
     * @param rootID the scoped ID
     * @param entry parent of this entry (might be outside of root path)
     * @param delegate entry to delegate the operations to
     * @param mountID the mountID of this entry
     */
    public ScopedDriveEntry( String rootPath, String rootID, DriveEntry entry, GoogleEntry delegate, GUID mountID )
    {
        this.rootPath = rootPath;
        this.rootID = rootID;
        this.parentEntry = entry;
        this.delegate = delegate;
        this.mountID = mountID;
    }

    /**
     * {@inheritDoc}
     */
    @Nonnull
    @Override
    public String getExtensionName()
    {
        return "google";
    }

    /**
     * {@inheritDoc}
     */
    @Nonnull
    @Override
    public String getName()
    {
        return delegate.getName();
    }

    /**
     * {@inheritDoc}
     */
    @Nonnull
    @Override
    public String getPath()
    {
        String p = delegate.getPath();
        // Strips the root so paths are relative to the mount root. For example, with root "/a/b"
        // the path "/a/b/c.txt" becomes "/c.txt", and "/a/b" itself becomes "/". Paths outside the
        // root, or any path when rootPath is null, are returned unchanged.
        if( rootPath != null && p.startsWith( rootPath )
            && ( p.length() == rootPath.length() || rootPath.endsWith( "/" ) || p.charAt( rootPath.length() ) == '/' ) )
        {
            p = p.substring( rootPath.length() );
            if( !p.startsWith( "/" ) )
            {
                p = "/" + p;
            }
            return p;
        }
        return p;
    }

    /**
     * {@inheritDoc}
     */
    @Nonnull
    @Override
    public String getID()
    {
        return delegate.getID();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public long getLastModified() throws DriveIOException
    {
        return delegate.getLastModified();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean exists()
    {
        return delegate.exists();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean hasFeature( Class<? extends DriveFeature> clazz ) throws DriveIOException
    {
        return delegate.hasFeature( clazz );
    }

    /**
     * {@inheritDoc}
     */
    @Nullable
    @Override
    public <T extends DriveFeature> T getFeature( Class<T> clazz ) throws DriveIOException
    {
        T feature = delegate.getFeature( clazz );
        // Only Folder is wrapped, so that listed and created children stay scoped. Every other
        // feature is returned exactly as the delegate gives it.
        if( clazz == Folder.class && feature != null )
        {
            return (T)new ScopedFolder( (Folder)feature );
        }
        return feature;
    }

    /**
     * {@inheritDoc}
     */
    @Nullable
    @Override
    public <T> T getMetaData( MetaKey<T> key )
    {
        return delegate.getMetaData( key );
    }

    /**
     * {@inheritDoc}
     */
    @Nullable
    @Override
    public DriveEntry getParent()
    {
        // The root, matched by ID or by absolute path, reports the entry given at construction as
        // its parent, so walking upward leaves the mount at the root.
        if( getID().equals( rootID ) || delegate.getPath().equals( rootPath ) )
        {
            return parentEntry;
        }

        // Below the root, the delegate's parent is returned as a scoped entry. The given parent
        // entry is used only when the delegate has no parent.
        GoogleEntry parent = delegate.getParentEntry();
        if( parent != null )
        {
            if( parentEntry instanceof ScopedDriveEntry && parentEntry.getID().equals( parent.getID() ) )
            {
                return parentEntry;
            }
            return new ScopedDriveEntry( rootPath, rootID, parentEntry, parent, mountID );
        }
        return this.parentEntry;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void delete( @Nullable OperationProgressListener callback )
        throws DriveOperationConflictException
    {
        delegate.delete( callback );
    }

    /**
     * Wraps a Folder so that its children are returned as scoped entries.
     */
    private class ScopedFolder implements Folder
    {
        private Folder folder;

        public ScopedFolder( Folder folder )
        {
            this.folder = folder;
        }

        @Nonnull
        @Override
        public List<DriveEntry> getChildren()
        {
            List<DriveEntry> children = folder.getChildren();
            List<DriveEntry> scopedChildren = new ArrayList<>( children.size() );
            for( DriveEntry child : children )
            {
                // Each child keeps the same root path, root ID and mount ID, with this entry as
                // its parent. The cast requires the wrapped folder to return GoogleEntry children
                // only; any other type throws ClassCastException.
                scopedChildren.add( new ScopedDriveEntry( rootPath, rootID, ScopedDriveEntry.this,
                                                          (GoogleEntry)child, mountID ) );
            }
            return scopedChildren;
        }

        @Override
        public boolean hasChildren()
        {
            return folder.hasChildren();
        }

        @Override
        public DriveEntry createChild( @Nonnull String name ) throws DriveOperationConflictException
        {
            DriveEntry child = folder.createChild( name );
            return new ScopedDriveEntry( rootPath, rootID, ScopedDriveEntry.this, (GoogleEntry)child, mountID );
        }

        @Override
        public DriveEntry createChild( @Nonnull DataEntry entry ) throws DriveOperationConflictException
        {
            DriveEntry child = folder.createChild( entry );
            return new ScopedDriveEntry( rootPath, rootID, ScopedDriveEntry.this, (GoogleEntry)child, mountID );
        }
    }
}
