// Stand-in for the host platform: a value of a search tag offered as completion of a search term.
package com.inet.search;

/**
 * A suggested value.
 * @param <T> the type of the ids of the index
 */
public class SuggestedValue<T>
{
    private final SearchTag tag;

    private final String value;

    private final int count;

    /**
     * @param tag the tag of the value
     * @param value the value
     * @param count the number of entries with this value
     */
    public SuggestedValue( SearchTag tag, String value, int count )
    {
        this.tag = tag;
        this.value = value;
        this.count = count;
    }

    /**
     * @return the tag of the value
     */
    public SearchTag getTag()
    {
        return tag;
    }

    /**
     * @return the value
     */
    public String getValue()
    {
        return value;
    }

    /**
     * @return the number of entries with this value
     */
    public int getCount()
    {
        return count;
    }
}
