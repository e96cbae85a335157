// Stand-in for the host platform: the kind of values a search tag holds; decides how values are compared.
package com.inet.search;

/**
 * Kinds of tag values.
 */
public enum SearchDataType
{
    /** Texts. */
    String,
    /** Ids, compared as a whole. */
    ID,
    /** Whole numbers. */
    Long,
    /** Points in time (milliseconds). */
    Date,
    /** Integer keys with display names (see SearchTag.getMapData). */
    IntegerMap;

    /**
     * @return whether values are compared as numbers
     */
    public boolean isNumeric()
    {
        return this == Long || this == Date || this == IntegerMap;
    }
}
