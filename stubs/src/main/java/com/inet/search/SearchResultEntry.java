// Stand-in for the host platform: one hit of a search: the id of the entry, the tags that matched and its display
// lines.
package com.inet.search;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A search hit.
 * @param <T> the type of the ids
 */
@SuppressWarnings( "rawtypes" )
public interface SearchResultEntry<T> extends Comparable
{
    /**
     * @return the id of the entry
     */
    T getId();

    /**
     * @return the names of the tags that matched
     */
    Set<String> getMatchedFields();

    /**
     * @param value the display name (first line) of the hit
     */
    void setDisplayName( Comparable value );

    /**
     * @param includedFields the tags whose values form the first line when no display name is set
     */
    void setFieldsInculdeInDisplayName( List<String> includedFields );

    /**
     * @param fieldForSecondResultLine the tag whose value is the second line
     */
    void setFieldKeyForSecondResultLine( String fieldForSecondResultLine );

    /**
     * @param factory builds both lines
     */
    void setResultLinesFactory( ResultLineFactory factory );

    /**
     * @return the second line or null
     */
    String getSecondResultLine();

    /**
     * @return the first line
     */
    String getFirstResultLine();

    /**
     * @param cacheEntry the index data of the hit
     */
    void setCacheEntry( Map<String, Object> cacheEntry );
}
