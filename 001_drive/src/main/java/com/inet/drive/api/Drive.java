package com.inet.drive.api;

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
 * Class to access and manage the drive.
 *
 */
@InternalApi
public interface Drive extends PersistenceListener<PersistenceCloudEvent>
{
    /**
     * Get the permission checker of this drive.
     *
     * @return the permission checker instance.
     */
    @Nonnull
    PermissionChecker getPermissionChecker();

    /**
     * Types of roots in the drive.
     */
    @InternalApi
    public enum ROOT_TYPES
    {
        /**
         * Keys of the map returned by getRoots.
         */
        DRIVE, MOUNTS, SHARED
    }

    /**
     * Get an instance of the Drive
     *
     * @return Drive
     */
    public static @Nonnull Drive getInstance()
    {
        // Delegates to the lazily created holder below.
        return DriveSingleton.getInstance();
    }

    /**
     * Resolve an entry.
     *
     * @param path the path to parse
     * @return the entry or null
     */
    @Nullable
    DriveEntry resolve( @Nullable String path );

    /**
     * Resolve an entry.
     *
     * @param path the path to parse
     * @return the entry or null
     */
    @Nullable
    DriveEntry resolve( @Nullable Path path );

    /**
     * Move a single entity to a different location.
     *
     * @param entity to move
     * @param target location to move to.
     * @param conflicts name conflicts if the force flag is not set.
     * @param force to overwrite all existing files
     * @param listener for progress in case of folders
     * @return the new entry or null
     */
    @Nullable
    DriveEntry move( @Nonnull DriveEntry entity,
                     @Nonnull DriveEntry target,
                     @Nullable List<SingleEntryConflict> conflicts,
                     boolean force,
                     @Nullable OperationProgressListener listener ) throws DriveOperationConflictException;

    /**
     * Move multiple entities to a new location.
     *
     * @param entities to move
     * @param target location to move to.
     * @param conflicts name conflicts if the force flag is not set.
     * @param force to overwrite all existing files
     * @param listener for progress in case of folders
     * @return the new entry or null
     */
    @Nullable
    List<DriveEntry> move( @Nonnull List<DriveEntry> entities,
                           @Nonnull DriveEntry target,
                           @Nullable List<SingleEntryConflict> conflicts,
                           boolean force,
                           @Nullable OperationProgressListener listener ) throws DriveOperationConflictException;

    /**
     * Copy a single entity to a new location.
     *
     * @param entity to copy
     * @param target location to copy to.
     * @param conflicts name conflicts if the force flag is not set.
     * @param force to overwrite all existing files
     * @param listener for progress in case of folders
     * @return the new entry or null
     */
    @Nullable
    DriveEntry copy( @Nonnull DriveEntry entity,
                     @Nonnull DriveEntry target,
                     @Nullable List<SingleEntryConflict> conflicts,
                     boolean force,
                     @Nullable OperationProgressListener listener ) throws DriveOperationConflictException;

    /**
     * @param entities to copy
     * @param target location to copy to.
     * @param conflicts name conflicts if the force flag is not set.
     * @param force to overwrite all existing files
     * @param listener for progress in case of folders
     * @return the new entry or null
     */
    @Nullable
    List<DriveEntry> copy( @Nonnull List<DriveEntry> entities,
                           @Nonnull DriveEntry target,
                           @Nullable List<SingleEntryConflict> conflicts,
                           boolean force,
                           @Nullable OperationProgressListener listener ) throws DriveOperationConflictException;

    /**
     * Create a folder.
     *
     * @param parentPath for the new folder.
     * @param folderName to create
     * @return the new entry or null
     * @throws DriveOperationConflictException if the creation causes conflicts.
     */
    @Nullable
    DriveEntry createFolder( @Nonnull String parentPath, @Nonnull String folderName ) throws DriveOperationConflictException;

    /**
     * Create a single file in the given location.
     *
     * @param parentPath location of the file
     * @param file the data to create
     * @return the new entry or null
     * @throws DriveOperationConflictException in case of a naming conflict.
     */
    @Nullable
    DriveEntry createFile( @Nonnull String parentPath, @Nonnull DataEntry file ) throws DriveOperationConflictException;

    /**
     * Add a new observer to get notified about changes in the drive.
     *
     * @param observer to add.
     */
    public void addObserver( @Nonnull DriveObserver observer );

    /**
     * Remove an observer that gets notified about changes in the drive.
     *
     * @param observer to remove
     */
    public void removeObserver( @Nonnull DriveObserver observer );

    /**
     * Search for IDs in the drive
     *
     * @param searchCommand to use
     * @return the result of the search
     */
    public @Nonnull SearchResult<String> search( @Nonnull SearchCommand searchCommand );

    /**
     * Get all root entries of the drive.
     *
     * @return root entities in the drive.
     */
    public @Nonnull Map<@Nonnull ROOT_TYPES, @Nonnull List<@Nonnull DriveEntry>> getRoots();

    /**
     * Notify all observer about a new change.
     *
     * @param <T> data type
     * @param type to notify
     * @param value corresponding value
     */
    public <T> void notifyObservers( @Nonnull EventType<T> type, @Nonnull T value );

