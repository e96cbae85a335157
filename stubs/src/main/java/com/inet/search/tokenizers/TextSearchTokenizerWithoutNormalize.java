// Stand-in for the host platform: a tokenizer for names: splits at white space only and keeps the words as they are
// apart from the case, so "report.rpt" stays one token.
package com.inet.search.tokenizers;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Words of a text split at white space.
 */
public class TextSearchTokenizerWithoutNormalize implements SearchTokenizer
{
    /** The shared instance. */
    public static final TextSearchTokenizerWithoutNormalize DEFAULT = new TextSearchTokenizerWithoutNormalize();

    @Override
    public Set<String> tokens( Object value, int languageCode )
    {
        Set<String> result = new LinkedHashSet<>();
        collect( value, result );
        return result;
    }

    private static void collect( Object value, Set<String> result )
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
        String text = value.toString().trim();
        if( !text.isEmpty() ) {
            result.add( text.toLowerCase( Locale.ROOT ) );
        }
        for( String word : text.split( "\\s+" ) ) {
            if( !word.isEmpty() ) {
                result.add( word.toLowerCase( Locale.ROOT ) );
            }
        }
    }
}
