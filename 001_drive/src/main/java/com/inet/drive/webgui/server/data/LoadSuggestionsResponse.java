package com.inet.drive.webgui.server.data;

import com.inet.annotations.JsonData;
import com.inet.remote.gui.shared.model.SuggestedEntry;

import java.util.ArrayList;

/**
 * Model to represent suggestions to the client
 */
@JsonData
public class LoadSuggestionsResponse
{

    private ArrayList<SuggestedEntry> values;

    /**
     * @param values
     */
    public LoadSuggestionsResponse( ArrayList<SuggestedEntry> values )
    {
        // The list is stored as passed, so later changes to it show up in the response.
        this.values = values;
    }

}
