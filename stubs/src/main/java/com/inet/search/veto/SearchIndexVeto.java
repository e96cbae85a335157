// Stand-in for the host platform: the start-up state of a search index (starting, finished, failed), which the host
// uses to hold back work that needs the index.
package com.inet.search.veto;

import com.inet.search.index.IndexSearchEngine;

/**
 * Start-up state of an index.
 */
public class SearchIndexVeto
{
    /**
     * States of the index.
     */
    public enum Status
    {
        /** Not started. */
        NotStarted,
        /** Initialization runs. */
        Starting,
        /** Ready. */
        Finished,
        /** Initialization failed. */
        Failed
    }

    private final String name;

    private volatile Status status = Status.NotStarted;

    private volatile IndexSearchEngine<?> engine;

    /**
     * @param name the name of the index
     */
    public SearchIndexVeto( String name )
    {
        this.name = name;
    }

    /**
     * @param engine the index that starts
     */
    public void setStatusToStartingInitOfIndex( IndexSearchEngine<?> engine )
    {
        this.engine = engine;
        status = Status.Starting;
    }

    /**
     * The index is ready.
     */
    public void setStatusToFinishedInitOfIndex()
    {
        status = Status.Finished;
    }

    /**
     * The index could not be started.
     */
    public void setStatusToFailedInitOfIndex()
    {
        status = Status.Failed;
    }

    /**
     * @return the state
     */
    public Status getStatus()
    {
        return status;
    }

    /**
     * @return the index, null before the start
     */
    public IndexSearchEngine<?> getEngine()
    {
        return engine;
    }

    /**
     * @return the name of the index
     */
    public String getName()
    {
        return name;
    }
}
