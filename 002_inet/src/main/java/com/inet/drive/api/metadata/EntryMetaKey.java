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
 * Formatter for a DriveEntry id meta key.
 *
 */
@InternalApi
public class EntryMetaKey extends MetaKey<@Nonnull String> {

    /**
     * @param key
     * @param useInSearch true if the value of this key should be added to the searchable index
     * @param displayInDetails true if the value of this key should be displayed in the details view
     */
    public EntryMetaKey( @Nonnull String key, boolean useInSearch, boolean displayInDetails )
    {
        // Uses the base constructor without the appendForEachUIEntry flag.
        super( key, useInSearch, displayInDetails );
    }


    @Override
    @Nonnull
    public String getLabel()
    {
        return DrivePlugin.MSG_SERVER.getMsg( "meta.key." + getKey() );
    }


    @Override
    @Nonnull
    public String formatValue( @Nullable String value )
    {
        return value != null ? value.toString() : "";
    }


    @Override
    @Nullable
    public SearchTag getSearchTag()
    {
        if( isUseInSearch() && searchTag == null )
        {
            // Created once, on the first call while searchable, as an ID type split by
            // GuidTokenizer. Later calls go to the base class.
            searchTag = new SearchTag( getKey(), SearchDataType.ID, false, new GuidTokenizer(), 1000, new MetaKey.LabelSupplier( this ), false );
            return searchTag;
        }
        return super.getSearchTag();
    }
}
