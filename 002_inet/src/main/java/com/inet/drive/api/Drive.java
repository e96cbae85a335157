package com.inet.drive.api;

import static com.inet.drive.api.DriveOperationConflictException.createSingleConflictException;

import com.inet.annotations.InternalApi;
import com.inet.drive.api.DriveObserver.EventType;
import com.inet.drive.api.DriveOperationConflictException.CONFLICT;
import com.inet.drive.api.DriveOperationConflictException.SingleEntryConflict;
import com.inet.drive.api.feature.Content;
import com.inet.drive.api.permission.PermissionChecker;
import com.inet.drive.server.ServerDrive;
import com.inet.persistence.PersistenceListener;
import com.inet.search.SearchResult;
import com.inet.search.command.SearchCommand;

import java.io.InputStream;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * The Drive allows access to all saved DriveEntries.
 * 
 *
 */
@InternalApi
public interface Drive extends PersistenceListener<PersistenceCloudEvent>
{

    /**
     * Holder of the singleton {@link Drive} instance.
     * 
     * @see DriveLocator#getInstance()
     */
    public static abstract class DriveLocator
    {
        /**
         * Interface fields are always public static final, so the lazily set instance lives in
         * this nested class instead of in Drive itself.
         */
        private static Drive instance;

        /**
         * Retrieve the singleton instance of the {@link Drive}.
         * 
         * @return {@link Drive}
         */
        @Nonnull
        private static synchronized Drive getInstance()
        {
            // The instance is created on the first request. Every later call returns that same
            // object.
            if( instance == null )
            {
                instance = new ServerDrive();
            }
            return instance;
        }
    }

    /**
     * Different root types
     * 
     */
    @InternalApi
    public enum ROOT_TYPES
    {
        /**
         * All Drive Files
         */
        DRIVE,
        /**
         * Mounted Files like Masters or Linked Files
         */
        MOUNTS,
        /**
         * Files which were shared to current user
         */
        SHARED
    }

    /**
     * @return The root permissions checker.
     */
    @Nonnull
    PermissionChecker getPermissionChecker();

    /**
     * Retrieve the singleton instance of the {@link Drive}.
     * 
     * @return {@link Drive}
     */
    @Nonnull
    static Drive getInstance()
    {
        // This is the only public way to reach the instance, because DriveLocator.getInstance is
        // private to the nested class.
        return DriveLocator.getInstance();
    }

    /**
     * Retrieve an {@link DriveEntry} by path
     * 
     * @param path the relative path of the entry
     * @return an {@link DriveEntry}
     */
    @Nullable
    DriveEntry resolve( @Nullable String path );

    /**
     * Retrieve an {@link DriveEntry} for a {@link Path}
     * 
     * @param path the Path of the entry
     * @return an {@link DriveEntry}
     */
    @Nullable
    DriveEntry resolve( @Nullable Path path );

    /**
     * Move the given entry to a new parent
     * 
     * @param entryToMove {@link DriveEntry} to be moved
     * @param target the new parent for the entry
     * @param conflicts optional list to take up possible single conflicts during move
     * @param overwrite if a entry with same name exists in target folder overwrite it
     * @param listener A listener to retrieve move progress
     * @return the moved entry
     * @throws DriveOperationConflictException Is thrown if the target can not be overwritten
     */
    @Nullable
    DriveEntry move( @Nonnull DriveEntry entryToMove, @Nonnull DriveEntry target,
                     @Nullable List<SingleEntryConflict> conflicts, boolean overwrite,
                     @Nullable OperationProgressListener listener )
        throws DriveOperationConflictException;

