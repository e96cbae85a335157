package com.inet.drive.api.feature;

import com.inet.annotations.InternalApi;
import com.inet.drive.api.DriveEntry;
import com.inet.drive.api.DriveOperationConflictException;
import com.inet.drive.api.metadata.DateTimeMetaKey;
import com.inet.drive.api.metadata.DefaultMetaKey;
import com.inet.drive.api.metadata.EntryMetaKey;
import com.inet.drive.api.metadata.FileSizeMetaKey;
import com.inet.drive.api.metadata.PathMetaKey;
import com.inet.drive.api.metadata.UserMetaKey;
import com.inet.id.GUID;
import com.inet.search.tokenizers.TextSearchTokenizer;
import com.inet.search.tokenizers.TextSearchTokenizerWithoutNormalize;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Information about a drive entry.
 */
@InternalApi
public interface MetaData extends DriveFeature
{
    /**
     * Change date of the entry. get value is expected to be a Long that represents the milliseconds in computer time.
     */
    String MODIFIED_KEY = "MODIFIED";

    /**
     * Last changed by filter entry. get value is expected to be a GUID.
     */
    String MODIFIEDBY_KEY = "MODIFIEDBY";

    /**
     * Name of filter. This have to be a simple name without `\` or `/` is expected but the expected format is a not
     * defined.
     */
    String NAME_KEY = "NAME";

    /**
     * Id of the filter parent entry entry. get value is expected to be a String that represents a path on the server.
     */
    String PARENT_ID_KEY = "PARENT_ID";

    /**
     * Entry creator filter entry. get value is expected to be a GUID.
     */
    String CREATOR_ID_KEY = "CREATOR_ID";

    /**
     * Name of the entry creator. This have to be a simple name without `\` or `/` is expected but the expected format
     * is a not defined.
     */
    String CREATOR_KEY = "CREATOR";

    /**
     * Creation date of the entry. get value is expected to be a Long that represents the milliseconds in computer
     * time.
     */
    String CREATE_KEY = "CREATE";

    /**
     * Id of drive entry.
     */
    String ID_KEY = "ID";

    /**
     * Key string of the SIZE key below.
     */
    String SIZE_KEY = "SIZE";

    /**
     * Path of file or folder on the server. It is required that 'PARENT_ID' is evaluated by the provider to return the
     * path of the parent
     */
    String PATH_KEY = "PATH";

    /**
     * File Extension (typed)
     */
    String FILETYPE_KEY = "FILETYPE";

    /**
     * Keywords from file metadata
     */
    String KEYWORDS_KEY = "KEYWORDS";

    /**
     * Title from file metadata
     */
    String TITLE_KEY = "TITLE";

    /**
     * Author from pdf/Office file metadata
     */
    String AUTHOR_KEY = "AUTHOR";

    /**
     * Producer from pdf file metadata
     */
    String PRODUCER_KEY = "PRODUCER";

    /**
     * Text from file metadata
     */
    String TEXT_KEY = "TEXT";

    /**
     * The mount provider key. This entry exists just in case of a virtual mount folder entry. In case of a normal
     * internal folder entry the entry does not exist and has the value {@code null}
     */
    String MOUNT_PROVIDER_KEY = "MOUNT_PROVIDER";

    /**
     * Key string of the MOUNT_CONNECTION_STATUS key below.
     */
    String MOUNT_CONNECTION_STATUS_KEY = "MOUNT_CONNECTION_STATUS";

    /**
     * The link destination path. This entry exists just in case of a virtual link entry. The link destination has the
     * protocol and the full url.
     */
    String LINK_DESTINATION_PATH_KEY = "LINK_DESTINATION_PATH";

    /**
     * The link source id. This entry is the id of the source entry in case of a link. In the case that the entry is no
     * longer available the entry does not exist or the value is {@code null}.
     */
    String LINK_SOURCEID_KEY = "LINK_SOURCEID";

