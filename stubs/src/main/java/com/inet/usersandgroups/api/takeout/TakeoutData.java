// Stand-in for the host platform: the data export of one module for a user.
package com.inet.usersandgroups.api.takeout;

import java.util.ArrayList;
import java.util.List;

/**
 * One module's part of a user's data export.
 */
public class TakeoutData
{
    private final String label;

    private final String description;

    private final List<TakeoutDataEntry> entries;

    /**
     * @param label the label of the module
     * @param description a description, may be null
     * @param entries the entries
     */
    public TakeoutData( String label, String description, List<TakeoutDataEntry> entries )
    {
        this.label = label;
        this.description = description;
        this.entries = new ArrayList<>( entries );
    }

    /**
     * @return the label
     */
    public String getLabel()
    {
        return label;
    }

    /**
     * @return the description, may be null
     */
    public String getDescription()
    {
        return description;
    }

    /**
     * @return the entries
     */
    public List<TakeoutDataEntry> getEntries()
    {
        return entries;
    }
}
