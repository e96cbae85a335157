/*
 * Presents a drive entry reached through one share id as a top-level child of the shared-with-me
 * root. The target entry is resolved lazily through ShareManager and is kept only if the caller
 * reaches it through an anonymous link with this id, or through share data with this id that
 * ShareManager lists for the current user. Delegated calls run inside ShareManager.withShareId so
 * the underlying entry sees the share context. Feature lookups hand out share-aware wrappers and
 * filter some features by user access. While the entry cannot be resolved, it reports itself as
 * missing, with a localized deleted name and the path "/".
 */
package com.inet.drive.server.sharing;

import com.inet.drive.DrivePlugin;
import com.inet.drive.api.DriveEntry;
import com.inet.drive.api.DriveIOException;
import com.inet.drive.api.DriveOperationConflictException;
import com.inet.drive.api.OperationProgressListener;
import com.inet.drive.api.feature.Content;
import com.inet.drive.api.feature.DriveFeature;
import com.inet.drive.api.feature.Folder;
import com.inet.drive.api.feature.MetaData;
import com.inet.drive.api.feature.ShareAnonymLink;
import com.inet.drive.api.feature.ShareData;
import com.inet.drive.api.feature.ShareFeature;
import com.inet.drive.api.feature.Thumbnail;
import com.inet.drive.server.persistence.PersistencePermissionChecker;
import com.inet.drive.webgui.server.DriveHolder;
import com.inet.id.GUID;
import com.inet.usersandgroups.api.user.UserAccountScope;
import com.inet.usersandgroups.api.user.UserManager;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Wraps a DriveEntry for access via a specific share.
 */
public class SharedDriveEntry implements DriveEntry {

    /**
     * Identifies the share; getID returns it, so this entry is addressed by share id rather than
     * by the id of the underlying entry.
     */
    private final String shareId;

    /**
     * Holds the delegate after the first successful lookup and access check; while lookup or check
     * fails it stays null, so every later call tries again.
     */
    private DriveEntry cachedEntry;

    SharedDriveEntry( String shareId )
    {
        this.shareId = shareId;
    }

    /**
     * The share id is set on PersistencePermissionChecker only around the lookup and is cleared in
     * the finally block, so it is null afterwards even if the lookup throws. The access check runs
     * after the id has been cleared.
     */
    private @Nullable DriveEntry resolveEntry()
    {
        if( cachedEntry == null )
        {
            try
            {
                PersistencePermissionChecker.setCurrentShareId( shareId );
                cachedEntry = ShareManager.getInstance().resolveShareEntry( shareId );
            }
            finally
            {
                PersistencePermissionChecker.setCurrentShareId( null );
            }
            if( cachedEntry != null )
            {
                // An entry the caller may not reach is discarded, so exists() reports false and
                // the other methods behave as if the entry were deleted.
                if( !hasShareAccess( cachedEntry.getFeature( SHARE ) ) )
                {
                    cachedEntry = null;
                }
            }
        }
        return cachedEntry;
    }

    /**
     * Grants access if any anonymous link of the feature carries this share id, or if the share
     * data carries it and ShareManager lists it among the current user's accessible shares. A null
     * feature denies access. Links and share data are read in a privileged scope, and the per-user
     * check runs after that scope closes.
     */
    private boolean hasShareAccess( @Nullable ShareFeature feature )
    {
        if( feature == null )
        {
            return false;
        }
        boolean shared = false;
        ShareData sharedData;
        try( UserAccountScope scope = UserAccountScope.createPrivileged() )
        {
            // anonymous access
            for( ShareAnonymLink link : feature.getAnonymLinks() )
            {
                if( link.getId().equals( shareId ) )
                {
                    shared = true;
                }
            }
            sharedData = feature.getShareData();
        }
        // shared access (is not supported by anonymous users)
        if( sharedData != null && sharedData.getId().equals( shareId ) )
        {
            // With no logged-in user, share data alone grants nothing, so only the anonymous-link
            // match can allow access.
            GUID currentUserID = UserManager.getInstance().getCurrentUserAccountID();
            if( currentUserID != null )
            {
                if( ShareManager.getInstance().getAccessibleShares( currentUserID ).contains( shareId ) )
                {
                    shared = true;
                }
            }
        }
        return shared;
    }

    @Override
    public @Nonnull String getExtensionName()
    {
        return "share";
    }

    @Override
    public @Nonnull String getName()
    {
        DriveEntry delegate = resolveEntry();
        if( delegate == null )
        {
            // A missing or inaccessible entry yields the localized deleted label instead of
            // throwing.
            return DrivePlugin.MSG_SERVER.getMsg( "driveentry.name.deleted" );
        }
        return ShareManager.withShareId( shareId, (ShareManager.ContextTask<String>)delegate::getName );
    }

    @Override
    public @Nonnull String getDislayName()
    {
        DriveEntry delegate = resolveEntry();
        if( delegate == null )
        {
            return DrivePlugin.MSG_SERVER.getMsg( "driveentry.name.deleted" );
        }
        return ShareManager.withShareId( shareId, (ShareManager.ContextTask<String>)delegate::getDislayName );
    }

