package com.inet.drive.server.sharing;

import com.inet.drive.api.feature.ShareAnonymLink;
import com.inet.drive.api.feature.ShareData;
import com.inet.drive.api.feature.ShareFeature;
import com.inet.drive.server.persistence.PersistencePermissionChecker;

import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Delegates every ShareFeature call with this share id set in PersistencePermissionChecker for the length of
 * the call. The finally block resets it to null, not to an earlier value, so a call nested inside
 * another share-scoped call also clears the outer context.
 */
public class ShareFeatureWrapper implements ShareFeature {

    private final String shareId;

    private final ShareFeature feature;

    /**
     * @param shareId the id of the shared entry
     * @param feature the {@link ShareFeature} of the shared entry
     */
    public ShareFeatureWrapper(String shareId, ShareFeature feature) {
        this.shareId = shareId;
        this.feature = feature;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setShareData(@Nullable ShareData shareData) {
        try {
            PersistencePermissionChecker.setCurrentShareId( shareId );
            feature.setShareData( shareData );
        } finally {
            PersistencePermissionChecker.setCurrentShareId( null );
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public @Nullable ShareData getShareData() {
        // The share data is read under the share id. The context is already reset when the caller
        // uses the result.
        try {
            PersistencePermissionChecker.setCurrentShareId( shareId );
            return feature.getShareData();
        } finally {
            PersistencePermissionChecker.setCurrentShareId( null );
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void addAnonymLink(@Nonnull ShareAnonymLink link) {
        try {
            PersistencePermissionChecker.setCurrentShareId( shareId );
            feature.addAnonymLink( link );
        } finally {
            PersistencePermissionChecker.setCurrentShareId( null );
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void removeShare(@Nonnull String id) {
        try {
            PersistencePermissionChecker.setCurrentShareId( shareId );
            feature.removeShare( id );
        } finally {
            PersistencePermissionChecker.setCurrentShareId( null );
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void clearShares() {
        try {
            PersistencePermissionChecker.setCurrentShareId( shareId );
            feature.clearShares();
        } finally {
            PersistencePermissionChecker.setCurrentShareId( null );
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void updateAnonymLink(@Nonnull ShareAnonymLink link) {
        try {
            PersistencePermissionChecker.setCurrentShareId( shareId );
            feature.updateAnonymLink( link );
        } finally {
            PersistencePermissionChecker.setCurrentShareId( null );
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public @Nonnull List<@Nonnull ShareAnonymLink> getAnonymLinks() {
        // The link list is fetched under the share id. Anything done with it after return runs
        // without the context.
        try {
            PersistencePermissionChecker.setCurrentShareId( shareId );
            return feature.getAnonymLinks();
        } finally {
            PersistencePermissionChecker.setCurrentShareId( null );
        }
    }
}
