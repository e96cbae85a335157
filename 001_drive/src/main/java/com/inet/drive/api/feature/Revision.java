package com.inet.drive.api.feature;

import com.inet.annotations.InternalApi;
import com.inet.drive.api.DriveEntry;

import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Version of a {@link DriveFeature} which enables revision handling
 * <p>
 * This feature is an internal API and might be changed in future releases.
 * </p>
 */
@InternalApi
public interface Revision extends DriveFeature
{

    /**
     * {@inheritDoc}
     */
    @Override
    default @Nonnull String getExtensionName()
    {
        // The fixed extension name of the revision feature. getRevision and restore may return
        // null. For getRevision, null means no revision with that ID exists. getRevisions never
        // returns null.
        return "revision";
    }

    /**
     * Get a list of all available revisions.
     *
     * @return a list of all revisions this entry has
     */
    @Nonnull
    List<RevisionEntry> getRevisions();

    /**
     * Get a historic revision of this entry.
     * <p>
     * If there is no such revision null is returned.
     * </p>
     *
     * @param revisionID the id of the requested revision
     * @return a historic revision of this entry or null
     */
    @Nullable
    DriveEntry getRevision( String revisionID );

    /**
     * Get the revision id of this entry.
     *
     * @return the revision id of this entry
     */
    @Nonnull
    String getRevisionID();

    /**
     * True if this entry is the head revision
     *
     * @return true if this entry is the head revision
     */
    boolean isHead();

    /**
     * Restore an older revision.
     *
     * @param revisionID the to restored revision of this entry
     * @return the new entry that is a restored revision of the head
     */
    @Nullable
    DriveEntry restore( String revisionID );

}
