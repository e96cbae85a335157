package com.inet.drive.api.feature;

import com.inet.annotations.InternalApi;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Description of a revision
 */
@InternalApi
public interface RevisionEntry
{
    /**
     * Get the id of this revision.
     *
     * @return the id of this revision
     */
    @Nonnull
    String getRevisionID();

    /**
     * Get the author of this revision.
     *
     * @return the author of this revision
     */
    @Nullable
    String getAuthor();

    /**
     * Get the date of this revision.
     *
     * @return the date of this revision
     */
    long getDate();
}