    /**
     * The link description id. This entry is the id of the description entry. The id can be resolved with
     * DriveManager.getEntry method.
     */
    String LINK_INDESCRIPTIONID_KEY = "LINK_INDESCRIPTIONID";

    /**
     * The stored string is "THUMB_ENTRY_ID", not the constant's name, so any lookup by raw string
     * must use this value.
     */
    String THUMBNAIL_ENTRY_ID_KEY = "THUMB_ENTRY_ID";

    /**
     * The expired date of the share.
     */
    String SHARED_EXPIRED_KEY = "SHARE_EXPIRED";

    /**
     * Set the meta value Password for only shared entries.If the value is true password is required and not null
     */
    String SHARED_PASSWORD_REQUIRED_KEY = "SHARED_PASSWORD_REQUIRED";

    /**
     * Gets the name of the feature.
     *
     * @return The feature name
     */
    @Override
    @Nonnull
    default String getExtensionName()
    {
        // Fixed feature name that every MetaData implementation inherits.
        return "metadata";
    }

    /**
     * Update the meta data of the entry. Please check the DriveEntry#canMutateMetaData method before using this.
     * Otherwise it is possible, that the set some entry want to be stored in a read only environment.
     *
     * @param <T> the value type
     * @param key the key.
     * @param value the new value or null to just delete the value
     * @throws DriveEntry.UnmodifiableEntryException user have no permission or the entry is not mutable
     * @throws DriveOperationConflictException on a conflict while storing the value
     */
    <T> void setMetaData( @Nonnull MetaKey<@Nonnull T> key, @Nullable T value )
            throws DriveEntry.UnmodifiableEntryException, DriveOperationConflictException;

    /**
     * Get a meta data value of the entry.
     *
     * @param <T> the value type
     * @param key the key
     * @return the value
     *
     * @see #MODIFIED
     * @see #MODIFIEDBY
     * @see #NAME
     * @see #PARENT_ID
     * @see #CREATOR_ID
     * @see #CREATOR
     * @see #CREATE
     * @see #ID
     * @see #PATH
     */
    @Nullable
    <T> T getMetaData( @Nonnull MetaKey<@Nonnull T> key );

    /**
     * Every key below is a MetaKey, and the MetaKey constructor registers itself with
     * MetaKeyRegistry. All of these keys are therefore registered once, when this interface is
     * first initialized. Two keys are equal only if both their class and their key string match.
     * The value is a Long in milliseconds.
     */
    @Nonnull
    MetaKey<@Nonnull Long> MODIFIED = new DateTimeMetaKey( MODIFIED_KEY, true, true, false );

    /**
     * The value is a GUID, stored through a UserMetaKey.
     */
    @Nonnull
    MetaKey<@Nonnull GUID> MODIFIEDBY = new UserMetaKey( MODIFIEDBY_KEY, true, true );

    /**
     * NAME, TITLE and TEXT pass the tokenizer without normalization. KEYWORDS passes
     * TextSearchTokenizer instead, so changing one tokenizer changes how that field is indexed and
     * matched.
     */
    @Nonnull
    MetaKey<@Nonnull String> NAME = new DefaultMetaKey<>( NAME_KEY, true, false, false, TextSearchTokenizerWithoutNormalize.DEFAULT );

    /**
     * PARENT_ID and ID both use EntryMetaKey with String values. PATH depends on the provider
     * evaluating PARENT_ID.
     */
    @Nonnull
    MetaKey<@Nonnull String> PARENT_ID = new EntryMetaKey( PARENT_ID_KEY, true, false );

    /**
     * Holds the creator's GUID, while CREATOR below holds the creator's name as a String.
     */
    @Nonnull
    MetaKey<@Nonnull GUID> CREATOR_ID = new UserMetaKey( CREATOR_ID_KEY, true, false );

    @Nonnull
    MetaKey<@Nonnull String> CREATOR = new DefaultMetaKey<>( CREATOR_KEY, true, true, false );

    @Nonnull
    MetaKey<@Nonnull Long> CREATE = new DateTimeMetaKey( CREATE_KEY, true, true, false );

