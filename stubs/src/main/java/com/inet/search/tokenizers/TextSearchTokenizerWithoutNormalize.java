// Stand-in for the host platform: a tokenizer for names: splits at white space only and keeps the words as they are
// apart from the case, so "report.rpt" stays one token.
package com.inet.search.tokenizers;

import java.util.Locale;
import java.util.Set;

/**
 * Words of a text split at white space.
 */
public class TextSearchTokenizerWithoutNormalize extends TextSearchTokenizer
{
    /** The shared instance. */
    public static final TextSearchTokenizerWithoutNormalize DEFAULT = new TextSearchTokenizerWithoutNormalize();

    /**
     * Adds the tokens of one text: the whole text and its words split at white space, in lower case.
     * @param text the text of a single value
     * @param result the tokens
     */
    @Override
    protected void addWords( String text, Set<String> result )
    {
        String trimmed = text.trim();
        if( !trimmed.isEmpty() ) {
            result.add( trimmed.toLowerCase( Locale.ROOT ) );
        }
        for( String word : trimmed.split( "\\s+" ) ) {
            if( !word.isEmpty() ) {
                result.add( word.toLowerCase( Locale.ROOT ) );
            }
        }
    }
}
