package com.inet.drive.webgui.server.data;

import com.inet.annotations.JsonData;

import javax.annotation.Nullable;

/**
 * Class to send a single ID value.
 */
@JsonData
public class SingleIDData
{

    /**
     * The no-arg constructor leaves this null, while FolderListRequest passes an empty string.
     */
    private String id;

    /**
     * Empty constructor
     */
    public SingleIDData()
    {
    }

    /**
     * Create a new data object for a single ID value.
     *
     * @param id the value
     */
    public SingleIDData( @Nullable String id )
    {
        this.id = id;
    }

    /**
     * @return the id
     */
    @Nullable
    public String getId()
    {
        return id;
    }

    /**
     * Debug informations.
     */
    @Override
    public String toString()
    {
        // Returns the raw ID, which may be null.
        return id;
    }
}
