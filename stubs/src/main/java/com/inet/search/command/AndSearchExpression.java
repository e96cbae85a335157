// Stand-in for the host platform: a search expression that matches when all its parts match.
package com.inet.search.command;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.inet.search.SearchTag;

/**
 * All parts must match; an empty expression matches every entry.
 */
public class AndSearchExpression extends SearchExpression
{
    private final List<SearchExpression> parts = new ArrayList<>();

    /**
     * Creates an expression with the given parts.
     * @param parts the parts
     */
    public AndSearchExpression( SearchExpression... parts )
    {
        for( SearchExpression part : parts ) {
            add( part );
        }
    }

    /**
     * @param part another part
     */
    public void add( SearchExpression part )
    {
        parts.add( part );
    }

    /**
     * @return the parts
     */
    public List<SearchExpression> getParts()
    {
        return parts;
    }

    @Override
    public boolean matches( Map<String, Object> data, Map<String, SearchTag> tags, Set<String> matchedFields )
    {
        for( SearchExpression part : parts ) {
            if( !part.matches( data, tags, matchedFields ) ) {
                return false;
            }
        }
        return true;
    }
}
