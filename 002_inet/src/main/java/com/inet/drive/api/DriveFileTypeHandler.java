package com.inet.drive.api;

import com.inet.annotations.InternalApi;
import com.inet.drive.api.feature.MetaKey;
import com.inet.drive.api.feature.Thumbnail;
import com.inet.persistence.PersistenceEntry;
import com.inet.plugin.NamedExtension;
import com.inet.plugin.image.PreviewGenerator;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * The plugins can add {@link DriveFileTypeHandler} for different kind of files to categorize and filter {@link DriveEntry}s.
 *
 *
 */
@InternalApi
public interface DriveFileTypeHandler extends NamedExtension
{

    /**
     * The available internal feature types
     *
     */
    @InternalApi
    public enum FEATURE {
        /**
         * thumbnail
         */
        thumbnail,
        /**
         * metaData
         */
        metaData,
        /**
         * filetype
         */
        filetype;
    }

        /**
     * Return information for the FileTypeHandler
     *
     *
     */
    @InternalApi
    public interface FileTypeDriveEntryHandler
    {

        /**
         * Return All Text to Index for this Filetype.
         *
         * @return all text for this filetype
         */
        @Nullable
        public String getTextForSearch();

        /**
         * Return the MetaKeys for the Filetype
         *
         * @return all MetaKeys to Index
         */
        @Nullable
        public Map<MetaKey<?>, Object> getMetaData();
    }

    /**
     * When the filetype is accepted this method can return true
     *
     * @param drive {@link DriveEntry} to check
     * @return true if the handler should be used
     */
    public boolean acceptFileTyp( @Nonnull DriveEntry drive );

    /**
     * When the filetype is accepted this method can return true
     *
     * @param drive {@link DriveEntry} to check
     * @param usecase the {@link FEATURE} to use
     * @return true if the handler should be used
     */
    public default boolean acceptFileTyp( @Nonnull DriveEntry drive,
                                          @Nonnull FEATURE usecase )
    {
        // The use case is ignored by default. A handler that overrides only the one-argument form
        // accepts or rejects an entry alike for thumbnail, metaData and filetype.
        return acceptFileTyp( drive );
    }

    /**
     * Returns the file type name for this entry.
     *
     * @param drive the {@link DriveEntry}. All drive entries for which {@link #acceptFileTyp(DriveEntry)} returns true
     *            must also return a file type name.
     * @return the file type name for the drive entry or null
     */
    @Nullable
    default String getFileTypeName( @Nonnull DriveEntry drive )
    {
        // By the contract above, handlers that accept an entry must override this, because the
        // default null is only valid for entries they reject.
        return null;
    }

    /**
     * Get the Handler for the given entry
     *
     * @param persistenceEntry the {@link PersistenceEntry} of the data to handle
     * @param driveEntry the drive entry to handle
     * @return the handler with the information
     */
    @Nonnull
    FileTypeDriveEntryHandler getFileTypeHandler( @Nonnull PersistenceEntry persistenceEntry,
                                                  @Nonnull DriveEntry driveEntry );

    /**
     * The thumbnail might be large. It this returns false, the thumbnail will never be cached.
     *
     * @param driveEntry the drive entry
     * @return true if the thumbnails should be cached.
     */
    default boolean thumbnailNeedCache( @Nonnull DriveEntry driveEntry )
    {
        // Caching is on unless a handler returns false, for example when its thumbnails are large.
        return true;
    }

    /**
     * Optional method to resolve a thumbnail of the data
     *
     * @param drive the {@link DriveEntry} with data
     * @param thumbnailSize the requested size for the thumbnail
     * @param fillTransparentArea thumbnail should use all available space
     * @return {@link PreviewGenerator.ImagePreview} or {@code null}, if non available
     * @throws IOException if there is an error from drive. Retry this.
     * 
     */
    @Nullable
    PreviewGenerator.ImagePreview getThumbnail( @Nonnull DriveEntry drive, @Nonnull Thumbnail.Size thumbnailSize, boolean fillTransparentArea )
        throws IOException;

    /**
     * Add-hoc thumbnails to display in UI or edit views.
     *
     * @param drive the {@link DriveEntry} with data
     * @param thumbnailSize the requested size for the thumbnail
     * @param requireExactSize whether the thumbnail must have exactly the requested size
     * @return either an image stream or null
     */
    @Nullable
    default InputStream getAdhocThumbnail( @Nonnull DriveEntry drive, @Nonnull Thumbnail.Size thumbnailSize,
                                           boolean requireExactSize )
    {
        // Null means no ad-hoc thumbnail is offered.
        return null;
    }

    
    /**
     * Compare two entries
     *
     * @param entry1 first {@link DriveEntry} to compare
     * @param entry2 second {@link DriveEntry} to compare
     * @return the difference data between entry 1 and 2
     */
    @Nullable
    public Object getFileSpecificDiff( @Nonnull DriveEntry entry1, @Nonnull DriveEntry entry2 );

    /**
     * @return a list with the {@link MetaKey}s which are specifique for the filetype
     */
    @Nonnull
    public default List<MetaKey<?>> getAdditionalMetaKeyForFiletype()
    {
        // A new mutable list is built on each call, so callers may change it without affecting
        // later calls.
        return new ArrayList<>();
    }

    /**
     * Returns the lower case suffix of the entry's file name.
     *
     * @param drive the {@link DriveEntry} to handle
     * @return the Suffix of the file name for the given drive entry
     */
    @Nonnull
    public static String getSuffix( @Nonnull DriveEntry drive )
    {
        // The suffix comes from getName, not from the display name.
        return getSuffix( drive.getName() );
    }

    /**
     * Returns the lower case suffix of the file name, or an empty string if there is none.
     *
     * @param name the file name
     * @return the Suffix of the file name
     */
    @Nonnull
    public static String getSuffix( @Nonnull String name )
    {
        // Only the last dot counts: "archive.tar.gz" gives "gz", ".hidden" gives "hidden", and
        // "file." gives an empty string.
        int pos = name.lastIndexOf( '.' );
        if( pos < 0 )
        {
            // A name without any dot, such as "README", has no suffix.
            return "";
        }
        // The result is lowercased so that callers can compare suffixes without regard to case:
        // "Report.PDF" gives "pdf".
        return name.substring( pos + 1 ).toLowerCase();
    }
}
