package com.inet.drive.api.metadata;

import com.inet.annotations.InternalApi;
import com.inet.drive.DrivePlugin;
import com.inet.drive.api.feature.MetaKey;
import com.inet.http.servlet.ClientLocale;
import com.inet.search.SearchDataType;
import com.inet.search.SearchTag;

import java.text.DateFormat;
import java.util.Date;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Formatter for date-time {@link MetaKey}s
 * The value needs to be a long, representing milliseconds since epoch.
 *
 */
@InternalApi
public class DateTimeMetaKey extends MetaKey<@Nonnull Long> {

    /**
     * @param key
     * @param useInSearch true if the value of this key should be added to the searchable index
     * @param displayInDetails true if the value of this key should be displayed in the details view
     * @param appendForEachUIEntry true if the value of this key should be shown for each file/folder in the file
     *            structure view
     */
    public DateTimeMetaKey( @Nonnull String key, boolean useInSearch, boolean displayInDetails, boolean appendForEachUIEntry )
    {
        super( key, useInSearch, displayInDetails, appendForEachUIEntry );
    }


    @Override
    @Nonnull
    public String getLabel()
    {
        // The label is looked up under "meta.key." plus the key, e.g. key "created" uses
        // "meta.key.created".
        return DrivePlugin.MSG_SERVER.getMsg( "meta.key." + getKey() );
    }


    @Override
    @Nonnull
    public String formatValue( @Nullable Long value )
    {
        // A missing value shows as an empty string instead of a formatted epoch date.
        if( value == null )
        {
            return "";
        }

        // A new DateFormat per call, because DateFormat instances are not thread-safe. It uses
        // medium date and time style in the current thread's client locale.
        return DateFormat.getDateTimeInstance( DateFormat.MEDIUM, DateFormat.MEDIUM,
                ClientLocale.getThreadLocale() ).format( new Date( value.longValue() ) );
    }


    @Override
    @Nullable
    public SearchTag getSearchTag()
    {
        // The tag is built once, on the first call while searchable, with data type Date. All
        // later calls go to the base class.
        if( isUseInSearch() && searchTag == null )
        {
            searchTag = new SearchTag( getKey(), SearchDataType.Date, false, 0, this::getLabel );
            return searchTag;
        }
        return super.getSearchTag();
    }

}
