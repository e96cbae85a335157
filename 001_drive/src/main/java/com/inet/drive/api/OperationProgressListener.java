package com.inet.drive.api;

import com.inet.annotations.InternalApi;
import com.inet.drive.api.feature.UploadListener;

import java.util.HashSet;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Listener for DriveOperation.
 */
@InternalApi
public interface OperationProgressListener
{

    /**
     * Called whenever a new file or folder was found that should be operated.
     * 
     * @param countFileAmount the count of collected elements
     * @param size the summed size of the collected files
     * @param name the name of the current element
     */
    default void collectElements( int countFileAmount, long size, @Nonnull String name )
    {
        // Listeners that do not count the collected elements need not override this.
    }

    /**
     * Called after collecting and started the operation for the elements.
     * 
     * @param ids affected elements by this operation
     */
    void operateElements( @Nonnull HashSet<String> ids );

    /**
     * Called when the operation starts for the given element.
     * 
     * @param nextID the ID of the element
     */
    void startOperationFor( @Nonnull String nextID );

    /**
     * @return the upload listener for this operation
     */
    @Nullable
    UploadListener getUploadListener();

}
