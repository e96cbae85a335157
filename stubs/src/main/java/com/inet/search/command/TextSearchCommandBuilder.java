// Stand-in for the host platform: turns the text a user types into a search command. Each word (or "quoted phrase")
// must be contained in some tag of the entry; "TAG:value" restricts a word to the tag of that name.
package com.inet.search.command;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.inet.search.SearchTag;
import com.inet.search.index.IndexSearchEngine;

/**
 * Builds a command from a search text.
 */
public class TextSearchCommandBuilder
{
    private static final Pattern TERM = Pattern.compile( "(?:([\\p{L}\\p{N}_]+):)?(?:\"([^\"]*)\"|(\\S+))" );

    private final IndexSearchEngine<?> engine;

    private final String text;

    /**
     * @param engine the index the command is for (its tags are known for "TAG:value" terms)
     * @param text the text
     */
    public TextSearchCommandBuilder( IndexSearchEngine<?> engine, String text )
    {
        this.engine = engine;
        this.text = text == null ? "" : text;
    }

    /**
     * @return the command
     */
    public SearchCommand build()
    {
        List<SearchExpression> conditions = new ArrayList<>();
        Matcher m = TERM.matcher( text );
        while( m.find() ) {
            String tagName = m.group( 1 );
            String phrase = m.group( 2 ) != null ? m.group( 2 ) : m.group( 3 );
            SearchTag tag = tagName == null || engine == null ? null : engine.getTag( tagName );
            if( tagName != null && tag == null ) {
                phrase = tagName + ":" + phrase;
            }
            if( phrase.trim().isEmpty() ) {
                continue;
            }
            conditions.add( new SearchCondition( tag == null ? null : tag.getTag(), SearchCondition.SearchTermOperator.Contains, phrase.trim() ) );
        }
        return new SearchCommand( conditions.toArray( new SearchExpression[conditions.size()] ) );
    }
}
