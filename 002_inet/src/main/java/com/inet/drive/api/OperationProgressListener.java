package com.inet.drive.api;

import com.inet.annotations.InternalApi;
import com.inet.drive.api.feature.UploadListener;

import java.util.HashSet;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Listener for the progress of a drive operation.
 */
@InternalApi
public interface OperationProgressListener
{

    /**
     * This method is called before the operation to be executed is started with the list of entries.
     *
     * @param entrieIDs list all ids
     */
    void operateElements( HashSet<String> entrieIDs );

    /**
     * This method is called when an operation is started for an entry.
     *
     * @param id the id which be operated
     */
    void startOperationFor( @Nonnull String id );

    /**
     * Is there a upload listener available?
     *
     * @return The listener or null
     */
    @Nullable
    UploadListener getUploadListener();

}
