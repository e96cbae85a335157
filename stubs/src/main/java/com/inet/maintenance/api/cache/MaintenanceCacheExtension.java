// Stand-in for the host platform: an entry of the maintenance cache page that shows a cache's state and offers its action.
package com.inet.maintenance.api.cache;

/**
 * A cache shown on the maintenance cache page.
 */
public interface MaintenanceCacheExtension
{
    /**
     * @return the action of the cache
     */
    MaintenanceCacheAction getCacheAction();

    /**
     * @return the localized title
     */
    String getTitle();

    /**
     * @return the localized description
     */
    String getDescription();

    /**
     * @return the state of the cache as text
     */
    String getDetailsMessage();

    /**
     * @return a link to details, or null
     */
    String getDetailsLink();

    /**
     * @return true while the page should poll for changes
     */
    boolean getNeedsPolling();

    /**
     * @return the progress 0..100, or -1 for none
     */
    int getProgress();
}
