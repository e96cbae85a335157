// Stand-in for the host platform: a search request for an index: expressions that must all match, and a result limit.
package com.inet.search.command;

import java.util.Map;
import java.util.Set;

import com.inet.search.SearchTag;

/**
 * A search: all expressions must match.
 */
public class SearchCommand
{
    private final AndSearchExpression expression;

    private int resultLimit = -1;

    /**
     * @param expressions the expressions; all must match
     */
    public SearchCommand( SearchExpression... expressions )
    {
        this.expression = new AndSearchExpression( expressions );
    }

    /**
     * A command with one condition.
     * @param tag the tag name
     * @param operator the operator
     * @param value the value
     */
    public SearchCommand( String tag, SearchCondition.SearchTermOperator operator, Object value )
    {
        this( new SearchCondition( tag, operator, value ) );
    }

    /**
     * @param limit the maximum number of results, negative or 0 for no limit
     */
    public void setResultLimit( int limit )
    {
        this.resultLimit = limit;
    }

    /**
     * @return the maximum number of results, negative or 0 for no limit
     */
    public int getResultLimit()
    {
        return resultLimit;
    }

    /**
     * @return the expression of the command
     */
    public SearchExpression getSearchExpression()
    {
        return expression;
    }

    /**
     * Whether an entry matches.
     * @param data the tag values of the entry
     * @param tags the tags of the index by name
     * @param matchedFields receives the names of the matched tags
     * @return true if it matches
     */
    public boolean matches( Map<String, Object> data, Map<String, SearchTag> tags, Set<String> matchedFields )
    {
        return expression.matches( data, tags, matchedFields );
    }
}
