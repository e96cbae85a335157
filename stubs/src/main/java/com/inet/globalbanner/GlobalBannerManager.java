// Stand-in for the host platform: holds the banners that are currently shown in the web UI.
package com.inet.globalbanner;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.inet.id.GUID;

/**
 * The current banners, by name.
 */
public class GlobalBannerManager
{
    private static final GlobalBannerManager INSTANCE = new GlobalBannerManager();

    private final Map<String, GlobalBanner> banners = new ConcurrentHashMap<>();

    /**
     * @return the manager
     */
    public static GlobalBannerManager getInstance()
    {
        return INSTANCE;
    }

    /**
     * Shows a banner (replaces one with the same name).
     * @param banner the banner
     */
    public void registerGlobalBanner( GlobalBanner banner )
    {
        banners.put( banner.getExtensionName(), banner );
    }

    /**
     * Removes a banner.
     * @param name the name of the banner
     */
    public void unregisterGlobalBanner( String name )
    {
        banners.remove( name );
    }

    /**
     * @param pathInfo the path of the application
     * @param userId the user
     * @return the banners that user sees in that application
     */
    public List<GlobalBanner> getBanners( String pathInfo, GUID userId )
    {
        List<GlobalBanner> result = new ArrayList<>();
        for( GlobalBanner banner : banners.values() ) {
            if( banner.isVisibleInApp( pathInfo ) && banner.isAvailableForUser( userId ) ) {
                result.add( banner );
            }
        }
        return result;
    }
}
