package com.inet.drive.api.metadata;

import com.inet.annotations.InternalApi;
import com.inet.drive.DrivePlugin;
import com.inet.drive.api.feature.MetaKey;
import com.inet.search.SearchDataType;
import com.inet.search.SearchTag;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Formatter for a number {@link MetaKey}.
 *
 */
@InternalApi
public class NumberMetaKey extends MetaKey<Number> {

    /**
     * Also chooses the message used by formatValue.
     */
    @Nonnull
    private final String unit;

    /**
     * @param key
     * @param unit will be appended to the number value to form a unit
     * @param useInSearch true if the value of this key should be added to the searchable index
     * @param displayInDetails true if the value of this key should be displayed in the details view
     * @param appendForEachUIEntry true if the value of this key should be shown for each file/folder in the file
     *            structure view
     */
    public NumberMetaKey( @Nonnull String key, @Nonnull String unit, boolean useInSearch, boolean displayInDetails,
            boolean appendForEachUIEntry )
    {
        super( key, useInSearch, displayInDetails, appendForEachUIEntry );
        this.unit = unit;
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

        // Only "px" uses the "meta.key.numberformat.nospace" message. Every other unit, including
        // an empty one, uses "meta.key.numberformat"; both receive the value and the unit.
        switch( unit )
        {
            case "px":
                return DrivePlugin.MSG_SERVER.getMsg( "meta.key.numberformat.nospace", value, unit );
            default:
                return DrivePlugin.MSG_SERVER.getMsg( "meta.key.numberformat", value, unit );
        }
    }


    @Override
    @Nullable
    public SearchTag getSearchTag()
    {
        if( isUseInSearch() && searchTag == null )
        {
            // Indexed as Long even though the value may be any Number.
            searchTag = new SearchTag( getKey(), SearchDataType.Long, false, 0, new MetaKey.LabelSupplier( this ) );
            return searchTag;
        }
        return super.getSearchTag();
    }
}
