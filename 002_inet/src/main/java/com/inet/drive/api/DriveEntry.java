package com.inet.drive.api;

import com.inet.annotations.InternalApi;
import com.inet.drive.api.feature.Content;
import com.inet.drive.api.feature.DriveFeature;
import com.inet.drive.api.feature.Folder;
import com.inet.drive.api.feature.Index;
import com.inet.drive.api.feature.Link;
import com.inet.drive.api.feature.Lock;
import com.inet.drive.api.feature.MetaData;
import com.inet.drive.api.feature.MetaKey;
import com.inet.drive.api.feature.Mount;
import com.inet.drive.api.feature.Permissions;
import com.inet.drive.api.feature.RandomAccess;
import com.inet.drive.api.feature.Revision;
import com.inet.drive.api.feature.Share;
import com.inet.drive.api.feature.Synchronization;
import com.inet.drive.api.feature.Thumbnail;

import java.util.function.Supplier;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * This class represents a single document. It should be seen as a folder or file in a file-system without the concrete
 * data of the file. To retrieve or change the data the {@link DriveEntry} needs to be resolved over a
 * {@link DriveFeature}.
 * 
 *
 */
@InternalApi
public interface DriveEntry
{
    /**
     * Feature to work with folders
     * 
     * @see Folder
     */
    @Nonnull
    public static final Class<@Nonnull Folder> FOLDER = Folder.class;

    /**
     * Feature to work with data of the {@link DriveEntry}
     * 
     * @see Content
     */
    @Nonnull
    public static final Class<@Nonnull Content> CONTENT = Content.class;

    /**
     * Feature to work with data of the {@link DriveEntry} by random access.
     * 
     * @see RandomAccess
     */
    @Nonnull
    public static final Class<@Nonnull RandomAccess> RANDOMACCESS = RandomAccess.class;

    /**
     * Feature to read and set {@link Permissions}
     * 
     * @see Permissions
     */
    @Nonnull
    public static final Class<@Nonnull Permissions> PERMISSIONS = Permissions.class;

    /**
     * Feature to read and write meta data of an {@link DriveEntry}
     * 
     * @see MetaData
     */
    @Nonnull
    public static final Class<@Nonnull MetaData> META_DATA = MetaData.class;

    /**
     * Feature to read different versions of {@link DriveEntry}
     * 
     * @see Revision
     */
    @Nonnull
    public static final Class<@Nonnull Revision> REVISON = Revision.class;

    /**
     * Feature to lock an {@link DriveEntry}
     * 
     * @see Lock
     */
    @Nonnull
    public static final Class<@Nonnull Lock> LOCK = Lock.class;

    /**
     * Feature to check which entry needs to be synchronized
     * 
     * @see Synchronization
     */
    @Nonnull
    public static final Class<@Nonnull Synchronization> SYNCHRO = Synchronization.class;

    /**
     * Feature to handle Mounts for {@link DriveEntry}
     * 
     * @see Mount
     */
    @Nonnull
    public static final Class<@Nonnull Mount> MOUNT = Mount.class;

    /**
     * Feature to resolve the linked {@link #getID()}.
     * 
     * @see Link
     */
    @Nonnull
    public static final Class<@Nonnull Link> LINK = Link.class;

    /**
     * Feature to resolve sharing data of an {@link DriveEntry}
     * 
     * @see Share
     */
    @Nonnull
    public static final Class<@Nonnull Share> SHARE = Share.class;

    /**
     * Feature to retrieve thumbnails and icons for an {@link DriveEntry}
     * 
     * @see Thumbnail
     */
    @Nonnull
    public static final Class<@Nonnull Thumbnail> THUMBNAIL = Thumbnail.class;

    /**
     * Feature to retrieve and change persistence data of an {@link DriveEntry}
     * 
     * @see Index
     */
    public static final Class<Index> INDEX = Index.class;

    /**
     * @return the Extension of the Drive entry.
     */
    @Nonnull
    String getExtensionName();

    /**
     * Fetch the name of the {@link DriveEntry}
     * 
     * @return String which represents the name of the DriveEntry
     */
    @Nonnull
    String getName();

    /**
     * @return A path which resolves the entry (not unique).
     */
    @Nonnull
    String getPath();

    /**
     * The id is unique for a entry.
     * 
     * @return id the id of the drive entry
     */
    @Nonnull
    String getID();

    /**
     * Retrieves the time in milliseconds since the epoch
     * 
     * @return a Long value representing the time the file was last modified, measured in milliseconds since the epoch
     *         (00:00:00 GMT, January 1, 1970)
     * @throws DriveIOException failed to communicate with the server. Retry.
     */
    long getLastModified()
        throws DriveIOException;