    /**
     * Create or replace a file at the given location. <br>
     * If a file at the location exists, it's content will be replaced with one from the {@link InputStream}.<br>
     * If the location is empty, the file will be created with the given content and it's name.
     *
     * @param path new file path and name.
     * @param input {@link InputStream} content of the file.
     * @throws DriveOperationConflictException in case parts of the path or the file name are invalid.
     * @return {@link DriveEntry} of the created or replaced file.
     */
    default @Nullable DriveEntry createOrReplace( @Nonnull String path,
                                                  @Nonnull InputStream input ) throws DriveOperationConflictException
    {
        // An empty path segment, such as "a//b.txt", is rejected as invalidPath before anything is
        // resolved.
        if( path.contains( "//" ) )
        {
            throw DriveOperationConflictException.createSingleConflictException( false, new SingleEntryConflict( path, CONFLICT.invalidPath ) );
        }

        // Lookup always uses a leading slash: "a/b.txt" is resolved as "/a/b.txt".
        DriveEntry driveEntry = resolve( path.startsWith( "/" ) ? path : "/" + path );
        if( driveEntry == null )
        {
            // A trailing slash on a missing entry leaves no file name, so "a/b/" is an invalidName
            // conflict.
            if( path.endsWith( "/" ) )
            {
                throw DriveOperationConflictException.createSingleConflictException( false,
                                                                                    new SingleEntryConflict( path, CONFLICT.invalidName ) );
            }
            // The parent keeps its trailing slash: "a/b.txt" gives "a/", and createFile receives
            // "/a/". A bare "b.txt" has no parent and is created in "/".
            String parentFolderPath = path.contains( "/" ) ? path.substring( 0, path.lastIndexOf( "/" ) + 1 ) : null;
            String fileName = path.contains( "/" ) ? path.substring( path.lastIndexOf( "/" ) + 1 ) : path;
            DataEntry dataEntry = new DataEntry( fileName, input );
            // Backslashes are converted only in the parent part, not in the file name. A null from
            // createFile is returned as is.
            return createFile( parentFolderPath == null ? "/" : ( parentFolderPath.startsWith( "/" ) ? "" : "/" ) + parentFolderPath.toString().replace( '\\', '/' ), dataEntry );
        }
        else
        {
            // An existing entry without a Content feature cannot take new bytes. It is reported as
            // a format conflict carrying the entry ID.
            Content contentFeature = driveEntry.getFeature( DriveEntry.CONTENT );
            if( contentFeature == null )
            {
                throw DriveOperationConflictException.createSingleConflictException( false,
                                                                                    new SingleEntryConflict( driveEntry.getID(),
                                                                                                             CONFLICT.format ) );
            }
            // Existing content is replaced in place and the same entry is returned.
            contentFeature.setInputStream( input, null );
            return driveEntry;
        }
    }

    /**
     * Create or replace a file at the given location. <br>
     * If a file at the location exists, it's content will be replaced with one from the {@link InputStream}.<br>
     * If the location is empty, the file will be created with the given content and it's name.
     *
     * @param path new file path and name.
     * @param input {@link InputStream} content of the file.
     * @throws DriveOperationConflictException in case parts of the path or the file name are invalid.
     * @return {@link DriveEntry} of the created or replaced file.
     */
    default @Nonnull DriveEntry createOrReplace( @Nonnull Path path,
                                                 @Nonnull InputStream input ) throws DriveOperationConflictException
    {
        // This variant relies on Path for splitting and has no check for empty segments.
        DriveEntry driveEntry = resolve( path );
        if( driveEntry == null )
        {
            DataEntry dataEntry = new DataEntry( path.getFileName().toString(), input );
            // A single-element path has no parent and is created in "/". Otherwise "x\y\a.txt"
            // gives parent "/x/y", without a trailing slash, unlike the String variant.
            Path parentFolderPath = path.getParent();
            DriveEntry newFile =
                               createFile( parentFolderPath == null ? "/" : ( parentFolderPath.startsWith( "/" ) ? "" : "/" ) + parentFolderPath.toString().replace( '\\', '/' ), dataEntry );
            // Turning a null result into a conflict is what lets this variant be declared
            // non-null.
            if( newFile == null )
            {
                throw DriveOperationConflictException.createSingleConflictException( false,
                                                                                    new SingleEntryConflict( null, CONFLICT.exception, "Could create the child for " + path ) );
            }
            else
            {
                return newFile;
            }
        }
        else
        {
            Content contentFeature = driveEntry.getFeature( DriveEntry.CONTENT );
            if( contentFeature == null )
            {
                throw DriveOperationConflictException.createSingleConflictException( false,
                                                                                    new SingleEntryConflict( driveEntry.getID(),
                                                                                                             CONFLICT.format ) );
            }
            contentFeature.setInputStream( input, null );
            return driveEntry;
        }
    }

    /**
     *
     * Helper class that holds a reference to the the implementation of the Drive.
     */
    abstract static class DriveSingleton
    {

        /**
         * Instance of to use to access the drive.
         */
        private static Drive instance;

        /**
         * Get an instance of the Drive
         *
         * @return Drive
         */
        private static synchronized @Nonnull Drive getInstance()
        {
            // Created on the first call and reused by later calls.
            if( instance == null )
            {
                // If the instance is null a new ServerDrive is created.
                instance = new ServerDrive();
            }
            return instance;
        }

    }
}