    /**
     * Move the given entry to a new parent
     * 
     * @param entriesToMove list of {@link DriveEntry} which are to be moved
     * @param target the new parent for the entry
     * @param conflicts optional list to take up possible single conflicts during move
     * @param overwrite if a entry with same name exists in target folder overwrite it
     * @param listener A listener to retrieve move progress
     * @return the moved entry
     * @throws DriveOperationConflictException Is thrown if at least one of the targets can not be overwritten.
     */
    @Nullable
    List<DriveEntry> move( @Nonnull List<DriveEntry> entriesToMove, @Nonnull DriveEntry target,
                           @Nullable List<SingleEntryConflict> conflicts, boolean overwrite,
                           @Nullable OperationProgressListener listener )
        throws DriveOperationConflictException;

    /**
     * Copy the given entry to a new parent
     * 
     * @param entryToCopy {@link DriveEntry} to be copy
     * @param target the new parent for the entry
     * @param conflicts optional list to take up possible single conflicts during copy
     * @param overwrite if a entry with same name exists in target folder overwrite it
     * @param listener A listener to retrieve copy progress
     * @return the copied entry
     * @throws DriveOperationConflictException Is thrown if the target can not be overwritten
     */
    @Nullable
    DriveEntry copy( @Nonnull DriveEntry entryToCopy, @Nonnull DriveEntry target,
                     @Nullable List<SingleEntryConflict> conflicts, boolean overwrite,
                     @Nullable OperationProgressListener listener )
        throws DriveOperationConflictException;

    /**
     * Copy the given entry to a new parent
     * 
     * @param entriesToCopy {@link List} of {@link DriveEntry} to be copy
     * @param target the new parent for the entry
     * @param conflicts optional list to take up possible single conflicts during copy
     * @param overwrite if a entry with same name exists in target folder overwrite it
     * @param listener A listener to retrieve copy progress
     * @return the copied entry
     * @throws DriveOperationConflictException Is thrown if at least one target can not be overwritten
     */
    @Nullable
    List<DriveEntry> copy( @Nonnull List<DriveEntry> entriesToCopy, @Nonnull DriveEntry target,
                           @Nullable List<SingleEntryConflict> conflicts, boolean overwrite,
                           @Nullable OperationProgressListener listener )
        throws DriveOperationConflictException;

    /**
     * Creates a new folder.
     * 
     * @param path
     * @param name
     * @return the new DriveEntry
     * 
     * @throws DriveOperationConflictException
     */
    @Nullable
    DriveEntry createFolder( @Nonnull String path, @Nonnull String name )
        throws DriveOperationConflictException;

    /**
     * Upload a file to the drive.
     * 
     * @param path
     * @param dataentry
     * @return the new drive entry
     * 
     * @throws DriveOperationConflictException
     */
    @Nullable
    DriveEntry createFile( @Nonnull String path, @Nonnull DataEntry dataentry )
        throws DriveOperationConflictException;

    /**
     * Adds an observer which is notifed for some actions.
     * 
     * @param driveObserver
     */
    void addObserver( @Nonnull DriveObserver driveObserver );

    /**
     * Removes an observer which is notifed for some actions.
     * 
     * @param driveObserver
     */
    void removeObserver( @Nonnull DriveObserver driveObserver );

    /**
     * Search for some text in the drive
     * 
     * @param searchCommand
     * @return the search result
     */
    @Nonnull
    SearchResult<String> search( @Nonnull SearchCommand searchCommand );

    /**
     * Collect a list of root {@link DriveEntry} for different features
     * 
     * @return a map with the different root types and a list of {@link DriveEntry}
     */
    @Nonnull
    Map<@Nonnull ROOT_TYPES, @Nonnull List<@Nonnull DriveEntry>> getRoots();

    /**
     * Notify all added {@link DriveObserver}'s
     * 
     * @param eventType {@link DriveObserver.EventType} to notify
     * @param param the Param for the event
     * @param <T> the param type
     */
    <T> void notifyObservers( @Nonnull EventType<T> eventType, @Nonnull T param );

