package com.inet.drive.webgui.server.data;

import com.inet.annotations.JsonData;

/**
 * The request to get suggestions
 */
@JsonData
public class LoadSuggestionsRequest
{

    /**
     * Both fields are only filled from JSON; the class has no constructor or setters.
     */
    private String searchTerm;

    private String pollingID;

    /**
     * @return searchTerm
     */
    public String getSearchTerm()
    {
        return searchTerm;
    }

    /**
     * @return pollingID
     */
    public String getPollingId()
    {
        return pollingID;
    }
}
