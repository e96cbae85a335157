package com.inet.drive.api.feature;

import com.inet.annotations.InternalApi;
import com.inet.drive.api.DriveEntry;
import com.inet.drive.api.DriveOperationConflictException;
import com.inet.drive.api.metadata.DateTimeMetaKey;
import com.inet.drive.api.metadata.DefaultMetaKey;
import com.inet.drive.api.metadata.EntryMetaKey;
import com.inet.drive.api.metadata.FileSizeMetaKey;
import com.inet.drive.api.metadata.LocalizedMetaKey;
import com.inet.drive.api.metadata.PathMetaKey;
import com.inet.drive.api.metadata.UserMetaKey;
import com.inet.id.GUID;
import com.inet.search.tokenizers.TextSearchTokenizer;
import com.inet.search.tokenizers.TextSearchTokenizerWithoutNormalize;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Version of a {@link DriveFeature} which enables and access to read and write optional values for an entry.
 * <p>
 * This feature is an internal API and might be changed in future releases.
 * </p>
 */
@InternalApi
public interface MetaData extends DriveFeature
{

    /**
     * The key used by {@link #MODIFIED}.
     */
    String           MODIFIED_KEY                  = "MODIFIED";

    /**
     * The key used by {@link #MODIFIEDBY}.
     */
    String           MODIFIEDBY_KEY                = "MODIFIEDBY";

    /**
     * The string key used by {@link #NAME}.
     */
    String           NAME_KEY                      = "NAME";

    /**
     * The string key used by {@link #PARENT_ID}.
     */
    String           PARENT_ID_KEY                 = "PARENT_ID";

    /**
     * The string key used by {@link #CREATOR_ID}.
     */
    String           CREATOR_ID_KEY                = "CREATOR_ID";

    /**
     * The string key used by {@link #CREATOR}.
     */
    String           CREATOR_KEY                   = "CREATOR";

    /**
     * The string key used by {@link #CREATE}.
     */
    String           CREATE_KEY                    = "CREATE";

    /**
     * The string key used by {@link #ID}.
     */
    String           ID_KEY                        = "ID";

    /**
     * The string key used by {@link #SIZE}.
     */
    String           SIZE_KEY                      = "SIZE";

    /**
     * The string key used by {@link #PATH}.
     */
    String           PATH_KEY                      = "PATH";

    /**
     * The string key used by {@link #FILETYPE}.
     */
    String           FILETYPE_KEY                  = "FILETYPE";

    /**
     * The string key used by {@link #KEYWORDS}.
     */
    String           KEYWORDS_KEY                  = "KEYWORDS";

    /**
     * The string key used by {@link #TITLE}.
     */
    String           TITLE_KEY                     = "TITLE";

    /**
     * The string key used by {@link #AUTHOR}.
     */
    String           AUTHOR_KEY                    = "AUTHOR";

    /**
     * The string key used by {@link #PRODUCER}.
     */
    String           PRODUCER_KEY                  = "PRODUCER";

    /**
     * The string key used by {@link #TEXT}.
     */
    String           TEXT_KEY                      = "TEXT";

    /**
     * The string key used by {@link #MOUNT_PROVIDER}.
     */
    String           MOUNT_PROVIDER_KEY            = "MOUNT_PROVIDER";

    /**
     * The string key used by {@link #MOUNT_CONNECTION_STATUS}.
     */
    String           MOUNT_CONNECTION_STATUS_KEY   = "MOUNT_CONNECTION_STATUS";

    /**
     * The string key used by {@link #LINK_DESTINATION_PATH}.
     */
    String           LINK_DESTINATION_PATH_KEY     = "LINK_DESTINATION_PATH";

    /**
     * The string key used by {@link #LINK_SOURCEID}.
     */
    String           LINK_SOURCEID_KEY             = "LINK_SOURCEID";
    /**
     * The string key used by {@link #LINK_INDESCRIPTIONID}.
     */
    String           LINK_INDESCRIPTIONID_KEY      = "LINK_INDESCRIPTIONID";

