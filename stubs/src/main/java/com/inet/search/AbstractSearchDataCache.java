// Stand-in for the host platform: the data source of a search index: iterates the ids of all entries, supplies the
// tag values of one entry and reports changes to its listeners.
package com.inet.search;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Data source of an index.
 * @param <T> the type of the ids
 */
public abstract class AbstractSearchDataCache<T> implements Iterable<T>
{
    private final List<SearchDataCacheChangeListener<T>> listeners = new CopyOnWriteArrayList<>();

    /**
     * @param id the id of an entry
     * @return the tag values of the entry (tag name to value) or null if it does not exist
     */
    @SuppressWarnings( "rawtypes" )
    public abstract Map getCacheEntry( Object id );

    /**
     * @return whether the data source can be used
     */
    public boolean isValid()
    {
        return true;
    }

    /**
     * @return the registered listeners
     */
    public List<SearchDataCacheChangeListener<T>> getListeners()
    {
        return listeners;
    }

    /**
     * @param listener a listener to register
     */
    public void addListener( SearchDataCacheChangeListener<T> listener )
    {
        listeners.add( listener );
    }

    /**
     * @param listener a listener to remove
     */
    public void removeListener( SearchDataCacheChangeListener<T> listener )
    {
        listeners.remove( listener );
    }
}
