/*
 * Wraps an entry of an OAuth mount so that its path is shown relative to the mount's base path and
 * walking upward stops at the mount root. Most calls go straight to the delegate. getPath strips
 * the basePath prefix, and getParent returns the given parent at the root or when the delegate's
 * parent is that same entry. getFeature wraps a Folder in an inner class whose children and
 * created entries are wrapped again, with this entry as parent, so they keep the same basePath,
 * rootId and extensionName.
 */
package com.inet.drive.server.oauth;

import com.inet.drive.api.DataEntry;
import com.inet.drive.api.DriveEntry;
import com.inet.drive.api.DriveIOException;
import com.inet.drive.api.DriveOperationConflictException;
import com.inet.drive.api.OperationProgressListener;
import com.inet.drive.api.feature.DriveFeature;
import com.inet.drive.api.feature.Folder;
import com.inet.drive.api.feature.MetaKey;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Fix the drive entry to stay inside the mount point
 */
public class PrefixedDriveEntry implements DriveEntry
{
    /**
     * Prefix stripped from delegate paths; when null, getPath returns the delegate path unchanged.
     */
    private final String basePath;
    /**
     * ID of the mount's root entry, one of two ways getParent recognises the root.
     */
    private final String rootId;
    private final DriveEntry delegate;
    private final String extensionName;
    /**
     * Entry this one was listed or created from, or the entry above the mount for the root.
     */
    private final DriveEntry parent;

    public PrefixedDriveEntry( String basePath, String rootId, DriveEntry parent, DriveEntry delegate, String extensionName )
    {
        this.basePath = basePath;
        this.rootId = rootId;
        this.parent = parent;
        this.delegate = delegate;
        this.extensionName = extensionName;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    @Nonnull
    public String getExtensionName()
    {
        // Reports the mount's extension name rather than asking the delegate.
        return extensionName;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    @Nonnull
    public String getName()
    {
        return delegate.getName();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    @Nonnull
    public String getPath()
    {
        @Nonnull
        String path = delegate.getPath();
        // With basePath "/docs", "/docs/a.txt" becomes "/a.txt" and "/docs" itself becomes "/"
        // because the empty remainder gets a leading slash.
        if( basePath != null && path.startsWith( basePath ) )
        {
            String result = path.substring( basePath.length() );
            if( !result.startsWith( "/" ) )
            {
                result = "/" + result;
            }
            return result;
        }
        return path;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    @Nonnull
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
    public boolean hasFeature( Class<? extends DriveFeature> type ) throws DriveIOException
    {
        return delegate.hasFeature( type );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public <T extends DriveFeature> T getFeature( Class<T> type ) throws DriveIOException
    {
        DriveFeature feature = delegate.getFeature( type );
        // Only Folder is wrapped, since its children must stay prefixed; any other feature comes
        // back exactly as the delegate returns it.
        if( type == Folder.class && feature != null )
        {
            return (T)new PrefixedFolder( (Folder)feature );
        }
        return (T)feature;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public <T> T getMetaData( MetaKey<T> key )
    {
        return delegate.getMetaData( key );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public DriveEntry getParent()
    {
        // the root folder of the mount returns the given parent instead of its real parent
        if( getID().equals( rootId ) || delegate.getPath().equals( basePath ) )
        {
            return parent;
        }
        // Reached only below the root, so the delegate's own parent is still inside the mount.
        DriveEntry result = delegate.getParent();
        // A delegate without a parent also falls back to the given parent, and so does a child whose
        // parent is the entry it was listed or created from. Any other parent is wrapped, so its path
        // stays prefixed and walking upward ends at the mount root.
        if( result == null || (parent != null && parent.getID().equals( result.getID() )) )
        {
            return parent;
        }
        return new PrefixedDriveEntry( basePath, rootId, parent, result, extensionName );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void delete( OperationProgressListener listener ) throws DriveOperationConflictException
    {
        delegate.delete( listener );
    }

    private class PrefixedFolder implements Folder
    {

        private final Folder folder;

        public PrefixedFolder( Folder folder )
        {
            this.folder = folder;
        }

        @Override
        @Nonnull
        public List<DriveEntry> getChildren()
        {
            @Nonnull
            List<DriveEntry> children = folder.getChildren();
            List<DriveEntry> result = new ArrayList<>( children.size() );
            for( DriveEntry child : children )
            {
                // Passing this wrapper as parent lets the child's getParent match the delegate
                // parent's ID and return this entry instead of creating a new wrapper.
                result.add( new PrefixedDriveEntry( basePath, rootId, PrefixedDriveEntry.this, child,
                                                    getExtensionName() ) );
            }
            return result;
        }

        @Override
        public boolean hasChildren()
        {
            return folder.hasChildren();
        }

        @Override
        @Nonnull
        public DriveEntry createChild( @Nonnull String name ) throws DriveOperationConflictException
        {
            // Wrapped for the same reason as listed children, so a newly created entry also
            // reports prefixed paths.
            DriveEntry result = folder.createChild( name );
            return new PrefixedDriveEntry( basePath, rootId, PrefixedDriveEntry.this, result, getExtensionName() );
        }

        @Override
        @Nonnull
        public DriveEntry createChild( @Nonnull DataEntry dataEntry ) throws DriveOperationConflictException
        {
            // Same wrapping for a child created from a DataEntry.
            DriveEntry result = folder.createChild( dataEntry );
            return new PrefixedDriveEntry( basePath, rootId, PrefixedDriveEntry.this, result, getExtensionName() );
        }

    }
}
