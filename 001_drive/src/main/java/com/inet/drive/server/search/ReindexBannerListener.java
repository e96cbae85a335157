/*
 * Shows a warning banner in the /drive app while the search index is being rebuilt, and removes it
 * when the rebuild ends. Each reindex hook first sets the ready flag and then calls updateBanner.
 * updateBanner hands its work to runIfPluginLoaded for the "remotegui" plugin. That work either
 * registers an anonymous banner or unregisters it by the extension name "drive.reIndexActive".
 */
package com.inet.drive.server.search;

import com.inet.drive.DrivePlugin;
import com.inet.id.GUID;
import com.inet.plugin.Executable;
import com.inet.plugin.ServerPluginManager;
import com.inet.globalbanner.GlobalBanner;
import com.inet.globalbanner.GlobalBannerManager;
import com.inet.search.index.SearchResultListener;
import com.inet.usersandgroups.api.user.UserManager;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class ReindexBannerListener extends SearchResultListener<String>
{

    /**
     * True outside a rebuild, and false between onBeforeReindex and onAfterReindex.
     */
    private boolean indexReady = true;

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onBeforeReindex()
    {
        indexReady = false;
        updateBanner( true );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onAfterReindex()
    {
        indexReady = true;
        updateBanner( false );
    }

    private void updateBanner( final boolean active )
    {
        ServerPluginManager.getInstance().runIfPluginLoaded( "remotegui", new Executable()
        {

            @Override
            public void execute( )
            {
                if( !active )
                {
                    // Removal goes by name, so this string must match what getExtensionName
                    // returns, or the banner would stay after the rebuild.
                    GlobalBannerManager.getInstance().unregisterGlobalBanner( "drive.reIndexActive" );
                    return;
                }
                GlobalBannerManager.getInstance().registerGlobalBanner( new GlobalBanner()
                {
                    @Nonnull
                    @Override
                    public String getExtensionName( )
                    {
                        return "drive.reIndexActive";
                    }

                    @Override
                    public boolean isVisibleInApp( @Nonnull String pathOfCurrentApp )
                    {
                        return "/drive".equals( pathOfCurrentApp );
                    }

                    @Nullable
                    @Override
                    public BannerLink getLink( )
                    {
                        return null;
                    }

                    @Override
                    public boolean isAvailableForUser( @Nullable GUID user )
                    {
                        // Only a non-null GUID that resolves to an existing user account sees the
                        // banner, so a GUID whose account lookup returns null gets false.
                        if( user == null )
                        {
                            return false;
                        }
                        if( UserManager.getInstance().getUserAccount( user ) == null )
                        {
                            return false;
                        }
                        return true;
                    }

                    @Nonnull
                    @Override
                    public String getText( )
                    {
                        // The text is looked up under "reIndexActive" in the plugin's server
                        // messages on each call rather than stored when the banner is registered.
                        return DrivePlugin.MSG_SERVER.getMsg( "reIndexActive" );
                    }

                    @Nonnull
                    @Override
                    public BannerType getBannerType( )
                    {
                        return BannerType.warning;
                    }
                } );
            }
        } );
    }

}
