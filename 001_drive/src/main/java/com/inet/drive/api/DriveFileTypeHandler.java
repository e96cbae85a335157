package com.inet.drive.api;

import com.inet.annotations.InternalApi;
import com.inet.drive.api.feature.MetaKey;
import com.inet.drive.api.feature.Thumbnail.Size;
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
 * A filetype handler is responsible for specific actions depending on the filetype.
 * <ul>
 * <li>Generating a thumbnail</li>
 * <li>Getting structured meta data</li>
 * </ul>
 * If the PersistenceEntry does not support a certain feature, return <code>null</code>
 *
 */
@InternalApi
public interface DriveFileTypeHandler extends NamedExtension
{

    /**
     *
     * Is the feature for which the filetypprovider is asked for (the feature can be filetye specific)
     */
    @InternalApi
    static enum FEATURE
    {
                                                                                                                                     /**
                                                                                                                                      * Passed to the two-argument acceptFileTyp to say
                                                                                                                                      * which operation the handler is asked for.
                                                                                                                                      */
                                                                                                                                     thumbnail, metaData, filetype
    }

    /**
     * Handler to the DriveEntry that manage the data of a file coming from the
     * {@link DriveFileTypeHandler#getFileTypeHandler(PersistenceEntry, DriveEntry)}
     */
    @InternalApi
    static interface FileTypeDriveEntryHandler
    {
        /**
         * @return the string that can be used to search this entry by text.
         */
        @Nullable
        public String getTextForSearch();

        /**
         * Get meta-data for the file
         *
         * @return Meta-data in a Map
         */
        @Nullable
        Map<MetaKey<?>, Object> getMetaData();
    }

    /**
     * Does the handler is suitable for the passed entry for the specific operation
     *
     * @param entry to check
     * @return true if can handle the suffix, false otherwise.
     */
    boolean acceptFileTyp( @Nonnull DriveEntry entry );

    /**
     * Check if the handler is suitable for the passed entry and the given feature.
     *
     * @param entry to check
     * @param type the feature this handler is asked for
     * @return true if the handler accepts the entry, false otherwise.
     */
    default boolean acceptFileTyp( @Nonnull DriveEntry entry, @Nonnull FEATURE type )
    {
        // The default ignores the feature. Handlers that support only some features override this
        // overload.
        return acceptFileTyp( entry );
    }

    /**
     * A descriptive name for an entrie's filetype.
     *
     * @param entry to get the name from.
     * @return name of the filetype or null
     */
    default @Nullable String getFileTypeName( @Nonnull DriveEntry entry )
    {
        // Null means the handler gives no descriptive name.
        return null;
    }

    /**
     * Get the handler for the given entry.
     *
     * @param entry the persistence entry
     * @param driveEntry the drive entry
     * @return the file reference
     */
    @Nonnull
    FileTypeDriveEntryHandler getFileTypeHandler( @Nonnull PersistenceEntry entry, @Nonnull DriveEntry driveEntry );

    /**
     * Return <code>true</code> if the thumbnail should be cached, <code>false</code> if the thumbnail
     * handling needs to provide the thumbnail for each request. By default it is <code>true</code>
     *
     * @return if a cache should be used for {@link #getThumbnail(DriveEntry, Size, boolean)}
     */
    default boolean thumbnailNeedCache( @Nonnull DriveEntry entry )
    {
        // Caching is the default. A handler returning false should also implement
        // getAdhocThumbnail, whose default yields null.
        return true;
    }

    /**
     * Generate the thumbnail, depedning on <code>requireExactSize</code>
     *
     * @param entry to get a thumbnail for
     * @param size size hint of the thumbnail
     * @param requireExactSize if false the thumbnail must have <b>at least</b> the same size as the requested one.
     * @return a descriptor of the data that represents the generated image.
     * @throws IOException
     */
    PreviewGenerator.@Nullable ImagePreview getThumbnail( @Nonnull DriveEntry entry, @Nonnull Size size, boolean requireExactSize )
        throws IOException;

    /**
     * If {@link #thumbnailNeedCache(DriveEntry)} retunrs <code>false</code> then this method must generate a thumbnail
     * as it's normally also stored in the thumbnail cache. This method get used on the thumbnail URL for the browser is
     * generated. The caller is responsible for closing the InputStream.
     *
     * @param entry to get a thumbnail for
     * @param size size hint of the thumbnail
     * @param requireExactSize if false the thumbnail must have <b>at least</b> the same size as the requested one.
     * @return a descriptor of the data that represents the generated image.
     */
    default @Nullable InputStream getAdhocThumbnail( @Nonnull DriveEntry entry, @Nonnull Size size, boolean requireExactSize )
    {
        // By default there is no ad hoc thumbnail.
        return null;
    }

    /**
     * Create filetype diff.
     *
     * @param before entry
     * @param after entry
     * @return a diff between <code>before</code> to <code>after</code>
     */
    @Nullable
    Object getFileSpecificDiff( @Nonnull DriveEntry before, @Nonnull DriveEntry after );

    /**
     * Get all file specific metadata keys which are added on directory indexing
     *
     * @return additional file Specific meta data keys
     */
    default @Nonnull List<MetaKey<?>> getAdditionalMetaKeyForFiletype()
    {
        // A new mutable list is returned on each call, so callers may add to it.
        return new ArrayList<>();
    }

    /**
     * Get the suffix of the given drive entry.
     *
     * @param entry to get the suffix from
     * @return the lower suffix of the entry
     */
    public static @Nonnull String getSuffix( @Nonnull DriveEntry entry )
    {
        // Uses only the entry name, not its path.
        return getSuffix( entry.getName() );
    }

    /**
     * Get the suffix of the given drive entry.
     *
     * @param name to get the suffix from
     * @return the lower suffix of the entry
     */
    public static @Nonnull String getSuffix( @Nonnull String name )
    {
        // The last dot wins, and the result is lowercased with the default locale. "Report.TAR.GZ"
        // gives "gz", "README" and "name." give "", and ".profile" gives "profile".
        int lastIndexOf = name.lastIndexOf( '.' );
        return lastIndexOf < 0 ? ""
                               : name.substring( lastIndexOf + 1 ).toLowerCase();
    }

}
