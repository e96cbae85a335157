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
 * MetaKey for user entries.
 */
@InternalApi
public class UserMetaKey extends MetaKey<@Nonnull GUID> {

    /**
     * Creates a new {@link MetaKey} that represents user GUIDs. The value of the field is not changed, the value is
     * displayed as the user name instead of its GUID.
     *
     * @param key corresponding key for the metadata field.
     * @param useInSearch if the key is used in search or not.
     * @param displayInDetails if the key is displayed in details overview.
     */
    public UserMetaKey( @Nonnull String key, boolean useInSearch, boolean displayInDetails ) {
        super( key, useInSearch, displayInDetails );
    }

    @Override
    public @Nonnull String getLabel() {
        return DrivePlugin.MSG_SERVER.getMsg( "meta.key." + getKey() );
    }

    @Override
    public @Nullable SearchTag getSearchTag() {
        if( isUseInSearch() && searchTag == null ) {
            // The tag is built once, as an ID search type with a GuidTokenizer, when the key is
            // searchable. Otherwise the superclass decides.
            searchTag = new SearchTag( getKey(), SearchDataType.ID, false, new GuidTokenizer(), 0,
                    new MetaKey.LabelSupplier( this ), true );
            return searchTag;
        }
        return super.getSearchTag();
    }

    @Override
    public @Nonnull String formatValue( @Nullable GUID modifiedBy ) {
        if( modifiedBy == null ) {
            // A null GUID shows the "not set" message instead of looking up a user.
            return DrivePlugin.MSG_SERVER.getMsg( "drive.user.notset" );
        }
        // The lookup uses a GUID parsed from the string form of modifiedBy.
        GUID guiID = GUID.valueOf( modifiedBy.toString() );
        // Each call queries UserManager, so the displayed name follows the current account data.
        UserAccount userAccount = UserManager.getInstance().getUserAccount( guiID );
        if( userAccount != null ) {
            return userAccount.getDisplayName();
        } else {
            // A GUID with no matching account is shown as a deleted user, with the raw GUID passed
            // as the message argument.
            return DrivePlugin.MSG_SERVER.getMsg( "drive.user.deleted", modifiedBy );
        }
    }
}
