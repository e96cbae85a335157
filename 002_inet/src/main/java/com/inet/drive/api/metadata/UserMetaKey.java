package com.inet.drive.api.metadata;

import com.inet.annotations.InternalApi;
import com.inet.drive.DrivePlugin;
import com.inet.drive.api.feature.MetaKey;
import com.inet.id.GUID;
import com.inet.search.SearchDataType;
import com.inet.search.SearchTag;
import com.inet.search.tokenizers.GuidTokenizer;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserManager;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Formatter for {@link GUID}s that represent a user id.
 *
 */
@InternalApi
public class UserMetaKey extends MetaKey<@Nonnull GUID> {

    /**
     * @param key
     * @param useInSearch true if the value of this key should be added to the searchable index
     * @param displayInDetails true if the value of this key should be displayed in the details view
     */
    public UserMetaKey( @Nonnull String key, boolean useInSearch, boolean displayInDetails )
    {
        super( key, useInSearch, displayInDetails );
    }


    @Override
    @Nonnull
    public String getLabel()
    {
        return DrivePlugin.MSG_SERVER.getMsg( "meta.key." + getKey() );
    }


    @Override
    @Nullable
    public SearchTag getSearchTag()
    {
        if( isUseInSearch() && searchTag == null )
        {
            // Created once, on the first call while searchable, as an ID type split by
            // GuidTokenizer. Later calls go to the base class.
            searchTag = new SearchTag( getKey(), SearchDataType.ID, false, new GuidTokenizer(), 0, new MetaKey.LabelSupplier( this ), true );
            return searchTag;
        }
        return super.getSearchTag();
    }


    @Override
    @Nonnull
    public String formatValue( @Nullable GUID value )
    {
        if( value != null )
        {
            // The lookup uses a GUID parsed again from the value's string form.
            GUID id = GUID.valueOf( value.toString() );

            UserManager um = UserManager.getInstance();
            // An id with no account shows the "drive.user.deleted" message with the raw GUID
            // instead of failing.
            UserAccount account = um.getUserAccount( id );
            return account != null ? account.getDisplayName()
                    : DrivePlugin.MSG_SERVER.getMsg( "drive.user.deleted", value );
        }
        else
        {
            // Unlike the other keys, a null value gives a message, not an empty string.
            return DrivePlugin.MSG_SERVER.getMsg( "drive.user.notset" );
        }
    }


}
