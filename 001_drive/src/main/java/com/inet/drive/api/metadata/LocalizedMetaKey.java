package com.inet.drive.api.metadata;

import com.inet.annotations.InternalApi;
import com.inet.http.servlet.ClientLocale;
import com.inet.search.tokenizers.SearchTokenizer;

import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * MetaKey for translated metadata values
 */
@InternalApi
public class LocalizedMetaKey<T> extends DefaultMetaKey<@Nonnull T> {

    /**
     * Create a new {@link MetaKey}.
     *
     * @param key corresponding key for the metadata field.
     * @param useInSearch if the key is used in search or not.
     * @param displayInDetails if the key is displayed in details overview.
     * @param appendForEachUIEntry if the key is appended to each UI entry
     */
    public LocalizedMetaKey( @Nonnull String key, boolean useInSearch, boolean displayInDetails,
            boolean appendForEachUIEntry ) {
        super( key, useInSearch, displayInDetails, appendForEachUIEntry );
    }

    /**
     * Create a new {@link MetaKey}.
     *
     * @param key corresponding key for the metadata field.
     * @param useInSearch if the key is used in search or not.
     * @param displayInDetails if the key is displayed in details overview.
     * @param appendForEachUIEntry if the key is appended to each UI entry
     * @param searchTokenizer the search tokenizer for this meta key
     */
    public LocalizedMetaKey( @Nonnull String key, boolean useInSearch, boolean displayInDetails,
            boolean appendForEachUIEntry, @Nonnull SearchTokenizer searchTokenizer ) {
        super( key, useInSearch, displayInDetails, appendForEachUIEntry, searchTokenizer );
    }

    @Override
    public @Nonnull String formatValue( @Nullable T v ) {
        if( v == null ) {
            return "";
        }

        // Map values are treated as translations keyed by locale string. Any other value falls
        // back to toString formatting.
        if( v instanceof Map ) {
            // The map's keys and values must be Strings; other types fail with a
            // ClassCastException when a translation is read.
            Map<String, String> translations = (Map<String, String>)v;
            // The fallback is the entry stored under the empty key, or an empty string if that
            // entry is missing.
            String fallback = translations.getOrDefault( "", "" );

            String lang = ClientLocale.getThreadLocale().toString();
            String translation = translations.get( lang );
            if( translation == null ) {
                // Only the last segment is dropped, and only once. So "de_DE" falls back to "de",
                // while "en_US_POSIX" falls back to "en_US", never to "en".
                int sep = lang.lastIndexOf( '_' );
                if( sep >= 0 ) {
                    translation = translations.get( lang.substring( 0, sep ) );
                }
            }

            // If neither the full nor the shortened locale matches, the fallback is returned.
            return translation == null ? fallback : translation;
        } else {
            return super.formatValue( v );
        }
    }

}
