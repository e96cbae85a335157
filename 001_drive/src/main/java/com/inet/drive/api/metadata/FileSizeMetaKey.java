package com.inet.drive.api.metadata;

import com.inet.annotations.InternalApi;
import com.inet.drive.DrivePlugin;
import com.inet.drive.api.feature.MetaKey;
import com.inet.drive.webgui.server.details.FileSizeFormatter;
import com.inet.search.SearchDataType;
import com.inet.search.SearchTag;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Formatter to format a number as an file size.
 */
@InternalApi
public class FileSizeMetaKey extends MetaKey<@Nonnull Number> {

    /**
     * Creates a new {@link MetaKey}. The number will be displayed as a file size.
     *
     * @param key corresponding key for the metadata field.
     * @param useInSearch if the key is used in search or not.
     * @param displayInDetails if the key is displayed in details overview.
     */
    public FileSizeMetaKey( @Nonnull String key, boolean useInSearch, boolean displayInDetails ) {
        super( key, useInSearch, displayInDetails );
    }

    @Override
    public @Nonnull String getLabel() {
        return DrivePlugin.MSG_SERVER.getMsg( "meta.key." + getKey() );
    }

    @Override
    public @Nonnull String formatValue( @Nullable Number v ) {
        // A null size is shown as an empty string, not as zero.
        if( v == null ) {
            return "";
        }
        // Any Number is truncated to long first, so 1.9 is formatted as 1 byte.
        return FileSizeFormatter.formatFileSize( v.longValue() );

    }
    
    @Override
    public @Nullable SearchTag getSearchTag() {
        if( isUseInSearch() && searchTag == null ) {
            // The tag is built once, as a Long search type, when the key is searchable. Otherwise
            // the superclass decides.
            searchTag = new SearchTag( getKey(), SearchDataType.Long, false, 0, new MetaKey.LabelSupplier( this ) );
            return searchTag;
        }
        return super.getSearchTag();
    }
}
