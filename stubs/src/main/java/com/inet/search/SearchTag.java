// Stand-in for the host platform: a named field of a search index (e.g. "NAME", "PATH") with its data type and
// tokenizer; it decides how a condition value matches a stored value.
package com.inet.search;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.Locale;
import java.util.Map;
import java.util.function.Supplier;

import com.inet.search.tokenizers.GuidTokenizer;
import com.inet.search.tokenizers.SearchTokenizer;
import com.inet.search.tokenizers.TextSearchTokenizer;

/**
 * A field of a search index.
 */
public class SearchTag
{
    private final String tag;

    private final SearchDataType dataType;

    private final SearchTokenizer tokenizer;

    private final int weight;

    private final Supplier<?> displayName;

    /**
     * A text tag with its own tokenizer.
     * @param tag the name
     * @param tokenizer the tokenizer
     * @param weight the weight of a hit in this tag for the order of results (higher first)
     * @param displayName supplies the display name, may be null
     */
    public SearchTag( String tag, SearchTokenizer tokenizer, int weight, Supplier<?> displayName )
    {
        this( tag, SearchDataType.String, false, tokenizer, weight, displayName, false );
    }

    /**
     * A tag with a data type and the standard tokenizer of that type.
     * @param tag the name
     * @param dataType the data type
     * @param hidden flag of the host's UI (not used by the stand-in)
     * @param weight the weight of a hit in this tag
     * @param displayName supplies the display name, may be null
     */
    public SearchTag( String tag, SearchDataType dataType, boolean hidden, int weight, Supplier<?> displayName )
    {
        this( tag, dataType, hidden, null, weight, displayName, false );
    }

    /**
     * A tag with a data type and tokenizer.
     * @param tag the name
     * @param dataType the data type
     * @param hidden flag of the host's UI (not used by the stand-in)
     * @param tokenizer the tokenizer
     * @param weight the weight of a hit in this tag
     */
    public SearchTag( String tag, SearchDataType dataType, boolean hidden, SearchTokenizer tokenizer, int weight )
    {
        this( tag, dataType, hidden, tokenizer, weight, null, false );
    }

    /**
     * A tag with all properties.
     * @param tag the name
     * @param dataType the data type
     * @param hidden flag of the host's UI (not used by the stand-in)
     * @param tokenizer the tokenizer, null for the standard one of the data type
     * @param weight the weight of a hit in this tag
     * @param displayName supplies the display name, may be null
     * @param suggest flag of the host's UI (not used by the stand-in)
     */
    public SearchTag( String tag, SearchDataType dataType, boolean hidden, SearchTokenizer tokenizer, int weight, Supplier<?> displayName, boolean suggest )
    {
        this.tag = tag;
        this.dataType = dataType;
        this.tokenizer = tokenizer != null ? tokenizer : dataType == SearchDataType.String ? TextSearchTokenizer.DEFAULT : new GuidTokenizer();
        this.weight = weight;
        this.displayName = displayName;
    }

    /**
     * @return the name of the tag
     */
    public String getTag()
    {
        return tag;
    }

    /**
     * @return the data type
     */
    public SearchDataType getDataType()
    {
        return dataType;
    }

    /**
     * @return the tokenizer
     */
    public SearchTokenizer getTokenizer()
    {
        return tokenizer;
    }

    /**
     * @return the weight of a hit in this tag
     */
    public int getWeight()
    {
        return weight;
    }

    /**
     * @return the display name
     */
    public String getDisplayName()
    {
        Object name = displayName == null ? null : displayName.get();
        return name == null ? tag : name.toString();
    }

    /**
     * The display names of the integer keys of an IntegerMap tag.
     * @return the map, null if the tag has none
     */
    public Map<Integer, String> getMapData()
    {
        return null;
    }

    /**
     * Normalizes a search phrase or value for comparison.
     * @param text the text
     * @return lower case text
     */
    public static String normalize( String text )
    {
        return text.toLowerCase( Locale.ROOT );
    }

