package com.inet.drive.api.metadata;

import com.inet.annotations.InternalApi;
import com.inet.drive.DrivePlugin;
import com.inet.drive.api.feature.MetaKey;
import com.inet.search.SearchTag;
import com.inet.search.tokenizers.SearchTokenizer;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Generic implementation of a MetaKey-Tag in Meta Manager.<br>
 */
@InternalApi
public class DefaultMetaKey<T> extends MetaKey<@Nonnull T> {

    /**
     * Stays null when the constructor without a tokenizer is used. The search tag then comes from
     * the superclass.
     */
    private SearchTokenizer searchTokenizer;

    /**
     * Creates a new {@link MetaKey} without a tokenizer.
     *
     * @param key corresponding key for the metadata field.
     * @param useInSearch if the key is used in search or not.
     * @param displayInDetails if the key is displayed in details overview.
     * @param appendForEachUIEntry if the key is appended to each UI entry
     */
    public DefaultMetaKey( @Nonnull String key, boolean useInSearch, boolean displayInDetails, boolean appendForEachUIEntry ) {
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
    public DefaultMetaKey( @Nonnull String key, boolean useInSearch, boolean displayInDetails, boolean appendForEachUIEntry,
            @Nonnull SearchTokenizer searchTokenizer ) {
        this( key, useInSearch, displayInDetails, appendForEachUIEntry );
        // Set after the delegating constructor has run, because this(...) must be the first
        // statement.
        this.searchTokenizer = searchTokenizer;
    }

    @Override
    public @Nonnull String getLabel() {
        return DrivePlugin.MSG_SERVER.getMsg( "meta.key." + getKey() );
    }

    @Override
    public @Nonnull String formatValue( @Nullable T v ) {
        // The value is shown through toString; null becomes an empty string.
        return v != null ? v.toString() : "";
    }

    @Override
    public @Nullable SearchTag getSearchTag() {
        // Without a tokenizer, the superclass alone decides on the search tag.
        if( searchTokenizer == null ) {
            return super.getSearchTag();
        }
        // Checked before the cache, so a non-searchable key returns null even when a tag is
        // already cached.
        if( !isUseInSearch() ) {
            return null;
        }
        if( searchTag == null ) {
            // Built with this key's tokenizer on the first searchable call and cached in the
            // inherited searchTag field.
            searchTag = new SearchTag( getKey(), searchTokenizer, 0, new MetaKey.LabelSupplier( this ) );
        }
        return searchTag;
    }
}
