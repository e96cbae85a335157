package com.inet.drive.api.feature;

import com.inet.annotations.InternalApi;
import com.inet.drive.api.DriveEntry;

import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Interface for a drive entry to have history versions accessible.
 */
@InternalApi
public interface Revision extends DriveFeature
{

    /**
     * Gets the name of the feature.
     *
     * @return The feature name
     */
    @Override
    @Nonnull
    default String getExtensionName()
    {
        // Fixed feature name that every Revision implementation inherits. It must stay distinct
        // from the other feature names, such as "content" or "lock".
        return "revision";
    }

    /**
     * Gets the revisions of this entry.
     *
     * @return a list of the revisions.
     */
    @Nonnull
    List<RevisionEntry> getRevisions();

    /**
     * Gets the revision of this entry with the given id.
     *
     * @param revisionID the revision id
     * @return the revision
     */
    @Nullable
    DriveEntry getRevision( String revisionID );

    /**
     * Get recent or actual revision ID of the current entry.
     *
     * @return rev id
     */
    @Nonnull
    String getRevisionID();

    /**
     * Checks if this instance is head revision. If {@code false} than there is an other newer revision.
     *
     * @return {@code true} for head
     */
    boolean isHead();

    /**
     * Restore revision of the head revision. The return entry can be the current entry but also an new instance with
     * some modification in the layer is possible. Entry is the file/folder which has now the information after the
     * restore.
     *
     * @param revisionID the revision id which have to be restored
     * @return restored entry
     */
    @Nullable
    DriveEntry restore( String revisionID );
}
