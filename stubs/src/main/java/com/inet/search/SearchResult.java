// Stand-in for the host platform: the hits of a search, best first, and whether the result limit cut them off.
package com.inet.search;

import java.util.ArrayList;
import java.util.List;

/**
 * Hits of a search.
 * @param <T> the type of the ids
 */
public class SearchResult<T>
{
    private final List<SearchResultEntry<T>> entries;

    private final boolean partial;

    /**
     * @param entries the hits
     * @param partialResult true if there were more hits than the limit
     */
    public SearchResult( List<SearchResultEntry<T>> entries, boolean partialResult )
    {
        this.entries = new ArrayList<>( entries );
        this.partial = partialResult;
    }

    /**
     * @return the hits
     */
    public List<SearchResultEntry<T>> getEntries()
    {
        return entries;
    }

    /**
     * @return whether there were more hits than the limit
     */
    public boolean isPartialResult()
    {
        return partial;
    }
}