    /**
     * The string key used by {@link #THUMBNAIL_ENTRY_ID}.
     */
    String           THUMBNAIL_ENTRY_ID_KEY        = "THUMB_ENTRY_ID";
    /**
     * The string key used by {@link #SHARED_EXPIRED}.
     */
    String           SHARED_EXPIRED_KEY            = "SHARE_EXPIRED";

    /**
     * The string key used by {@link #SHARED_PASSWORD_REQUIRED}.
     */
    String           SHARED_PASSWORD_REQUIRED_KEY  = "SHARED_PASSWORD_REQUIRED";

    /**
     * {@inheritDoc}
     */
    @Override
    default @Nonnull String getExtensionName()
    {
        return "metadata";
    }

    /**
     * Try to set an optional value.
     *
     * @param key the key to set
     * @param value the value to set
     * @param <T> the value type
     * @throws DriveEntry.UnmodifiableEntryException if the entry is unmodifiable and no changes are allowed
     * @throws DriveOperationConflictException if there was an update conflict
     */
    <T> void setMetaData( @Nonnull MetaKey<@Nonnull T> key, @Nullable T value )
        throws DriveEntry.UnmodifiableEntryException, DriveOperationConflictException;

    /**
     * Try to get an optional value.
     *
     * @param key of the value to retrieve
     * @param <T> the value type
     * @return the corresponding value for the key, or null.
     */
    @Nullable
    <T> T getMetaData( @Nonnull MetaKey<@Nonnull T> key );

    /**
     * The modification date.<br>
     * <ul>
     * <li>label: Modified</li>
     * <li>type: Long</li>
     * <li>search: yes</li>
     * <li>show: yes</li>
     * </ul>
     */
    @Nonnull
    MetaKey<@Nonnull Long> MODIFIED        = new DateTimeMetaKey( MODIFIED_KEY, true, true, false );

    /**
     * The id of the user that modified the entry.<br>
     * <ul>
     * <li>label: Modified By</li>
     * <li>type: String/GUID of a user identity</li>
     * <li>search: yes</li>
     * <li>display: yes</li>
     * </ul>
     */
    @Nonnull
    MetaKey<@Nonnull GUID> MODIFIEDBY      = new UserMetaKey( MODIFIEDBY_KEY, true, true );

    /**
     * The name of the entry.<br>
     * <ul>
     * <li>label: Name</li>
     * <li>type: String</li>
     * <li>search: yes</li>
     * <li>tokenize: {@link TextSearchTokenizerWithoutNormalize#DEFAULT}</li>
     * </ul>
     */
    @Nonnull
    MetaKey<@Nonnull String> NAME          = new DefaultMetaKey<>( NAME_KEY, true, false, false,
                                                                   TextSearchTokenizerWithoutNormalize.DEFAULT );

    /**
     * The id of the parent of the entry. To combine multi level selections use the inline search.<br>
     * <ul>
     * <li>label: Parent ID (not displayed)</li>
     * <li>type: String</li>
     * <li>search: yes</li>
     * <li>tokenize: with entrynamecache</li>
     * </ul>
     */
    @Nonnull
    MetaKey<@Nonnull String> PARENT_ID     = new EntryMetaKey( PARENT_ID_KEY, true, false );

    /**
     * The id of the creator/owner of the entry.<br>
     * <ul>
     * <li>label: Created By (not displayed)</li>
     * <li>type: String/GUID of a user identity</li>
     * <li>search: yes</li>
     * </ul>
     */
    @Nonnull
    MetaKey<@Nonnull GUID> CREATOR_ID      = new UserMetaKey( CREATOR_ID_KEY, true, false );