    @Nonnull
    MetaKey<@Nonnull String> ID = new EntryMetaKey( ID_KEY, true, false );

    /**
     * Typed as Number rather than Long, so readers should use longValue() instead of casting the
     * value to Long.
     */
    @Nonnull
    MetaKey<@Nonnull Number> SIZE = new FileSizeMetaKey( SIZE_KEY, true, true );

    /**
     * The Path
     */
    @Nonnull
    MetaKey<@Nonnull String> PATH = new PathMetaKey();

    @Nonnull
    MetaKey<@Nonnull String> FILETYPE = new DefaultMetaKey<>( FILETYPE_KEY, true, false, false );

    @Nonnull
    MetaKey<@Nonnull String> KEYWORDS = new DefaultMetaKey<>( KEYWORDS_KEY, true, false, false, TextSearchTokenizer.DEFAULT );

    /**
     * No _KEY constant exists for this key, so the raw key string "HOME" appears only here.
     */
    @Nonnull
    MetaKey<@Nonnull GUID> HOMEFOLDER = new DefaultMetaKey<>( "HOME", true, false, false );

    @Nonnull
    MetaKey<@Nonnull String> TITLE = new DefaultMetaKey<>( TITLE_KEY, true, true, false, TextSearchTokenizerWithoutNormalize.DEFAULT );

    /**
     * both used in pdf files
     */
    @Nonnull
    MetaKey<@Nonnull String> AUTHOR = new DefaultMetaKey<>( AUTHOR_KEY, true, true, false );

    @Nonnull
    MetaKey<@Nonnull String> PRODUCER = new DefaultMetaKey<>( PRODUCER_KEY, true, true, false );

    @Nonnull
    MetaKey<@Nonnull String> TEXT = new DefaultMetaKey<>( TEXT_KEY, true, false, false, TextSearchTokenizerWithoutNormalize.DEFAULT );

    /**
     * This value is present only for virtual mount folders. For a normal internal folder,
     * getMetaData returns null for it.
     */
    @Nonnull
    MetaKey<@Nonnull String> MOUNT_PROVIDER = new DefaultMetaKey<>( MOUNT_PROVIDER_KEY, false, true, false );

    @Nonnull
    MetaKey<@Nonnull String> MOUNT_CONNECTION_STATUS = new DefaultMetaKey<>( MOUNT_CONNECTION_STATUS_KEY, false, true, false );

    @Nonnull
    MetaKey<@Nonnull String> LINK_DESTINATION_PATH = new DefaultMetaKey<>( LINK_DESTINATION_PATH_KEY, false, true, false );

    /**
     * This value is null or absent once the source entry is no longer available.
     */
    @Nonnull
    MetaKey<@Nonnull String> LINK_SOURCEID = new DefaultMetaKey<>( LINK_SOURCEID_KEY, false, false, false );

    @Nonnull
    MetaKey<@Nonnull String> LINK_INDESCRIPTIONID = new DefaultMetaKey<>( LINK_INDESCRIPTIONID_KEY, true, false, false );

    @Nonnull
    MetaKey<@Nonnull String> THUMBNAIL_ENTRY_ID = new DefaultMetaKey<>( THUMBNAIL_ENTRY_ID_KEY, false, false, false );

    /**
     * The expired Date
     */
    @Nonnull
    MetaKey<@Nonnull Long> SHARED_EXPIRED = new DateTimeMetaKey( SHARED_EXPIRED_KEY, false, true, false );

    /**
     * The value is a Boolean. When it is true, the share requires a password that is not null.
     */
    @Nonnull
    MetaKey<@Nonnull Boolean> SHARED_PASSWORD_REQUIRED = new DefaultMetaKey<>( SHARED_PASSWORD_REQUIRED_KEY, false, true, false );

    /**
     * Flag to force the UI to create a thumbnail also in case of a collection of entries of different type. Can be used
     * only for internal provider that supports the THUMBNAIL feature.
     */
    String THUMBNAIL = "THUMBNAIL";
}