    /**
     * Check if the entry exists.
     * 
     * @return true, the entry exists
     */
    boolean exists();

    /**
     * Simple approach to run a method for a {@link DriveFeature}. The method runs only if the feature is available.
     * 
     * @param clazz the {@link DriveFeature} class.
     * @param consumer the method to execute with the {@link DriveFeature}
     * @param <T> the corresponding feature type
     * @param <E> the exception type if the method want to throw
     * @return true if the feature works on the entry and the consumer has run.
     * @throws E if an error occurs in consumer
     */
    default <T extends DriveFeature, E extends Throwable> boolean runFeature( @Nonnull Class<T> clazz,
                                                                              @Nonnull FeatureConsumer<T, E> consumer )
        throws E
    {
        // The fallback does nothing, so the missing feature shows only in the false result.
        return runFeature( clazz, consumer, () -> {
        } );
    }

    /**
     * Simple approach to run a method for a {@link DriveFeature}. The method runs only if the feature is available.
     * 
     * @param clazz the {@link DriveFeature} class.
     * @param consumer the method to execute with the {@link DriveFeature}
     * @param withoutFeature run this method instead of the feature
     * @param <T> the corresponding feature type
     * @param <E> the exception type if the method want to throw
     * @return true if the feature works on the entry and the consumer has run.
     * @throws E if an error occurs in consumer
     */
    @SuppressWarnings( { "unchecked" })
    default <T extends DriveFeature, E extends Throwable> boolean runFeature( @Nonnull Class<T> clazz,
                                                                              @Nonnull FeatureConsumer<T, E> consumer,
                                                                              @Nonnull Runnable withoutFeature )
        throws E
    {
        // Exactly one of consumer and withoutFeature runs, unless getFeature throws or the
        // consumer itself throws.
        try
        {
            // A DriveIOException here is handled like a missing feature. The caller gets false in
            // both cases and cannot tell a lost connection from an unsupported feature.
            if( !hasFeature( clazz ) )
            {
                withoutFeature.run();
                return false;
            }
        }
        catch( DriveIOException e )
        {
            // if there is no connection
            withoutFeature.run();
            return false;
        }
        // getFeature is outside the try, so a DriveIOException at this step is not caught and
        // reaches the caller. A null result after hasFeature returned true still leads to the
        // fallback.
        T feature = getFeature( clazz );
        if( feature != null )
        {
            // True is returned only after the consumer completes. If it throws E, the exception
            // propagates and the fallback does not run.
            consumer.accept( feature );
            return true;
        }
        withoutFeature.run();
        return false;
    }

    /**
     * Simple approach to run a method for a {@link DriveFeature}. The method runs with the data of a
     * {@link DriveFeature}. If the Feature is not available or this entry does not support the feature the method
     * 'withoutFeature' is used.
     * 
     * @param clazz the {@link DriveFeature} class.
     * @param consumer the method to execute with the {@link DriveFeature}
     * @param withoutFeature provider for the result if the feature is not supported.
     * @param <T> the corresponding feature type
     * @param <E> the exception type if the method want to throw
     * @param <R> the result type
     * @return the result
     * @throws E if an error occurs in consumer
     */
    @SuppressWarnings( { "unchecked" })
    @Nullable
    default <T extends DriveFeature, E extends Throwable, @Nullable R> R executeFeature( @Nonnull Class<T> clazz,
                                                                                         @Nonnull FeatureConsumerWithResult<T, E, R> consumer,
                                                                                         @Nonnull Supplier<@Nullable R> withoutFeature )
        throws E
    {
        // Same order as runFeature: hasFeature, then getFeature, then the consumer. Only the
        // hasFeature step falls back on a connection failure.
        try
        {
            if( !hasFeature( clazz ) )
            {
                // The supplier is called only on the fallback paths, so a costly default is
                // computed only when it is needed.
                return withoutFeature.get();
            }
        }
        catch( DriveIOException e )
        {
            // if there is no connection
            return withoutFeature.get();
        }
        T feature = getFeature( clazz );
        if( feature != null )
        {
            // The consumer's result is returned as is, even null. A null result is therefore not
            // proof that the feature was missing.
            return consumer.accept( feature );
        }
        return withoutFeature.get();
    }

