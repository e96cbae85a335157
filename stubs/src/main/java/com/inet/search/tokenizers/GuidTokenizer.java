// Stand-in for the host platform: a tokenizer that keeps the whole value (an id, a path, a number) as one token.
package com.inet.search.tokenizers;

import java.util.Collections;
import java.util.Set;

/**
 * The whole value, as it is, is the only token.
 */
public class GuidTokenizer implements SearchTokenizer
{
    @Override
    public Set<String> tokens( Object value, int languageCode )
    {
        if( value == null ) {
            return Collections.emptySet();
        }
        return Collections.singleton( value.toString() );
    }
}
