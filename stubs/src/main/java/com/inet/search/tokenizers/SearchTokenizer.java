// Stand-in for the host platform: splits a value of a search tag into the tokens that the search index matches.
package com.inet.search.tokenizers;

import java.util.Set;

/**
 * Turns a value into search tokens.
 */
public interface SearchTokenizer
{
    /**
     * @param value the value (never a collection; the index passes elements one by one unless the tag's tokenizer
     *            handles collections itself)
     * @param languageCode a language hint (unused by the stand-in tokenizers)
     * @return the tokens, lower case for the normalizing tokenizers
     */
    Set<String> tokens( Object value, int languageCode );
}