    /**
     * The name of the creator/owner of the entry.<br>
     * <ul>
     * <li>label: Created by</li>
     * <li>type: String</li>
     * <li>search: yes</li>
     * <li>show: yes</li>
     * </ul>
     */
    @Nonnull
    MetaKey<@Nonnull String> CREATOR       = new DefaultMetaKey<>( CREATOR_KEY, true, true, false );

    /**
     * The creation date.<br>
     * <ul>
     * <li>label: Created</li>
     * <li>type: Long</li>
     * <li>search: yes</li>
     * <li>show: yes</li>
     * </ul>
     */
    @Nonnull
    MetaKey<@Nonnull Long> CREATE          = new DateTimeMetaKey( CREATE_KEY, true, true, false );

    /**
     * The id of the entry.<br>
     * <ul>
     * <li>label: ID (not displayed)</li>
     * <li>type: String</li>
     * <li>search: yes</li>
     * </ul>
     */
    @Nonnull
    MetaKey<@Nonnull String> ID            = new EntryMetaKey( ID_KEY, true, false );

    /**
     * The size of the entry<br>
     * <ul>
     * <li>label: Size</li>
     * <li>type: Number</li>
     * <li>search: yes</li>
     * <li>show: yes</li>
     * </ul>
     */
    @Nonnull
    MetaKey<@Nonnull Number> SIZE          = new FileSizeMetaKey( SIZE_KEY, true, true );

    /**
     * The path of the entry. To combine multi level selections use the inline search.<br>
     * <ul>
     * <li>label: Path</li>
     * <li>type: String</li>
     * <li>search: yes</li>
     * <li>show: yes</li>
     * <li>tokenize: with entrynamecache</li>
     * </ul>
     */
    @Nonnull
    MetaKey<@Nonnull String> PATH          = new PathMetaKey();

    /**
     * The optional string value of the filetype attribute<br>
     * <ul>
     * <li>label: File Type</li>
     * <li>type: String</li>
     * <li>search: yes</li>
     * </ul>
     */
    @Nonnull
    MetaKey<@Nonnull String> FILETYPE      = new DefaultMetaKey<>( FILETYPE_KEY, true, false, false );

    /**
     * The keywords of the entry. The localized value supports the passages keywords.<br>
     * <ul>
     * <li>label: Keywords</li>
     * <li>type: Object</li>
     * <li>search: yes</li>
     * </ul>
     */
    @Nonnull
    MetaKey<@Nonnull Object> KEYWORDS      = new LocalizedMetaKey<>( KEYWORDS_KEY, true, false, false,
                                                                     TextSearchTokenizer.DEFAULT );

    /**
     * Special MetaData Key that provides the initial folder for each user<br>
     * <ul>
     * <li>label: HOME</li>
     * <li>type: GUID</li>
     * <li>search: yes</li>
     * </ul>
     */
    @Nonnull
    MetaKey<@Nonnull GUID> HOMEFOLDER      = new DefaultMetaKey<>( "HOME", true, false, false );

    /**
     * The title of the entry. The localized value supports the passages titles.<br>
     * <ul>
     * <li>label: Title</li>
     * <li>type: Object</li>
     * <li>search: yes</li>
     * <li>show: yes</li>
     * <li>tokenize: {@link TextSearchTokenizerWithoutNormalize#DEFAULT}</li>
     * </ul>
     */
    @Nonnull
    MetaKey<@Nonnull Object> TITLE         = new LocalizedMetaKey<>( TITLE_KEY, true, true, false,
                                                                     TextSearchTokenizerWithoutNormalize.DEFAULT );

    /**
     * The author of the entry.<br>
     * <ul>
     * <li>label: Author</li>
     * <li>type: String</li>
     * <li>search: yes</li>
     * <li>display: yes</li>
     * </ul>
     */
    @Nonnull
    MetaKey<@Nonnull String> AUTHOR        = new DefaultMetaKey<>( AUTHOR_KEY, true, true, false );

