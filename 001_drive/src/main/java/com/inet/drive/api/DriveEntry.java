package com.inet.drive.api;

import com.inet.annotations.InternalApi;
import com.inet.drive.api.feature.Content;
import com.inet.drive.api.feature.DriveFeature;
import com.inet.drive.api.feature.Folder;
import com.inet.drive.api.feature.LinkFeature;
import com.inet.drive.api.feature.Lock;
import com.inet.drive.api.feature.MetaData;
import com.inet.drive.api.feature.MetaKey;
import com.inet.drive.api.feature.Mount;
import com.inet.drive.api.feature.Permissions;
import com.inet.drive.api.feature.RandomAccess;
import com.inet.drive.api.feature.ReindexFeature;
import com.inet.drive.api.feature.Revision;
import com.inet.drive.api.feature.ShareFeature;
import com.inet.drive.api.feature.Synchronization;
import com.inet.drive.api.feature.Thumbnail;

import java.util.function.Supplier;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A entry in the Drive that represent a file (or container for other stuff).<br>
 * The {@link DriveEntry} is just a basic service which needs to be extended with {@link DriveFeature}'s to gain its full
 * functionalitiy.
 *
 */
@InternalApi
public interface DriveEntry
{
    /**
     * Feature class tokens passed to hasFeature, getFeature and the runFeature and executeFeature
     * helpers.
     */
    @Nonnull
    public static final Class<Folder> FOLDER = Folder.class;

    @Nonnull
    public static final Class<Content> CONTENT = Content.class;

    @Nonnull
    public static final Class<RandomAccess> RANDOMACCESS = RandomAccess.class;

    @Nonnull
    public static final Class<Permissions> PERMISSIONS = Permissions.class;

    @Nonnull
    public static final Class<MetaData> META_DATA = MetaData.class;

    @Nonnull
    public static final Class<Revision> REVISON = Revision.class;

    @Nonnull
    public static final Class<Lock> LOCK = Lock.class;

    @Nonnull
    public static final Class<Mount> MOUNT = Mount.class;

    @Nonnull
    public static final Class<LinkFeature> LINK = LinkFeature.class;

    @Nonnull
    public static final Class<ShareFeature> SHARE = ShareFeature.class;

    @Nonnull
    public static final Class<Thumbnail> THUMBNAIL = Thumbnail.class;

    public static final Class<ReindexFeature> INDEX = ReindexFeature.class;

    @Nonnull
    public static final Class<Synchronization> SYNCHRO = Synchronization.class;

    /**
     * the extension name of the entry. It describe the implementation of the {@link DriveEntry}.
     *
     * @return extensionname
     */
    @Nonnull
    String getExtensionName();

    /**
     * Get the name of the resource. The name must be unique in the parend folder for the entry.
     *
     * @return name of the entry.
     */
    @Nonnull
    String getName();

    /**
     * Get the path to this entry
     *
     * @return path to this entry
     */
    @Nonnull
    String getPath();

    /**
     * Get the unique ID of the entry
     *
     * @return ID
     */
    @Nonnull
    String getID();

    /**
     * Get the last modification time of this entry.
     *
     * @return the last modified entry.
     * @throws DriveIOException - if the entry does not exist anymore.
     */
    long getLastModified() throws DriveIOException;

    /**
     * Check at the object still exist in the drive. This is used when the entry is temporary and a check if it exists
     * is needed when performing other operations.
     *
     * @return <code>true</code> if the entry exists in the drive, <code>false</code> otherwise
     */
    boolean exists();

    /**
     * Run the consumer with the given feature
     *
     * @param <T>
     * @param <E>
     * @param feature
     * @param action
     * @return <code>true</code> if the feature was found, <code>false</code> otherwise
     * @throws E
     */
    default <T extends DriveFeature, E extends Throwable> boolean runFeature( @Nonnull Class<T> feature,
                                                                              @Nonnull FeatureConsumer<T, E> action )
        throws E
    {
        // Uses an empty fallback, so a missing feature shows only in the false result.
        return runFeature( feature, action, () -> {} );
    }

