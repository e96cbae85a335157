package com.inet.drive.api.feature;

import com.inet.annotations.InternalApi;
import com.inet.drive.api.DriveEntry;
import com.inet.drive.api.mount.MountDescription;
import com.inet.id.GUID;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Feature to access the mount information.
 * <p>
 * This feature is an internal API and might be changed in future releases.
 * </p>
 */
@InternalApi
public interface Mount extends DriveFeature
{

    /**
     * {@inheritDoc}
     */
    @Override
    default @Nonnull String getExtensionName()
    {
        // The fixed extension name of the mount feature. getDescription, getProviderKey,
        // getOriginID and getEntry must never return null. getLinkID, getOwner and getChild may
        // return null, and a null link ID means the mount does not point elsewhere.
        return "mount";
    }

    /**
     * Get the mount DriveDescription for this entry.
     *
     * @return the mount DriveDescription
     */
    @Nonnull
    public MountDescription getDescription();

    /**
     * Get the ID of this DriveProvider.
     *
     * @return the ID of this DriveProvider.
     */
    @Nonnull
    public String getProviderKey();

    /**
     * @return id +/- separator
     */
    @Nonnull
    String getOriginID();

    /**
     * Get the link ID of this mount. A mount with a LinkID points to another place specified by this LinkID.
     *
     * @return id +/- separator
     */
    @Nullable
    String getLinkID();

    /**
     * Return true if this mount is the root of a link.
     *
     * @return true if this entry is a link root.
     */
    boolean isLinkRoot();

    /**
     * Get the guid of the user who creates this entry. This is the owner of the mount entry.
     *
     * @return the guid of the user who creates this entry.
     */
    @Nullable
    public GUID getOwner();

    /**
     * Get a Mount child or the mount root.
     *
     * @return a Mount child or the mount root
     */
    @Nullable
    public Mount getChild();

    /**
     * Get the entry to the remote location that is visible to this user.
     *
     * @return the entry
     */
    @Nonnull
    public DriveEntry getEntry();
}
