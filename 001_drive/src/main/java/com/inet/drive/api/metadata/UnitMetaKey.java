package com.inet.drive.api.metadata;

import com.inet.drive.DrivePlugin;
import com.inet.drive.api.feature.MetaKey;
import com.inet.search.SearchDataType;
import com.inet.search.SearchTag;

import javax.annotation.Nullable;

/**
 * Meta key for numbers with a unit.<br>
 * It adds a suffix to all values.
 */
public class UnitMetaKey extends MetaKey<Number> {

    /**
     * Appended to the value with no separator, so value 72 with suffix " dpi" gives "72 dpi".
     */
    private String suffix;

    /**
     * @param key to create for
     * @param suffix to add after the value
     * @param useInSearch if true it is used for regular text search
     * @param displayInDetails true if it should be displayed in details page
     */
    public UnitMetaKey (String key, String suffix, boolean useInSearch, boolean displayInDetails) {
        super( key, useInSearch, displayInDetails );
        this.suffix = suffix;
    }

    @Override
    public String getLabel() {
        return DrivePlugin.MSG_SERVER.getMsg( "meta.key." + getKey() );
    }

    @Override
    public String formatValue( Number value ) {
        // A null value gives an empty string without the suffix. Other values use Number.toString,
        // so 2.5 with "px" gives "2.5px".
        return value != null ? value.toString() + suffix : "";
    }

    @Override
    @Nullable
    public SearchTag getSearchTag() {
        if( isUseInSearch() && searchTag == null) {
            // Search indexes the raw number as Long; the suffix only affects display.
            searchTag = new SearchTag( getKey(), SearchDataType.Long, false, 0, new LabelSupplier( this ) );
            return searchTag;
        }
        return super.getSearchTag( );
    }

}
