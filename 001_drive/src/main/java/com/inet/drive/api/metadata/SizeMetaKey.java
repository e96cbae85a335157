package com.inet.drive.api.metadata;

import com.inet.drive.DrivePlugin;
import com.inet.drive.api.feature.MetaKey;
import com.inet.drive.webgui.server.details.FileSizeFormatter;
import com.inet.search.SearchDataType;
import com.inet.search.SearchTag;

import javax.annotation.Nullable;

/**
 * Meta key for sizes. The values are formatted as file sizes.
 */
public class SizeMetaKey extends MetaKey<Number> {

    /**
     * @param key to create for
     * @param useInSearch if true it is used for regular text search
     * @param displayInDetails true if it should be displayed in details page
     */
    public SizeMetaKey (String key, boolean useInSearch, boolean displayInDetails) {
        super( key, useInSearch, displayInDetails );
    }

    @Override
    public String getLabel() {
        return DrivePlugin.MSG_SERVER.getMsg( "meta.key." + getKey() );
    }

    @Override
    public String formatValue( Number value ) {
        // Truncates the number to long and renders it as a file size. Unlike UnitMetaKey, a null
        // value throws NullPointerException.
        return FileSizeFormatter.formatSize( value.longValue() );
    }

    @Override
    @Nullable
    public SearchTag getSearchTag() {
        if( isUseInSearch() && searchTag == null) {
            // Sizes are indexed with the Long data type. The tag is built once and cached; after
            // that the superclass answers.
            searchTag = new SearchTag( getKey(), SearchDataType.Long, false, 0, new LabelSupplier( this ) );
            return searchTag;
        }
        return super.getSearchTag( );
    }

}
