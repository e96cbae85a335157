package com.inet.drive.webgui.server.data;

import com.inet.annotations.JsonData;

import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;

/**
 * The details dialog content
 */
@JsonData
public class GetEntryDetailsResponse
{

    /**
     * The id of the entry, used to match the response to the request
     */
    private String id;

    /**
     * The main data
     */
    private DriveGuiEntry entry;

    /**
     * The timestamp of the entry
     */
    private long lastmodified;

    /**
     * extensions for the entry
     */
    private List<DetailsPanelExtensionDescription> extensions;

    /**
     * Extension data for the entry
     */
    private Map<String, Object> data;

    /**
     * @param entry to display
     * @param lastmodified timestamp
     * @param extensions descriptions
     * @param data for the extensions
     */
    public GetEntryDetailsResponse( DriveGuiEntry entry, long lastmodified,
                                    List<DetailsPanelExtensionDescription> extensions, Map<String, Object> data )
    {
        super();
        // The id is copied from the entry so the client can match the response to its request.
        // entry must be non-null.
        this.id = entry.getId();
        this.entry = entry;
        this.lastmodified = lastmodified;
        this.extensions = extensions;
        this.data = data;
    }

    /**
     * @return the id
     */
    public String getId()
    {
        return id;
    }

    /**
     * @return the lastmodified
     */
    public long getLastmodified()
    {
        return lastmodified;
    }

    /**
     * @return the extensions
     */
    public List<DetailsPanelExtensionDescription> getExtensions()
    {
        return extensions;
    }

    /**
     * @return the data
     */
    public Map<String, Object> getData()
    {
        return data;
    }

    @Nonnull
    @Override
    public String toString()
    {
        // entry has no getter and is read only by serialization and here.
        return entry.getType() + " " + entry.getName();
    }
}
