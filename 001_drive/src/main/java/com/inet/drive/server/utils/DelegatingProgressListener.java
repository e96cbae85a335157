package com.inet.drive.server.utils;

import com.inet.drive.api.OperationProgressListener;
import com.inet.drive.api.feature.UploadListener;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * {@link OperationProgressListener} which adds all names to a list.
 */
public class DelegatingProgressListener implements OperationProgressListener
{

    /**
     * When null, the forwarding calls do nothing and getUploadListener returns null.
     */
    @Nullable
    private final OperationProgressListener delegate;

    /**
     * Filled only through addName. Progress callbacks never add to it.
     */
    private final List<String> collectedNames = new ArrayList<>();

    /**
     * @param delegate the delegate progress listener that will receive the updates as well.
     */
    public DelegatingProgressListener( @Nullable OperationProgressListener delegate )
    {
        this.delegate = delegate;
    }

    /**
     * Counts, sizes and file names from the collecting phase are dropped, so the delegate never
     * sees that phase.
     */
    @Override
    public void collectElements( int numOfElement, long sizeOfElements, @Nonnull String currentFileName )
    {
        // not forwarded to the delegate
    }

    @Override
    public void operateElements( @Nonnull HashSet<String> elements )
    {
        if( delegate != null )
        {
            delegate.operateElements( elements );
        }
    }

    @Override
    public void startOperationFor( @Nonnull String entryID )
    {
        if( delegate != null )
        {
            delegate.startOperationFor( entryID );
        }
    }

    /**
     * Add a name to the collection of names.
     *
     * @param name to be added
     */
    public void addName( String name )
    {
        collectedNames.add( name );
    }

    /**
     * Get a sorted list of names that were added.
     *
     * @return list of names
     */
    public List<String> getSortedNames()
    {
        // Sorts the internal list in place and returns that same list, so later addName calls show
        // up in it. List.sort is stable, so names that differ only in case keep their insertion
        // order.
        collectedNames.sort( String.CASE_INSENSITIVE_ORDER );
        return collectedNames;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public @Nullable UploadListener getUploadListener()
    {
        if( delegate != null )
        {
            return delegate.getUploadListener();
        }
        return null;
    }
}