    /**
     * Whether the stored value contains the (normalized) phrase: one of its tokens or its whole text contains it.
     * @param normalizePhrase the phrase, normalized
     * @param val the stored value (may be a collection)
     * @return true if contained
     */
    public boolean isPhraseContainsIn( String normalizePhrase, Object val )
    {
        if( val == null ) {
            return false;
        }
        if( val instanceof Collection ) {
            for( Object o : (Collection<?>)val ) {
                if( isPhraseContainsIn( normalizePhrase, o ) ) {
                    return true;
                }
            }
            return false;
        }
        for( String token : tokenizer.tokens( val, 0 ) ) {
            if( normalize( token ).contains( normalizePhrase ) ) {
                return true;
            }
        }
        return normalize( text( val ) ).contains( normalizePhrase );
    }

    /**
     * Whether the stored value equals the condition value: numerically for number types, otherwise the whole text or
     * one of its tokens (as the tag's tokenizer makes them, e.g. a path without its leading slash) equals it, ignoring
     * case.
     * @param value the condition value, not null
     * @param val the stored value, not null
     * @param phrase true if the condition value is one phrase (the stand-in never splits condition values)
     * @return true if equal
     */
    public boolean isEqual( Object value, Object val, boolean phrase )
    {
        if( val instanceof Collection ) {
            for( Object o : (Collection<?>)val ) {
                if( isEqual( value, o, phrase ) ) {
                    return true;
                }
            }
            return false;
        }
        if( dataType.isNumeric() ) {
            BigDecimal a = number( value );
            BigDecimal b = number( val );
            if( a != null && b != null ) {
                return a.compareTo( b ) == 0;
            }
        }
        String wanted = normalize( text( value ) );
        if( normalize( text( val ) ).equals( wanted ) ) {
            return true;
        }
        return tokenizer.tokens( val, 0 ).stream().anyMatch( token -> normalize( token ).equals( wanted ) );
    }

    /**
     * Whether the stored value starts with the condition value (whole text or one of its tokens), ignoring case.
     * @param value the condition value, not null
     * @param val the stored value, not null
     * @param phrase true if the condition value is one phrase (the stand-in never splits condition values)
     * @return true if it starts with it
     */
    public boolean isStartingWith( Object value, Object val, boolean phrase )
    {
        if( val instanceof Collection ) {
            for( Object o : (Collection<?>)val ) {
                if( isStartingWith( value, o, phrase ) ) {
                    return true;
                }
            }
            return false;
        }
        String wanted = normalize( text( value ) );
        if( normalize( text( val ) ).startsWith( wanted ) ) {
            return true;
        }
        for( String token : tokenizer.tokens( val, 0 ) ) {
            if( normalize( token ).startsWith( wanted ) ) {
                return true;
            }
        }
        return false;
    }

    /**
     * Compares the stored value with the condition value: numerically if both are numbers, otherwise as texts.
     * @param value the condition value, not null
     * @param val the stored value, not null
     * @return negative, zero or positive like val.compareTo(value)
     */
    public int compare( Object value, Object val )
    {
        BigDecimal a = number( value );
        BigDecimal b = number( val );
        if( a != null && b != null ) {
            return b.compareTo( a );
        }
        return normalize( text( val ) ).compareTo( normalize( text( value ) ) );
    }

    /**
     * @param value a value
     * @return the text of a value; maps and collections give their elements separated by blanks
     */
    public static String text( Object value )
    {
        if( value == null ) {
            return "";
        }
        if( value instanceof Map ) {
            return text( ((Map<?, ?>)value).values() );
        }
        if( value instanceof Collection ) {
            StringBuilder builder = new StringBuilder();
            for( Object o : (Collection<?>)value ) {
                if( builder.length() > 0 ) {
                    builder.append( ' ' );
                }
                builder.append( text( o ) );
            }
            return builder.toString();
        }
        return value.toString();
    }

    private static BigDecimal number( Object value )
    {
        if( value instanceof Number ) {
            return new BigDecimal( value.toString() );
        }
        if( value instanceof java.util.Date ) {
            return BigDecimal.valueOf( ((java.util.Date)value).getTime() );
        }
        if( value != null ) {
            try {
                return new BigDecimal( value.toString().trim() );
            } catch( NumberFormatException e ) {
                return null;
            }
        }
        return null;
    }

    @Override
    public String toString()
    {
        return tag;
    }
}
