// Stand-in for the host platform: one search suggestion as sent to the web GUI.
package com.inet.remote.gui.shared.model;

import com.inet.search.SuggestedValue;

/**
 * A search suggestion for the client.
 */
public class SuggestedEntry
{
    private String value;

    private String tag;

    private int count;

    /**
     * @param suggestion the suggestion of the search engine
     */
    public SuggestedEntry( SuggestedValue<?> suggestion )
    {
        this.value = suggestion.getValue();
        this.tag = suggestion.getTag() == null ? null : suggestion.getTag().getTag();
        this.count = suggestion.getCount();
    }

    /**
     * @return the suggested text
     */
    public String getValue()
    {
        return value;
    }

    /**
     * @return the key of the search tag that the value belongs to
     */
    public String getTag()
    {
        return tag;
    }

    /**
     * @return how often the value occurs
     */
    public int getCount()
    {
        return count;
    }
}