    /**
     * Run the consumer with the given feature
     *
     * @param <T>
     * @param <E>
     * @param feature
     * @param action
     * @param runIfFeatureMissing the runnable that is run if the given feature is missing
     * @return <code>true</code> if the feature was found, <code>false</code> otherwise
     * @throws E
     */
    default <T extends DriveFeature, E extends Throwable> boolean runFeature( @Nonnull Class<T> feature,
                                                                              @Nonnull FeatureConsumer<T, E> action,
                                                                              @Nonnull Runnable runIfFeatureMissing )
        throws E
    {
        // A DriveIOException from hasFeature, such as for a removed entry, is treated as a missing
        // feature and not rethrown.
        try
        {
            if( !hasFeature( feature ) )
            {
                runIfFeatureMissing.run();
                return false;
            }
        }
        catch( DriveIOException ex )
        {
            runIfFeatureMissing.run();
            return false;
        }
        // getFeature sits outside the try, so a DriveIOException it throws reaches the caller;
        // this compiles only because that exception is unchecked. hasFeature may be true while
        // getFeature returns null, and that case is handled as missing.
        @Nullable
        T entry = getFeature( feature );
        if( entry != null )
        {
            // If the action throws, the exception propagates and the fallback does not run.
            // runIfFeatureMissing runs exactly once on every false return.
            action.accept( entry );
            return true;
        }
        else
        {
            runIfFeatureMissing.run();
            return false;
        }
    }

    /**
     * Run the consumer with the given feature
     *
     * @param <T>
     * @param <E>
     * @param feature
     * @param action
     * @param resultIfMissing
     * @return the result or null
     * @throws E
     */
    default <T extends DriveFeature, E extends Throwable, R extends Object> @Nullable R executeFeature( @Nonnull Class<T> feature,
                                                                                                       @Nonnull FeatureConsumerWithResult<T, E, R> action,
                                                                                                       @Nonnull Supplier<R> resultIfMissing )
        throws E
    {
        // Same flow as runFeature. The fallback supplier is called only when the feature is
        // absent, unreadable or null.
        try
        {
            if( !hasFeature( feature ) )
            {
                return resultIfMissing.get();
            }
        }
        catch( DriveIOException ex )
        {
            return resultIfMissing.get();
        }
        @Nullable
        T entry = getFeature( feature );
        if( entry != null )
        {
            // A null result from the action is returned as is, not replaced by the fallback.
            return action.accept( entry );
        }
        else
        {
            return resultIfMissing.get();
        }
    }

    /**
     * Run the consumer with the given feature
     *
     * @param <T>
     * @param <E>
     * @param feature
     * @param action
     * @param resultIfMissing
     * @return the result or the value of <code>resultIfMissing</code>
     * @throws E
     */
    default <T extends DriveFeature, E extends Throwable, R extends @Nonnull Object> @Nonnull R executeFeatureNN( @Nonnull Class<T> feature,
                                                                                                                  @Nonnull FeatureConsumerWithResult<T, E, R> action,
                                                                                                                  @Nonnull NonNullSupplier<R> resultIfMissing )
        throws E
    {
        // Same flow, but the fallback is a NonNullSupplier; the action result is returned
        // unchanged.
        try
        {
            if( !hasFeature( feature ) )
            {
                return resultIfMissing.get();
            }
        }
        catch( DriveIOException ex )
        {
            return resultIfMissing.get();
        }
        @Nullable
        T entry = getFeature( feature );
        if( entry != null )
        {
            return action.accept( entry );
        }
        else
        {
            return resultIfMissing.get();
        }
    }

    /**
     * Run the consumer with the given feature
     *
     * @param <T>
     * @param <E>
     * @param feature
     * @param action
     * @param resultIfMissing
     * @return the result or <code>resultIfMissing</code>
     * @throws E
     */
    default <T extends DriveFeature, E extends Throwable> boolean executeFeature( @Nonnull Class<T> feature,
                                                                                  @Nonnull FeatureConsumerWithBooleanResult<T, @Nonnull E> action,
                                                                                  boolean resultIfMissing )
        throws E
    {
        // Here the fallback is a plain value, evaluated by the caller before the call even when
        // unused.
        try
        {
            if( !hasFeature( feature ) )
            {
                return resultIfMissing;
            }
        }
        catch( DriveIOException ex )
        {
            return resultIfMissing;
        }
        @Nullable
        T entry = getFeature( feature );
        if( entry != null )
        {
            return action.accept( entry );
        }
        else
        {
            return resultIfMissing;
        }
    }

    /**
     * Run the consumer with the given feature
     *
     * @param <T>
     * @param <E>
     * @param feature
     * @param action
     * @param resultIfMissing
     * @return the result or <code>resultIfMissing</code>
     * @throws E
     */
    default <T extends DriveFeature, E extends Throwable> long executeFeature( @Nonnull Class<T> feature,
                                                                               @Nonnull FeatureConsumerWithLongResult<T, @Nonnull E> action,
                                                                               long resultIfMissing )
        throws E
    {
        // Long variant of the same flow. resultIfMissing is also returned when hasFeature fails
        // with a DriveIOException.
        try
        {
            if( !hasFeature( feature ) )
            {
                return resultIfMissing;
            }
        }
        catch( DriveIOException ex )
        {
            return resultIfMissing;
        }
        @Nullable
        T entry = getFeature( feature );
        if( entry != null )
        {
            return action.accept( entry );
        }
        else
        {
            return resultIfMissing;
        }
    }

