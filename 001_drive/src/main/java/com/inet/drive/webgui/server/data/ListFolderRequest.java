package com.inet.drive.webgui.server.data;

import com.inet.annotations.JsonData;

import javax.annotation.Nonnull;

/**
 * The request to list all entries in a directory in a range
 */
@JsonData
public class ListFolderRequest
{

    /**
     * The folder id
     */
    @Nonnull
    private String id;

    /**
     * The range of the window
     */
    private int windowSize;

    /**
     * The sort key value
     */
    private String sortBy = "name";

    /**
     * The sort direction
     */
    private boolean ascending = true;

    /**
     * If true, not to update the cache but to reload it
     */
    private boolean reload = false;

    /**
     * @param id to list
     * @param windowSize size of the window to list
     * @param sortBy sort criteria
     * @param isAsc sort direction
     * @param reload re-create the cache
     */
    public ListFolderRequest( @Nonnull String id, int windowSize, String sortBy, boolean isAsc, boolean reload )
    {
        // Field initializers run before this body, so the defaults for sortBy, ascending and
        // reload survive only through the private constructor. A null sortBy passed here stays
        // null.
        this.id = id;
        this.windowSize = windowSize;
        this.sortBy = sortBy;
        this.ascending = isAsc;
        this.reload = reload;
    }

    /**
     * Only JSON
     */
    private ListFolderRequest()
    {
        // only JSON
    }

    /**
     * @return the id
     */
    public @Nonnull String getId()
    {
        // @Nonnull holds only after this constructor or after deserialization has filled id; the
        // private constructor leaves it null.
        return id;
    }

    /**
     * @return the windowSize
     */
    public int getWindowSize()
    {
        // Defaults to 0 when created through the private constructor and not set by
        // deserialization.
        return windowSize;
    }

    /**
     * @return the sortBy
     */
    public String getSortBy()
    {
        return sortBy;
    }

    /**
     * @return the ascending
     */
    public boolean isAscending()
    {
        return ascending;
    }

    /**
     * @return true to reload the cache
     */
    public boolean isReload()
    {
        return reload;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public @Nonnull
    String toString()
    {
        // ascending and reload are not printed.
        return id + ", sort by " + sortBy + ", window " + windowSize;
    }
}