    /**
     * Simple approach to run a method for a {@link DriveFeature}. The method runs with the data of a
     * {@link DriveFeature}. If the Feature is not available or this entry does not support the feature the method
     * 'withoutFeature' is used.
     * 
     * @param clazz the {@link DriveFeature} class.
     * @param consumer the method to execute with the {@link DriveFeature}
     * @param withoutFeature provider for the result if the feature is not supported.
     * @param <T> the corresponding feature type
     * @param <E> the exception type if the method want to throw
     * @param <R> the result type
     * @return the result
     * @throws E if an error occurs in consumer
     */
    @SuppressWarnings( { "unchecked" })
    @Nonnull
    default <@Nonnull T extends DriveFeature, E extends Throwable, @Nonnull R> R executeFeatureNN( @Nonnull Class<T> clazz,
                                                                                                   @Nonnull FeatureConsumerWithResult<T, E, R> consumer,
                                                                                                   @Nonnull NonNullSupplier<R> withoutFeature )
        throws E
    {
        // Same flow as executeFeature, but the fallback comes from a NonNullSupplier. The
        // consumer's result is still not checked for null here.
        try
        {
            if( !hasFeature( clazz ) )
            {
                return withoutFeature.get();
            }
        }
        catch( DriveIOException e )
        {
            // if there is no connection
            return withoutFeature.get();
        }
        T feature = getFeature( clazz );
        if( feature != null )
        {
            return consumer.accept( feature );
        }
        return withoutFeature.get();
    }

    /**
     * Simple approach to run a method for a {@link DriveFeature}. The method runs with the data of a
     * {@link DriveFeature}. If the Feature is not available or this entry does not support the feature the method
     * 'withoutFeature' is used.
     * 
     * @param clazz the {@link DriveFeature} class.
     * @param consumer the method to execute with the {@link DriveFeature}
     * @param withoutFeature value if the feature is not supported.
     * @param <T> the corresponding feature type
     * @param <E> the exception type if the method want to throw
     * @return the result
     * @throws E if an error occurs in consumer
     */
    @SuppressWarnings( { "unchecked" })
    default <T extends DriveFeature, E extends Throwable> boolean executeFeature( @Nonnull Class<T> clazz,
                                                                                  @Nonnull FeatureConsumerWithBooleanResult<T, @Nonnull E> consumer,
                                                                                  boolean withoutFeature )
        throws E
    {
        // The fallback is a plain value fixed at call time, not computed lazily.
        try
        {
            if( !hasFeature( clazz ) )
            {
                // If the caller needs to tell "unsupported" apart from a real answer, it must pass
                // a value the consumer never returns.
                return withoutFeature;
            }
        }
        catch( DriveIOException e )
        {
            // if there is no connection
            return withoutFeature;
        }
        T feature = getFeature( clazz );
        if( feature != null )
        {
            return consumer.accept( feature );
        }
        return withoutFeature;
    }

    /**
     * Simple approach to run a method for a {@link DriveFeature}. The method runs with the data of a
     * {@link DriveFeature}. If the Feature is not available or this entry does not support the feature the method
     * 'withoutFeature' is used.
     * 
     * @param clazz the {@link DriveFeature} class.
     * @param consumer the method to execute with the {@link DriveFeature}
     * @param withoutFeature value if the feature is not supported.
     * @param <T> the corresponding feature type
     * @param <E> the exception type if the method want to throw
     * @return the result
     * @throws E if an error occurs in consumer
     */
    @SuppressWarnings( { "unchecked" })
    default <T extends DriveFeature, E extends Throwable> long executeFeature( @Nonnull Class<T> clazz,
                                                                               @Nonnull FeatureConsumerWithLongResult<T, @Nonnull E> consumer,
                                                                               long withoutFeature )
        throws E
    {
        // As with the boolean variant, the fallback must differ from every real result if the
        // caller needs to tell "unsupported" apart, for example a negative value for a size.
        try
        {
            if( !hasFeature( clazz ) )
            {
                return withoutFeature;
            }
        }
        catch( DriveIOException e )
        {
            // if there is no connection
            return withoutFeature;
        }
        T feature = getFeature( clazz );
        if( feature != null )
        {
            return consumer.accept( feature );
        }
        return withoutFeature;
    }

    /**
     * @param metaKey {@link MetaKey} to be retrieved
     * @param <T> any type which represents the value of the key and should not be null.
     * @return the value of the metadata
     */
    @Nullable
    default <@Nonnull T> T getMetaData( @Nonnull MetaKey<T> metaKey )
    {
        // Unlike the helpers above, a DriveIOException from hasFeature is not caught here and
        // propagates to the caller.
        if( !hasFeature( DriveEntry.META_DATA ) )
        {
            return null;
        }
        MetaData metaData = getFeature( DriveEntry.META_DATA );
        // Null means either that the entry has no metadata feature or that no value is stored for
        // the key.
        return metaData != null ? metaData.getMetaData( metaKey ) : null;
    }

