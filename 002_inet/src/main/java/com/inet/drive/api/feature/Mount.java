package com.inet.drive.api.feature;

import com.inet.annotations.InternalApi;
import com.inet.drive.api.DriveEntry;
import com.inet.drive.api.mount.MountDescription;
import com.inet.id.GUID;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Mounted Folder
 *
 */
@InternalApi
public interface Mount extends DriveFeature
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
        // Fixed feature name that every Mount implementation inherits. It must stay distinct from
        // the other feature names, such as "folder" or "link".
        return "mount";
    }

    /**
     *
     * @return the given mount description
     */
    @Nonnull
    MountDescription getDescription();

    /**
     *
     * @return the provider key which can be used to get the provider to lock the MountDescription
     */
    @Nonnull
    String getProviderKey();

    /**
     *
     * @return the origin id
     */
    @Nonnull
    String getOriginID();

    /**
     *
     * @return a linkID if this mount has been referenced by a link
     */
    @Nullable
    String getLinkID();

    /**
     * Checks whether this mount is the root of a link.
     *
     * @return true if this is the link root
     */
    boolean isLinkRoot();

    /**
     * If the driveEntry this feature belongs to represents a link or share and is the link root, the owner of the link or
     * share is returned (maybe null in case of an anonymous link).
     *
     * @return the owner guid. null if this and all parents of this are not links.
     */
    @Nullable
    GUID getOwner();

    /**
     *
     * @return get a possible child defined by link origin
     */
    @Nullable
    Mount getChild();

    /**
     *
     * @return get the drive entry this feature belongs to
     */
    @Nonnull
    DriveEntry getEntry();
}
