// Stand-in for the host platform: chooses the entries, tags and number of suggested values.
package com.inet.search;

import java.util.Collection;
import java.util.function.Predicate;

/**
 * Filter for suggested values.
 * @param <T> the type of the ids
 */
public abstract class SuggestedValuesFilter<T>
{
    /**
     * @return the entries whose values may be suggested
     */
    public abstract Predicate<T> getCondition();

    /**
     * @return the tags whose values are suggested
     */
    public abstract Collection<SearchTag> getSearchTags();

    /**
     * @return the maximum number of suggestions
     */
    public abstract int getMaxValues();
}
