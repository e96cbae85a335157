// Stand-in for the host platform: a tokenizer for texts: splits at everything but letters and digits and makes the
// words lower case.
package com.inet.search.tokenizers;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Words of a text, normalized to lower case.
 */
public class TextSearchTokenizer implements SearchTokenizer
{
    /** The shared instance. */
    public static final TextSearchTokenizer DEFAULT = new TextSearchTokenizer();

    @Override
    public Set<String> tokens( Object value, int languageCode )
    {
        Set<String> result = new LinkedHashSet<>();
        collect( value, result );
        return result;
    }

    private void collect( Object value, Set<String> result )
    {
        if( value == null ) {
            return;
        }
        if( value instanceof Collection ) {
            for( Object o : (Collection<?>)value ) {
                collect( o, result );
            }
            return;
        }
        if( value instanceof Map ) {
            collect( ((Map<?, ?>)value).values(), result );
            return;
        }
        addWords( value.toString(), result );
    }

    /**
     * Adds the tokens of one text: its words.
     * @param text the text of a single value
     * @param result the tokens
     */
    protected void addWords( String text, Set<String> result )
    {
        for( String word : text.split( "[^\\p{L}\\p{N}]+" ) ) {
            if( !word.isEmpty() ) {
                result.add( normalize( word ) );
            }
        }
    }

    /**
     * @param word a word
     * @return the normalized form
     */
    protected String normalize( String word )
    {
        return word.toLowerCase( Locale.ROOT );
    }
}
