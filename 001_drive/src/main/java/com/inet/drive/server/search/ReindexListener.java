/*
 * Shows a warning banner in the drive app while the search index is rebuilt. The before-reindex
 * hook clears indexReady and registers the banner, and the after-reindex hook sets the flag again
 * and unregisters the banner under the same extension name. Both actions take effect only when the
 * "remotegui" plugin is loaded.
 */
package com.inet.drive.server.search;

import com.inet.drive.DrivePlugin;
import com.inet.globalbanner.GlobalBanner;
import com.inet.globalbanner.GlobalBannerManager;
import com.inet.id.GUID;
import com.inet.plugin.Executable;
import com.inet.plugin.ServerPluginManager;
import com.inet.search.index.SearchResultListener;
import com.inet.usersandgroups.api.user.UserManager;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Listener for the remotegui and add a GlobalBanner if a reindex is running
 */
public class ReindexListener extends SearchResultListener<String>
{
    /**
     * False from the before-reindex hook until the after-reindex hook runs.
     */
    private boolean indexReady = true;
    
    /**
     * {@inheritDoc}
     */
    @Override
    protected void onBeforeReindex()
    {
        indexReady = false;
        setReindexBanner( true );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onAfterReindex()
    {
        indexReady = true;
        setReindexBanner( false );
    }
    
    private void setReindexBanner( boolean active ) 
    {
        // The Executable is created and run only when the "remotegui" plugin is loaded; otherwise
        // no banner is added or removed.
        ServerPluginManager.getInstance().runIfPluginLoaded( "remotegui", ( ) -> {
            return new Executable()
            {
                public void execute()
                {
                    if( !active ) {
                        // Unregisters by the same name that getExtensionName returns, which pairs
                        // removal with the registration below.
                        GlobalBannerManager.getInstance().unregisterGlobalBanner( "drive.reIndexActive" );
                    } else {
                        GlobalBannerManager.getInstance().registerGlobalBanner( new GlobalBanner()
                        {
                            @Override
                            public @Nonnull GlobalBanner.BannerType getBannerType()
                            { 
                                return BannerType.warning;
                            }
                            
                            @Override
                            public @Nonnull String getExtensionName()
                            {
                                return "drive.reIndexActive";
                            }
        
                            @Override
                            public boolean isVisibleInApp( @Nonnull String pathInfo )
                            {
                                // Only the exact path "/drive" shows the banner.
                                return "/drive".equals( pathInfo );
                            }
        
                            @Override
                            public @Nullable BannerLink getLink()
                            {
                                return null;
                            }
        
                            @Override
                            public boolean isAvailableForUser( @Nullable GUID userId )
                            {
                                // A null user never sees the banner; otherwise the banner is shown
                                // only if an account can be found for the ID.
                                if( userId == null ) {
                                    return false;
                                }
                                return UserManager.getInstance().getUserAccount( userId ) != null;
                            }
                
                            @Override
                            public @Nonnull String getText()
                            {
                                return DrivePlugin.MSG_SERVER.getMsg( "reIndexActive" );
                            }
                        } );
                    }
                }
            };
        } );
    }

}
