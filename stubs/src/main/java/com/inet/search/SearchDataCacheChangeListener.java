// Stand-in for the host platform: receives the changes of a search data source (the index registers one).
package com.inet.search;

import java.util.Map;

/**
 * Changes of the entries of a data cache.
 * @param <T> the type of the ids
 */
public interface SearchDataCacheChangeListener<T>
{
    /**
     * An entry was added, or tag values were added to it.
     * @param id the entry
     * @param data tag values to set
     */
    void entryAdded( T id, Map<String, Object> data );

    /**
     * Tag values were removed from an entry.
     * @param id the entry
     * @param data the tags to remove (with their old values)
     */
    void entryRemoved( T id, Map<String, Object> data );

    /**
     * The entry is gone.
     * @param id the entry
     */
    void entryRemovedCompletely( T id );

    /**
     * Tag values of an entry changed.
     * @param id the entry
     * @param oldData the old values
     * @param newData the new values; tags only in oldData are removed
     */
    void entryChanged( T id, Map<String, Object> oldData, Map<String, Object> newData );
}