    @Override
    public @Nonnull String getPath()
    {
        if( resolveEntry() == null )
        {
            return "/";
        }
        // Uses this wrapper rather than the delegate, so the name and the folder test go through
        // the share-filtered methods. For example, a folder named Reports gets the root's path
        // followed by "Reports/".
        DriveEntry delegate = this;
        return ShareManager.withShareId( shareId, (ShareManager.ContextTask<String>)() -> SharedWithMeRoot.INSTANCE.getPath() + delegate.getName() + (delegate.hasFeature( FOLDER ) ? "/" : "") );
    }

    @Override
    public @Nonnull String getID()
    {
        return shareId;
    }

    @Override
    public long getLastModified() throws DriveIOException
    {
        // Always reports 0, whatever the delegate's modification time is.
        return 0;
    }

    @Override
    public boolean exists()
    {
        return resolveEntry() != null;
    }

    @Override
    public boolean hasFeature( @Nonnull Class<? extends DriveFeature> type ) throws DriveIOException
    {
        DriveEntry delegate = resolveEntry();
        if( delegate == null )
        {
            return false;
        }
        // Delegates to getFeature so the answer matches its filtering: LINK is always false, and
        // FOLDER, CONTENT and THUMBNAIL are false for users without access to the share.
        return getFeature( type ) != null;
    }

    @Override
    public <T extends DriveFeature> @Nullable T getFeature( @Nonnull Class<T> type ) throws DriveIOException
    {
        // Links are never exposed through a share, and this is decided before any lookup.
        if( type == LINK )
        {
            return null;
        }
        DriveEntry delegate = resolveEntry();
        if( delegate == null )
        {
            return null;
        }
        // The mount wrapper is built outside withShareId and is returned for every resolvable
        // entry, even if the delegate has no mount of its own.
        if( type == MOUNT )
        {
            return (T)new SharedMount( shareId, delegate, true );
        }
        return ShareManager.withShareId( shareId, (ShareManager.ThrowingContextTask<T, DriveIOException>)() -> {
            if( type == META_DATA )
            {
                // Metadata is wrapped together with this entry's mount feature. If the delegate
                // has none, control falls through to the plain delegate lookup at the end.
                MetaData metaData = (MetaData)delegate.getFeature( type );
                if( metaData != null )
                {
                    return (T)new SharedMetaData( shareId, this, metaData, getFeature( MOUNT ) );
                }
            }
            if( type == FOLDER || type == CONTENT || type == THUMBNAIL )
            {
                // user must be logged in and the user must have access to this share element
                GUID user = UserManager.getInstance().getCurrentUserAccountID();
                // These three features require a logged-in user that ShareManager grants access to
                // this share, unlike metadata, mount and share features.
                if( user == null || !ShareManager.getInstance().hasAccess( shareId, user ) )
                {
                    return null;
                }
            }
            if( type == FOLDER )
            {
                Folder folder = (Folder)delegate.getFeature( type );
                if( folder != null )
                {
                    return (T)new SharedFolder( shareId, folder );
                }
            }

            if( type == THUMBNAIL )
            {
                Thumbnail thumbnail = (Thumbnail)delegate.getFeature( type );
                if( thumbnail != null )
                {
                    return (T)new SharedThumbnail( shareId, thumbnail );
                }
            }

            if( type == CONTENT )
            {
                Content content = (Content)delegate.getFeature( type );
                if( content != null )
                {
                    return (T)new SharedContent( shareId, content );
                }
            }

            if( type == SHARE )
            {
                ShareFeature share = (ShareFeature)delegate.getFeature( type );
                if( share != null )
                {
                    return (T)new SharedShareFeature( shareId, share );
                }
            }

            if( type == PERMISSIONS )
            {
                // The share id is cleared inside the share context so the EDITOR check below reads
                // the current user's direct drive permissions.
                PersistencePermissionChecker.setCurrentShareId( null );//to get the permissions directly from drive

                // only editors get the permissions, and not for home folders
                if( DriveHolder.getDrive().getPermissionChecker().hasPermission( delegate.getID(), false, "EDITOR" ) && delegate.getMetaData( MetaData.HOMEFOLDER ) == null )
                {
                    return delegate.getFeature( type );
                }

                return null;
            }

            // Every other feature type is returned unwrapped from the delegate, still inside the
            // share context.
            return delegate.getFeature( type );
        } );
    }

    @Override
    public @Nullable DriveEntry getParent()
    {
        // The parent is always the shared-with-me root, whatever the delegate's real location.
        return SharedWithMeRoot.INSTANCE;
    }

    @Override
    public void delete( @Nullable OperationProgressListener listener ) throws DriveOperationConflictException
    {
        // Deleting a missing or inaccessible entry does nothing and raises no conflict.
        DriveEntry delegate = resolveEntry();
        if( delegate == null )
        {
            return;
        }
        ShareManager.withShareId( shareId, (ShareManager.ThrowingContextTask<Object, DriveOperationConflictException>)() -> {
            delegate.delete( listener );
            return null;
        } );

    }
}
