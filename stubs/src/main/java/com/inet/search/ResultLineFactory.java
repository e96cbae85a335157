// Stand-in for the host platform: builds the two display lines of a search hit from the hit's index data.
package com.inet.search;

import java.util.Map;

/**
 * Display lines of a search hit.
 */
public interface ResultLineFactory
{
    /**
     * @param cacheEntry the index data of the hit (tag name to value)
     * @return the first line
     */
    String getFirstResultLine( Map<String, Object> cacheEntry );

    /**
     * @param cacheEntry the index data of the hit (tag name to value)
     * @return the second line or null
     */
    String getSecondResultLine( Map<String, Object> cacheEntry );
}
