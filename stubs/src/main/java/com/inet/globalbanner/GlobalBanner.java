// Stand-in for the host platform: a banner that the web UI shows above the applications (e.g. "search index is
// being rebuilt").
package com.inet.globalbanner;

import com.inet.id.GUID;

/**
 * A banner of the web UI.
 */
public interface GlobalBanner
{
    /**
     * Kinds of banners.
     */
    enum BannerType
    {
        /** Information. */
        info,
        /** Warning. */
        warning,
        /** Error. */
        error
    }

    /**
     * A link in a banner.
     */
    class BannerLink
    {
        private final String text;

        private final String url;

        /**
         * @param text the link text
         * @param url the target
         */
        public BannerLink( String text, String url )
        {
            this.text = text;
            this.url = url;
        }

        /**
         * @return the link text
         */
        public String getText()
        {
            return text;
        }

        /**
         * @return the target
         */
        public String getUrl()
        {
            return url;
        }
    }

    /**
     * @return the kind of banner
     */
    BannerType getBannerType();

    /**
     * @return the unique name of the banner
     */
    String getExtensionName();

    /**
     * @param pathInfo the path of the application
     * @return whether the banner shows in that application
     */
    boolean isVisibleInApp( String pathInfo );

    /**
     * @return a link or null
     */
    BannerLink getLink();

    /**
     * @param userId the user, may be null
     * @return whether the user sees the banner
     */
    boolean isAvailableForUser( GUID userId );

    /**
     * @return the text
     */
    String getText();
}
