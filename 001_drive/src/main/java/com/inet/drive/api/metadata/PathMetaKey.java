package com.inet.drive.api.metadata;

import com.inet.annotations.InternalApi;
import com.inet.search.tokenizers.GuidTokenizer;

import java.util.Set;

import javax.annotation.Nonnull;

/**
 * MetaKey implementation of a PATH-Tag in metadata.<br>
 */
@InternalApi
public class PathMetaKey extends DefaultMetaKey<@Nonnull String> {

    /**
     * Creates a new MetaKey of type {@link String} with name 'PATH'.
     */
    public PathMetaKey() {
        // Key "PATH" is searchable, shown in details and not appended to UI entries. Paths are
        // tokenized without their leading slash.
        super( "PATH", true, true, false, new PathTokenizer() );
    }

    /**
     * Tokenizer that ignores a leading slash of the path.
     */
    private static class PathTokenizer extends GuidTokenizer {
        @Override
        public Set<String> tokens( Object value, int languageCode ) {
            if( value != null ) {
                // Values must be Strings; any other non-null type fails with a ClassCastException.
                String path = (String)value;
                // Only one leading slash is removed: "/a/b" becomes "a/b", and "//a" becomes "/a".
                if( path.startsWith( "/" ) ) {
                    path = path.substring( 1 );
                }
                return super.tokens( path, languageCode );
            }
            return super.tokens( value, languageCode );
        }
    }

}
