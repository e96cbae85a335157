package com.inet.drive.api.metadata;

import com.inet.annotations.InternalApi;
import com.inet.drive.DrivePlugin;
import com.inet.drive.api.feature.MetaKey;
import com.inet.drive.webgui.server.details.SizeFormatter;
import com.inet.search.SearchDataType;
import com.inet.search.SearchTag;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Formatter for a file size meta key.
 *
 */
@InternalApi
public class FileSizeMetaKey extends MetaKey<@Nonnull Number> {

    /**
     * @param key
     * @param useInSearch true if the value of this key should be added to the searchable index
     * @param displayInDetails true if the value of this key should be displayed in the details view
     */
    public FileSizeMetaKey( @Nonnull String key, boolean useInSearch, boolean displayInDetails )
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
    public String formatValue( @Nullable Number value )
    {
        if( value == null )
        {
            return "";
        }
        // longValue drops any fraction, e.g. 1.9 is formatted as 1.
        return SizeFormatter.format( value.longValue() );
    }


    @Override
    @Nullable
    public SearchTag getSearchTag()
    {
        if( isUseInSearch() && searchTag == null )
        {
            // Created once, on the first call while searchable, with data type Long. Later calls
            // go to the base class.
            searchTag = new SearchTag( getKey(), SearchDataType.Long, false, 0, new MetaKey.LabelSupplier( this ) );
            return searchTag;
        }
        return super.getSearchTag();
    }
}
