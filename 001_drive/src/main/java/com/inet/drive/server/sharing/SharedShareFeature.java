/*
 * Wraps a ShareFeature so that each read and change runs inside ShareManager.withShareId, giving
 * the underlying feature the share context for its permission checks. SharedDriveEntry hands this
 * wrapper out whenever the share feature is requested.
 */
package com.inet.drive.server.sharing;

import com.inet.drive.api.feature.ShareAnonymLink;
import com.inet.drive.api.feature.ShareData;
import com.inet.drive.api.feature.ShareFeature;

import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * The {@link ShareFeature} for a shared entry.
 */
public class SharedShareFeature implements ShareFeature {

    /**
     * Share context applied to every delegated call except removeShare.
     */
    private final String shareId;

    private final ShareFeature delegate;

    /**
     * @param shareId the id of the share
     * @param delegate delegate
     */
    public SharedShareFeature( String shareId, ShareFeature delegate )
    {
        this.shareId = shareId;
        this.delegate = delegate;
    }

    @Override
    public void setShareData( @Nullable ShareData shareData )
    {
        // Mutating calls have no result, so each lambda returns null to fit the ContextTask
        // signature.
        ShareManager.withShareId( shareId, (ShareManager.ContextTask<Object>)() -> {
            delegate.setShareData( shareData );
            return null;
        } );
    }

    @Override
    public @Nullable ShareData getShareData()
    {
        return ShareManager.withShareId( shareId, (ShareManager.ContextTask<ShareData>)delegate::getShareData );
    }

    @Override
    public void addAnonymLink( @Nonnull ShareAnonymLink link )
    {
        ShareManager.withShareId( shareId, (ShareManager.ContextTask<Object>)() -> {
            delegate.addAnonymLink( link );
            return null;
        } );
    }

    @Override
    public void removeShare( @Nonnull String id )
    {
        // Runs under the id being removed rather than this wrapper's own share id.
        ShareManager.withShareId( id, (ShareManager.ContextTask<Object>)() -> {
            delegate.removeShare(id);
            return null;
        } );
    }

    @Override
    public void clearShares()
    {
        ShareManager.withShareId( shareId, (ShareManager.ContextTask<Object>)() -> {
            delegate.clearShares();
            return null;
        } );

    }

    @Override
    public void updateAnonymLink( @Nonnull ShareAnonymLink link )
    {
        ShareManager.withShareId( shareId, (ShareManager.ContextTask<Object>)() -> {
            delegate.updateAnonymLink( link );
            return null;
        } );
    }

    @Override
    public @Nonnull List<@Nonnull ShareAnonymLink> getAnonymLinks()
    {
        // The list is whatever the delegate returns; only the call itself is scoped.
        return ShareManager.withShareId( shareId, (ShareManager.ContextTask<List<ShareAnonymLink>>)delegate::getAnonymLinks );
    }
}
