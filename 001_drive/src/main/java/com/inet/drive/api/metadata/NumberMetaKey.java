package com.inet.drive.api.metadata;

import com.inet.annotations.InternalApi;
import com.inet.drive.DrivePlugin;
import com.inet.drive.api.feature.MetaKey;
import com.inet.search.SearchDataType;
import com.inet.search.SearchTag;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * For format of Numbers
 */
@InternalApi
public class NumberMetaKey extends MetaKey<Number> {

    /**
     * Must not be null, because switching on a null String throws a NullPointerException.
     */
    @Nonnull
    private final String unitName;

    /**
     * Creates a new {@link MetaKey} with a specified unit. The number will be displayed with the unit.
     *
     * @param key corresponding key for the metadata field.
     * @param unitName A text that describes the unit that the number is in
     * @param useInSearch if the key is used in search or not.
     * @param displayInDetails if the key is displayed in details overview.
     * @param appendForEachUIEntry if the key is appended to each UI entry
     */
    public NumberMetaKey( @Nonnull String key, @Nonnull String unitName, boolean useInSearch, boolean displayInDetails, boolean appendForEachUIEntry ) {
        super( key, useInSearch, displayInDetails, appendForEachUIEntry );
        this.unitName = unitName;
    }

    @Override
    public @Nonnull String getLabel() {
        return DrivePlugin.MSG_SERVER.getMsg( "meta.key." + getKey() );
    }

    @Override
    public @Nonnull String formatValue( @Nullable Number v ) {
        if( v == null ) {
            return "";
        }

        // Only the unit "px" selects the "numberformat.nospace" message. Every other unit uses the
        // regular message, and both get the number and the unit as arguments.
        switch( unitName ) {
            case "px":
                return DrivePlugin.MSG_SERVER.getMsg( "meta.key.numberformat.nospace", v, unitName );
            default:
                return DrivePlugin.MSG_SERVER.getMsg( "meta.key.numberformat", v, unitName );
        }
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
