// Stand-in for the host platform: is told when an index starts and ends a full re-indexing.
package com.inet.search.index;

/**
 * Listener for the re-indexing of an index.
 * @param <T> the type of the ids
 */
public abstract class SearchResultListener<T>
{
    /**
     * Called before a full re-indexing starts.
     */
    protected void onBeforeReindex()
    {
    }

    /**
     * Called after a full re-indexing ended.
     */
    protected void onAfterReindex()
    {
    }

    final void fireBeforeReindex()
    {
        onBeforeReindex();
    }

    final void fireAfterReindex()
    {
        onAfterReindex();
    }
}
