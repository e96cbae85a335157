/*
 * Presents a wrapped drive entry as if the tree began at a base path. The path loses the base
 * prefix, and walking up stops at the entry matching the root ID or base path, which reports the
 * fallback parent instead. Each ancestor is rewrapped with the same settings, so paths stay
 * relative all the way up. Other calls go straight to the wrapped entry, except the extension
 * name, which is fixed.
 */
package com.inet.drive.server.oauth;

import com.inet.drive.api.DriveEntry;
import com.inet.drive.api.DriveIOException;
import com.inet.drive.api.DriveOperationConflictException;
import com.inet.drive.api.OperationProgressListener;
import com.inet.drive.api.feature.DriveFeature;
import com.inet.drive.api.feature.MetaKey;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Wraps a drive entry and overwrites its path relative to a base path and its parent.
 */
public class RelativeDriveEntry implements DriveEntry
{

    private DriveEntry wrappedEntry;

    private String basePath;

    private String rootId;

    /**
     * Returned by getParent at the top of the relative tree and when the wrapped entry has no
     * parent.
     */
    private DriveEntry fallbackParent;

    public RelativeDriveEntry( String basePath, String rootId, DriveEntry newParent, DriveEntry fileEntry )
    {
        this.basePath = basePath;
        this.rootId = rootId;
        this.fallbackParent = newParent;
        this.wrappedEntry = fileEntry;
    }

    @Override
    @Nonnull
    public String getExtensionName()
    {
        return "google";
    }

    @Override
    @Nonnull
    public String getName()
    {
        return wrappedEntry.getName();
    }

    @Override
    @Nonnull
    public String getPath()
    {
        @Nonnull
        String path = wrappedEntry.getPath();
        // The prefix counts only at a path boundary. For base "/a/b", the path "/a/b/c" becomes
        // "/c" and "/a/b" becomes "/". "/a/bc" stays unchanged because the character after the
        // prefix is 'c'.
        if( basePath != null && path.startsWith( basePath )
            && ( path.length() == basePath.length() || basePath.endsWith( "/" ) || path.charAt( basePath.length() ) == '/' ) )
        {
            String newPath = path.substring( basePath.length() );
            // Keeps a leading slash when the base ends in one: base "/a/" with "/a/x" leaves "x",
            // which is returned as "/x".
            return newPath.startsWith( "/" ) ? newPath : "/" + newPath;
        }
        return path;
    }

    @Override
    @Nonnull
    public String getID()
    {
        return wrappedEntry.getID();
    }

    @Override
    public long getLastModified() throws DriveIOException
    {
        return wrappedEntry.getLastModified();
    }

    @Override
    public boolean exists()
    {
        return wrappedEntry.exists();
    }

    @Override
    public boolean hasFeature( Class<? extends DriveFeature> feature ) throws DriveIOException
    {
        return wrappedEntry.hasFeature( feature );
    }

    @Nullable
    @Override
    public <T extends DriveFeature> T getFeature( Class<T> feature ) throws DriveIOException
    {
        return wrappedEntry.getFeature( feature );
    }

    @Override
    @Nullable
    public <T> T getMetaData( MetaKey<T> metaKey )
    {
        return wrappedEntry.getMetaData( metaKey );
    }

    @Override
    @Nullable
    public DriveEntry getParent()
    {
        // Checks the wrapped entry's unmodified path, so basePath must be given in the wrapped
        // entry's own path form.
        if( getID().equals( rootId ) || wrappedEntry.getPath().equals( basePath ) )
        {
            return fallbackParent;
        }
        else
        {
            DriveEntry parent = wrappedEntry.getParent();
            if( parent == null )
            {
                return fallbackParent;
            }
            // Rewrapping the ancestor keeps its path relative and lets a later call stop at the
            // same root.
            return new RelativeDriveEntry( basePath, rootId, fallbackParent, parent );
        }
    }

    @Override
    public void delete( @Nullable OperationProgressListener progressHandler ) throws DriveOperationConflictException
    {
        wrappedEntry.delete( progressHandler );
    }

}
