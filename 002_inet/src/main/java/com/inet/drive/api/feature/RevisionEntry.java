package com.inet.drive.api.feature;

import com.inet.annotations.InternalApi;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Interface for a revision entry.
 */
@InternalApi
public interface RevisionEntry
{

    /**
     * Unique code for this revision that can be used to get the entry for a specific revision using
     * Revision#getRevision(String).
     *
     * @return get the revision identifier
     */
    @Nonnull
    String getRevisionID();

    /**
     * String for the user that makes this revision.
     *
     * @return the author
     */
    @Nullable
    String getAuthor();

    /**
     * Get the revision date.
     *
     * @return the revision date
     */
    long getDate();

}