    /**
     * Get a meta data element from the entries metadata feature.
     *
     * @param <T>
     * @param metaKey to access the data.
     * @return the metak data or null.
     */
    default <@Nonnull T> @Nullable T getMetaData( @Nonnull MetaKey<T> metaKey )
    {
        // Unlike the helpers above, a DriveIOException from hasFeature or getFeature is not caught
        // here.
        if( !hasFeature( DriveEntry.META_DATA ) )
        {
            return null;
        }
        @Nullable
        MetaData metaData = getFeature( DriveEntry.META_DATA );
        // Null when the feature is missing or getMetaData has no value for the key.
        return metaData != null ? metaData.getMetaData( metaKey ) : null;
    }

    /**
     * Get the name to display in the UI. This method can be to adopt the display string if the the file system object
     * is using an other encoding then the client.
     *
     * @return the string to display in the ui.
     */
    default @Nonnull String getDislayName()
    {
        // Defaults to the raw name. Implementations override this where the stored name needs
        // converting for display.
        return getName();
    }

    /**
     * Check at the entry has a feature defined by the given class.
     *
     * @param feature
     * @return <code>true</code> if the feature exists in the entry, <code>false</code> otherwise
     * @throws DriveIOException if the entry was removed from the drive.
     */
    boolean hasFeature( @Nonnull Class<? extends DriveFeature> feature ) throws DriveIOException;

    /**
     * Return an instance of the given feature I/O class, if the file supports the feature.
     *
     * @param <T> feature type
     * @param feature feature class.
     * @return the feature instance or null
     * @throws DriveIOException
     */
    @Nullable
    <T extends DriveFeature> T getFeature( @Nonnull Class<T> feature ) throws DriveIOException;

    /**
     * Get the parent entry of this entry or null if this entry is a root entry of the drive.
     *
     * @return the parent entry or null
     */
    @Nullable
    DriveEntry getParent();

    /**
     * Delete this entry. If the entry represents a hierarchy (e.g. a folder) also this hierarchy will be deleted.
     *
     * @param listener for related events, can be null
     * @throws DriveOperationConflictException if the deletion fails.
     */
    void delete( @Nullable OperationProgressListener listener ) throws DriveOperationConflictException;

    /**
     *
     * The entry that is modified is non-modifiable
     */
    @InternalApi
    static class UnmodifiableEntryException extends RuntimeException
    {
        /**
         * Carries the entry instead of a message. The exception is unchecked, so it can leave
         * feature calls without being declared.
         */
        @Nonnull
        private final DriveEntry entry;

        /**
         * Create the exception for the given entry.
         *
         * @param entry the non-modifiable entry
         */
        public UnmodifiableEntryException(@Nonnull DriveEntry entry)
        {
            this.entry = entry;
        }

        /**
         *
         * @return the entry
         */
        public @Nonnull DriveEntry getEntry()
        {
            return entry;
        }
    }

    /**
     * Functional interface for accessing a feature.
     *
     * @param <T>
     * @param <E>
     */
    @FunctionalInterface
    @InternalApi
    static interface FeatureConsumer<T, E extends Throwable>
    {
        /**
         * The exception type parameter lets lambdas throw checked exceptions through runFeature.
         */
        void accept( @Nonnull T t ) throws E;
    }

    /**
     * Functional interface for accessing a feature.
     *
     * @param <T>
     * @param <E>
     */
    @FunctionalInterface
    @InternalApi
    static interface FeatureConsumerWithResult<T, E extends Throwable, R extends Object>
    {
        /**
         * May return null, and executeFeature passes that null on.
         */
        @Nullable
        R accept( @Nonnull T t ) throws E;
    }

    /**
     * Functional interface for accessing a feature.
     *
     * @param <T>
     * @param <E>
     */
    @FunctionalInterface
    @InternalApi
    static interface FeatureConsumerWithBooleanResult<T, E extends Throwable>
    {
        boolean accept( @Nonnull T t ) throws E;
    }

    /**
     * Functional interface for accessing a feature.
     *
     * @param <T>
     * @param <E>
     */
    @FunctionalInterface
    @InternalApi
    static interface FeatureConsumerWithLongResult<T, E extends Throwable>
    {
        /**
         * @param t
         * @return the result if exists
         * @throws E
         */
        long accept( @Nonnull T t ) throws E;
    }

    /**
     * Supplier that has a non-null result.
     *
     * @param <T>
     */
    @FunctionalInterface
    static interface NonNullSupplier<@Nonnull T extends @Nonnull Object>
    {
        /**
         * @return the result
         */
        @Nonnull
        T get();
    }
}
