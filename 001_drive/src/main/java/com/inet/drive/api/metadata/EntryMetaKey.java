package com.inet.drive.api.metadata;

import com.inet.annotations.InternalApi;
import com.inet.drive.DrivePlugin;
import com.inet.drive.api.feature.MetaKey;
import com.inet.search.SearchDataType;
import com.inet.search.SearchTag;
import com.inet.search.tokenizers.GuidTokenizer;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * MetaKey for drive entry IDs.
 */
@InternalApi
public class EntryMetaKey extends MetaKey<@Nonnull String> {

    /**
     * Create a new {@link MetaKey} for drive entry IDs.
     *
     * @param key corresponding key for the metadata field.
     * @param useInSearch if the key is used in search or not.
     * @param displayInDetails if the key is displayed in details overview.
     */
    public EntryMetaKey( @Nonnull String key, boolean useInSearch, boolean displayInDetails ) {
        super( key, useInSearch, displayInDetails );
    }

    @Override
    public @Nonnull String getLabel() {
        return DrivePlugin.MSG_SERVER.getMsg( "meta.key." + getKey() );
    }

    @Override
    public @Nonnull String formatValue( @Nullable String v ) {
        // toString on a String returns the same text; null becomes an empty string.
        return v != null ? v.toString() : "";
    }

    @Override
    public @Nullable SearchTag getSearchTag() {
        // The tag is built once, as an ID search type with a GuidTokenizer, and only for
        // searchable keys. Later calls go to the superclass.
        if( isUseInSearch() && searchTag == null ) {
            searchTag = new SearchTag( getKey(), SearchDataType.ID, false, new GuidTokenizer(), 1000,
                    new MetaKey.LabelSupplier( this ), false );
            return searchTag;
        }
        return super.getSearchTag();
    }
}
