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
 * The MetaKey for dates that also contain the time.
 */
@InternalApi
public class DateTimeMetaKey extends MetaKey<@Nonnull Long> {

    /**
     * Creates a new {@link MetaKey} for dates that contain the time.
     *
     * @param key corresponding key for the metadata field.
     * @param useInSearch if the key is used in search or not.
     * @param displayInDetails if the key is displayed in details overview.
     * @param appendForEachUIEntry if the key is appended to each UI entry
     */
    public DateTimeMetaKey( @Nonnull String key, boolean useInSearch, boolean displayInDetails,
            boolean appendForEachUIEntry ) {
        super( key, useInSearch, displayInDetails, appendForEachUIEntry );
    }

    @Override
    public @Nonnull String getLabel() {
        return DrivePlugin.MSG_SERVER.getMsg( "meta.key." + getKey() );
    }

    @Override
    public @Nonnull String formatValue( @Nullable Long v ) {
        // A null value is shown as an empty string, not as a date.
        if( v == null ) {
            return "";
        }
        // A new DateFormat is made on each call, so no formatter is shared between threads. Date
        // and time both use MEDIUM style in the locale of the current thread.
        return DateFormat.getDateTimeInstance( DateFormat.MEDIUM, DateFormat.MEDIUM,
            ClientLocale.getThreadLocale() ).format( new Date( v.longValue() ) );
    }

    @Override
    public @Nullable SearchTag getSearchTag() {
        // The tag is built once, on the first call, and only if the key is searchable. Later calls
        // and non-searchable keys go to the superclass.
        if( isUseInSearch() && searchTag == null ) {
            searchTag = new SearchTag( getKey(), SearchDataType.Date, false, 0, this::getLabel );
            return searchTag;
        }
        return super.getSearchTag();
    }
}
