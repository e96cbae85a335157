package com.inet.drive.api.feature;

import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * The ShareFeature interface allows to manage the shares of a <code>DriveEntry</code>.
 */
public interface ShareFeature extends DriveFeature {

    @Override
    default @Nonnull String getExtensionName() {
        // Fixed extension name for sharing. The share data and the anonymous links are managed
        // through this one feature, and implementations inherit the name unless they override it.
        return "share";
    }
    
    /**
     * Set the shareData for a DriveEntry.
     *
     * @param shareData the shareData is used to share a DriveEntry. If null, remove shareData for this DriveEntry.
     */
    void setShareData(@Nullable ShareData shareData);

    /**
     * Returns the current ShareData for this DriveEntry.
     * 
     * @return the current ShareData for this DriveEntry or null, if not exist.
     */
    @Nullable ShareData getShareData();

    /**
     * Add a link that can be used to get access to the DriveEntry.
     * 
     * @param link the link to add.
     */
    void addAnonymLink( @Nonnull ShareAnonymLink link );

    /**
     * Remove a share with a given id.
     * 
     * @param id the id of the share
     */
    void removeShare( @Nonnull String id );

    /**
     * Remove all shares.
     */
    void clearShares();

    /**
     * Replace the ShareAnonymLink with the same ID in the list of ShareAnonymLinks by the given one.
     * 
     * @param targetLink the changed ShareAnonymLink.
     */
    void updateAnonymLink( @Nonnull ShareAnonymLink targetLink );

    /**
     * Returns a list of all links.
     * 
     * @return a list of ShareAnonymLink that belongs to this DriveEntry.
     */
    public @Nonnull List<@Nonnull ShareAnonymLink> getAnonymLinks();
}