    /**
     * The producer of the document.<br>
     * <ul>
     * <li>label: Producer</li>
     * <li>type: String</li>
     * <li>search: yes</li>
     * <li>display: yes</li>
     * </ul>
     */
    @Nonnull
    MetaKey<@Nonnull String> PRODUCER      = new DefaultMetaKey<>( PRODUCER_KEY, true, true, false );

    /**
     * The filtered content of the document<br>
     * <ul>
     * <li>label: Text</li>
     * <li>type: String</li>
     * <li>search: yes</li>
     * <li>tokenize: {@link TextSearchTokenizerWithoutNormalize#DEFAULT}</li>
     * </ul>
     */
    @Nonnull
    MetaKey<@Nonnull String> TEXT          = new DefaultMetaKey<>( TEXT_KEY, true, false, false,
                                                                   TextSearchTokenizerWithoutNormalize.DEFAULT );

    /**
     * The type of the mount<br>
     * <ul>
     * <li>label: Provider</li>
     * <li>type: String</li>
     * <li>displayInDetails: yes</li>
     * <li>show: yes</li>
     * </ul>
     */
    @Nonnull
    MetaKey<@Nonnull String> MOUNT_PROVIDER            = new DefaultMetaKey<>( MOUNT_PROVIDER_KEY, false, true,
                                                                               false );

    /**
     * The connection status of the mount<br>
     * <ul>
     * <li>label: Connection State</li>
     * <li>type: String</li>
     * <li>displayInDetails: yes</li>
     * <li>show: yes</li>
     * </ul>
     */
    @Nonnull
    MetaKey<@Nonnull String> MOUNT_CONNECTION_STATUS   = new DefaultMetaKey<>( MOUNT_CONNECTION_STATUS_KEY, false,
                                                                               true, false );

    /**
     * The path to a drive entry<br>
     * <ul>
     * <li>label: Path</li>
     * <li>type: String</li>
     * <li>displayInDetails: true</li>
     * <li>show: yes</li>
     * </ul>
     */
    @Nonnull
    MetaKey<@Nonnull String> LINK_DESTINATION_PATH     = new DefaultMetaKey<>( LINK_DESTINATION_PATH_KEY, false, true,
                                                                               false );

    /**
     * The id of the linked entry<br>
     * <ul>
     * <li>label: ID</li>
     * <li>type: String</li>
     * <li>displayInDetails: false</li>
     * </ul>
     */
    @Nonnull
    MetaKey<@Nonnull String> LINK_SOURCEID           = new DefaultMetaKey<>( LINK_SOURCEID_KEY, false, false, false );

    /**
     * The id of the entry that contains the description<br>
     * Use {@link #LINK_INDESCRIPTIONID_KEY} in search
     * <ul>
     * <li>label: ID</li>
     * <li>type: String</li>
     * <li>search: yes</li>
     * <li>displayInDetails: false</li>
     * </ul>
     */
    @Nonnull
    MetaKey<@Nonnull String> LINK_INDESCRIPTIONID = new DefaultMetaKey<>( LINK_INDESCRIPTIONID_KEY, true, false, false );

    /**
     * The id of the entry that contains a thumbnail of this element.
     */
    @Nonnull
    MetaKey<@Nonnull String> THUMBNAIL_ENTRY_ID = new DefaultMetaKey<>( THUMBNAIL_ENTRY_ID_KEY, false, false, false );

    /**
     * The key to indicate that a shared link is expired.
     */
    @Nonnull
    MetaKey<@Nonnull Long> SHARED_EXPIRED       = new DateTimeMetaKey( SHARED_EXPIRED_KEY, false, true, false );

    /**
     * The key to indicate that a shared link requires a password.
     */
    @Nonnull
    MetaKey<@Nonnull Boolean> SHARED_PASSWORD_REQUIRED = new DefaultMetaKey<>( SHARED_PASSWORD_REQUIRED_KEY, false, true, false );

    /**
     * The special meta key to request the visibility of a thumbnail in the details.
     */
    String          THUMBNAIL            = "THUMBNAIL";

}