    /**
     * Replace the data of the drive entry at the same location. If entry does not exists, create the file anyway.
     * 
     * @param path the relative path in the drive
     * @param input the new data.
     * @return the drive entry with the new data
     * @throws DriveOperationConflictException if the path is invalid or the entry has no content.
     */
    @Nullable
    default DriveEntry createOrReplace( @Nonnull String path, @Nonnull InputStream input )
        throws DriveOperationConflictException
    {
        // A path with an empty segment, such as "docs//a.txt", is rejected as invalidPath before
        // any lookup is done.
        if( path.contains( "//" ) )
        {
            throw createSingleConflictException( false,
                                                 new SingleEntryConflict( path, CONFLICT.invalidPath ) );
        }
        // Lookup always uses a leading slash. "docs/a.txt" is resolved as "/docs/a.txt", and a
        // path that already starts with "/" is used unchanged.
        DriveEntry entry = resolve( path.startsWith( "/" ) ? path : "/" + path );
        if( entry == null )
        {
            // This is reached only when nothing exists at the path. A trailing slash leaves no
            // file name to create, so it is reported as invalidName.
            if( path.endsWith( "/" ) )
            {
                throw createSingleConflictException( false,
                                                     new SingleEntryConflict( path, CONFLICT.invalidName ) );
            }
            // The split is at the last "/". "docs/reports/a.txt" gives parent "docs/reports/"
            // (trailing slash kept) and name "a.txt". "a.txt" gives a null parent and the whole
            // path as the name.
            String parentPath = path.contains( "/" ) ? path.substring( 0, path.lastIndexOf( "/" ) + 1 ) : null;
            String filePath = path.contains( "/" ) ? path.substring( path.lastIndexOf( "/" ) + 1 ) : path;
            DataEntry dataEntry = new DataEntry( filePath, input );
            // Without a parent the file goes into the root "/". Otherwise a slash is prepended if
            // missing, so the example becomes "/docs/reports/".
            return createFile( parentPath == null ? "/" : ( parentPath.startsWith( "/" ) ? "" : "/" ) + parentPath.toString().replace( '\\', '/' ),
                               dataEntry );
        }
        // An existing entry without the Content feature cannot take data. The conflict is reported
        // by the entry's ID, not by the given path.
        Content fileFeature = entry.getFeature( Content.class );
        if( fileFeature == null )
        {
            throw createSingleConflictException( false,
                                                 new SingleEntryConflict( entry.getID(), CONFLICT.format ) );
        }
        // Existing data is replaced in place, and the entry that was resolved is returned rather
        // than a new one.
        fileFeature.setInputStream( input, null );
        return entry;
    }

    /**
     * Replace the data of the drive entry at the same location. If entry does not exists, create the file anyway.
     * 
     * @param path the relative path in the drive
     * @param input the new data.
     * @return the drive entry with the new data
     * @throws DriveOperationConflictException if the entry has no content.
     */
    @Nonnull
    default DriveEntry createOrReplace( @Nonnull Path path, @Nonnull InputStream input )
        throws DriveOperationConflictException
    {
        // Unlike the String overload, the path is not checked for empty segments or a trailing
        // separator before lookup.
        DriveEntry entry = resolve( path );
        if( entry == null )
        {
            // Example: "docs/a.txt" gives the file name "a.txt" and the parent "docs".
            DataEntry dataEntry = new DataEntry( path.getFileName().toString(), input );
            Path parentPath = path.getParent();
            // Path.toString uses the platform separator, so backslashes are turned into "/". The
            // parent gets a leading "/" if missing but no trailing one, so the example becomes "/docs". A
            // path with no parent goes into the root.
            return createFile( parentPath == null ? "/" : ( parentPath.startsWith( "/" ) ? "" : "/" ) + parentPath.toString().replace( '\\', '/' ), dataEntry );
        }
        // Same rule as the String overload: an existing entry without Content is a format
        // conflict, reported by its ID.
        Content fileFeature = entry.getFeature( Content.class );
        if( fileFeature == null )
        {
            throw createSingleConflictException( false,
                                                 new SingleEntryConflict( entry.getID(), CONFLICT.format ) );
        }
        fileFeature.setInputStream( input, null );
        return entry;
    }

}
