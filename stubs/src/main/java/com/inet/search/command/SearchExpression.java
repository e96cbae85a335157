// Stand-in for the host platform: a part of a search command that an index entry matches or not.
package com.inet.search.command;

import java.util.Map;
import java.util.Set;

import com.inet.search.SearchTag;

/**
 * A condition on the data of an index entry.
 */
public abstract class SearchExpression
{
    /**
     * Whether the data of an entry matches.
     * @param data the tag values of the entry (tag name to value)
     * @param tags the tags of the index by name
     * @param matchedFields receives the names of the tags that matched
     * @return true if the entry matches
     */
    public abstract boolean matches( Map<String, Object> data, Map<String, SearchTag> tags, Set<String> matchedFields );
}
