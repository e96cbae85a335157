// Stand-in for the host platform: a condition "tag operator value" of a search command; a null tag means any text tag
// (free text search).
package com.inet.search.command;

import java.util.Collection;
import java.util.Map;
import java.util.Set;

import com.inet.search.SearchDataType;
import com.inet.search.SearchTag;

/**
 * Compares the value of one tag (or of any tag) with a value.
 */
public class SearchCondition extends SearchExpression
{
    /**
     * How the stored value is compared with the condition value.
     */
    public enum SearchTermOperator
    {
        /** Equal (a null condition value: the tag has no value). */
        Equals,
        /** Not equal (a null condition value: the tag has a value). */
        Unequals,
        /** The stored value contains the text. */
        Contains,
        /** The stored value starts with the text. */
        StartsWith,
        /** Greater than. */
        GT,
        /** Greater than or equal. */
        GE,
        /** Less than. */
        LT,
        /** Less than or equal. */
        LE
    }

    private final String tag;

    private final SearchTermOperator operator;

    private final Object value;

    private final boolean phrase;

    /**
     * @param tag the tag name, null for any tag
     * @param operator the operator
     * @param value the value, may be null for Equals and Unequals
     */
    public SearchCondition( String tag, SearchTermOperator operator, Object value )
    {
        this( tag, operator, value, false );
    }

    /**
     * @param tag the tag name, null for any tag
     * @param operator the operator
     * @param value the value, may be null for Equals and Unequals
     * @param phrase true if the value is one phrase (the stand-in never splits condition values; values are compared
     *            with the whole stored value and with its tokens)
     */
    public SearchCondition( String tag, SearchTermOperator operator, Object value, boolean phrase )
    {
        this.tag = tag;
        this.operator = operator;
        this.value = value;
        this.phrase = phrase;
    }

    /**
     * @return the tag name or null for any tag
     */
    public String getTag()
    {
        return tag;
    }

    /**
     * @return the operator
     */
    public SearchTermOperator getOperator()
    {
        return operator;
    }

    /**
     * @return the value
     */
    public Object getValue()
    {
        return value;
    }

    @Override
    public boolean matches( Map<String, Object> data, Map<String, SearchTag> tags, Set<String> matchedFields )
    {
        if( tag != null ) {
            if( matchesTag( tag, data.get( tag ), tags ) ) {
                matchedFields.add( tag );
                return true;
            }
            return false;
        }
        if( operator == SearchTermOperator.Unequals ) {
            for( Map.Entry<String, Object> e : data.entrySet() ) {
                if( !matchesTag( e.getKey(), e.getValue(), tags ) ) {
                    return false;
                }
            }
            return true;
        }
        boolean found = false;
        for( Map.Entry<String, Object> e : data.entrySet() ) {
            SearchTag known = tags.get( e.getKey() );
            if( known != null && known.getDataType() != SearchDataType.String ) {
                continue; // a free text term looks at text tags only, not at ids, numbers or dates
            }
            if( matchesTag( e.getKey(), e.getValue(), tags ) ) {
                matchedFields.add( e.getKey() );
                found = true;
            }
        }
        return found;
    }

    private boolean matchesTag( String tagName, Object stored, Map<String, SearchTag> tags )
    {
        boolean empty = stored == null || ( stored instanceof Collection && ((Collection<?>)stored).isEmpty() ) || "".equals( stored );
        SearchTag searchTag = tags.get( tagName );
        if( searchTag == null ) {
            searchTag = new SearchTag( tagName, null, 0, null );
        }
        switch( operator ) {
            case Equals:
                if( value == null ) {
                    return empty;
                }
                return !empty && searchTag.isEqual( value, stored, phrase );
            case Unequals:
                if( value == null ) {
                    return !empty;
                }
                return empty || !searchTag.isEqual( value, stored, phrase );
            case Contains:
                return !empty && value != null && searchTag.isPhraseContainsIn( SearchTag.normalize( SearchTag.text( value ) ), stored );
            case StartsWith:
                return !empty && value != null && searchTag.isStartingWith( value, stored, phrase );
            case GT:
                return !empty && value != null && searchTag.compare( value, stored ) > 0;
            case GE:
                return !empty && value != null && searchTag.compare( value, stored ) >= 0;
            case LT:
                return !empty && value != null && searchTag.compare( value, stored ) < 0;
            case LE:
                return !empty && value != null && searchTag.compare( value, stored ) <= 0;
            default:
                return false;
        }
    }

    @Override
    public String toString()
    {
        return ( tag == null ? "*" : tag ) + " " + operator + " " + value;
    }
}
