// Stand-in for the host platform: thrown by the page cache when a key is not (or no longer) in the cache.
package com.inet.report.cache;

import com.inet.report.ReportException;

/**
 * The key is not in the cache.
 */
public class KeyNotFoundException extends ReportException
{
    /**
     * @param key the missing key
     */
    public KeyNotFoundException( ReportCacheKey key )
    {
        super( "Report not found in cache: " + key, 0 );
    }
}