    /**
     * @return the name which is shown for entries in the UI. In default it is the same like {@link #getName()}.
     */
    @Nonnull
    default String getDislayName()
    {
        // Subclasses may show another name. getName stays the one used for lookups and suffixes.
        return getName();
    }

    /**
     * Check whether a feature is available for an {@link DriveEntry}.
     * 
     * @param clazz the {@link DriveFeature} to retrieve.
     * @return if a feature is available the method return True
     * @throws DriveIOException failed to communicate. Retry.
     * 
     */
    boolean hasFeature( @Nonnull Class<? extends DriveFeature> clazz )
        throws DriveIOException;

    /**
     * Fetch a concrete {@link DriveFeature} of a {@link DriveEntry}.
     * 
     * @param clazz the Class of the feature to get
     * @return The concrete feature of a {@link DriveEntry}
     * @throws DriveIOException failed to communicate. Retry.
     */
    @Nullable
    <T extends DriveFeature> T getFeature( @Nonnull Class<T> clazz )
        throws DriveIOException;

    /**
     * Returns the given entries parent with respect to the logical tree.
     * 
     * @return parent drive entry
     */
    @Nullable
    DriveEntry getParent();

    /**
     * Deletes this entry and all underlying entries in the structure
     * 
     * @param progressListener A listener to retrieve move progress
     * @throws DriveOperationConflictException Is thrown if at least one entry is locked
     */
    void delete( @Nullable OperationProgressListener progressListener )
        throws DriveOperationConflictException;

    /**
     * Exception that is thrown, if the drive entry is unmodifiable
     */
    @InternalApi
    static class UnmodifiableEntryException extends RuntimeException
    {
        /**
         * Unchecked, so any method may throw it without declaring it. The entry is fixed at
         * construction and never null.
         */
        @Nonnull
        private final DriveEntry entry;

        /**
         * Create a new exception. Constructor is internal api.
         * 
         * @param entry the locked drive entry
         */
        public UnmodifiableEntryException( @Nonnull DriveEntry entry )
        {
            this.entry = entry;
        }

        /**
         * Gets an entry the cause of the conflict
         * 
         * @return the conflicted entry
         */
        @Nonnull
        public DriveEntry getEntry()
        {
            return entry;
        }
    }

    /**
     * Method to run with a {@link DriveFeature}.
     * 
     * @param <T> the feature type
     */
    @FunctionalInterface
    @InternalApi
    public interface FeatureConsumer<T, E extends Throwable>
    {
        /**
         * @param feature the feature to work with
         * @throws E an exception if there is something wrong.
         */
        void accept( @Nonnull T feature )
            throws E;
    }

    /**
     * Method to run with a {@link DriveFeature}.
     * 
     * @param <T> the feature type
     * @param <R> the returned type
     */
    @FunctionalInterface
    @InternalApi
    public interface FeatureConsumerWithResult<T, E extends Throwable, R>
    {
        /**
         * @param feature the feature to work with
         * @return the result
         * @throws E an exception if there is something wrong.
         */
        R accept( @Nonnull T feature )
            throws E;
    }

    /**
     * Method to run with a {@link DriveFeature}.
     * 
     * @param <T> the feature type
     */
    @FunctionalInterface
    @InternalApi
    public interface FeatureConsumerWithBooleanResult<T, E extends Throwable>
    {
        /**
         * @param feature the feature to work with
         * @return the result
         * @throws E an exception if there is something wrong.
         */
        boolean accept( @Nonnull T feature )
            throws E;
    }

    /**
     * Method to run with a {@link DriveFeature}.
     * 
     * @param <T> the feature type
     */
    @FunctionalInterface
    @InternalApi
    public interface FeatureConsumerWithLongResult<T, E extends Throwable>
    {
        /**
         * @param feature the feature to work with
         * @return the result
         * @throws E an exception if there is something wrong.
         */
        long accept( @Nonnull T feature )
            throws E;
    }

    /**
     * Supplier of a non-null value.
     * 
     * @param <T> the supplied type
     */
    @FunctionalInterface
    public interface NonNullSupplier<@Nonnull T> {

        /**
         * Used by executeFeatureNN so that its fallback can never yield null.
         */
        @Nonnull
        T get()
;
    }
}
