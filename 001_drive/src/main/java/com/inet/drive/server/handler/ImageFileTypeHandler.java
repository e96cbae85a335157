/*
 * Treats drive entries as images by file suffix and supplies their metadata, thumbnails and direct
 * previews through Java ImageIO. The suffix sets are built once at class load and are shared by
 * every method: suffixes with no ImageIO reader are accepted only up to 100,000 bytes and never
 * get a generated thumbnail. For metadata, the first matching reader supplies the format name and
 * the first image's width and height. For thumbnails, an embedded thumbnail is tried first, then a
 * full preview, while small readable files can be served as-is.
 */
package com.inet.drive.server.handler;

import com.inet.cache.internal.MemoryObserver;
import com.inet.drive.DrivePlugin;
import com.inet.drive.api.DriveEntry;
import com.inet.drive.api.DriveFileTypeHandler;
import com.inet.drive.api.DriveIOException;
import com.inet.drive.api.feature.Content;
import com.inet.drive.api.feature.MetaData;
import com.inet.drive.api.feature.MetaKey;
import com.inet.drive.api.feature.Thumbnail;
import com.inet.drive.api.metadata.NumberMetaKey;
import com.inet.persistence.PersistenceEntry;
import com.inet.plugin.image.PreviewGenerator;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;
import javax.imageio.stream.MemoryCacheImageInputStream;

/**
 * Handler for images.
 */
public class ImageFileTypeHandler implements DriveFileTypeHandler
{

    /**
     * An optional meta key. Usually daily images can be read by native java. This is the width in pixel.
     */
    public static final MetaKey<Number> widthKey = new NumberMetaKey( "WIDTH", "px", true, true, false );

    /**
     * An optional meta key. Usually daily images can be read by native java. This is the height in pixel.
     */
    public static final MetaKey<Number> heightKey = new NumberMetaKey( "HEIGHT", "px", true, true, false );

    /**
     * The set stays mutable because the static block later adds every suffix that ImageIO reports.
     */
    private static final Set<String> supportedSuffixes = new HashSet<>( Arrays.asList( "ico", "webp", "jpg", "bmp", "webp",
                                                                                       "jpx", "png", "gif", "jpeg" ) );

    /**
     * Filled once in the static block and only read afterwards.
     */
    private final static Set<String> unreadableSuffixes = new HashSet<>();

    private final static List<MetaKey<?>> additionalMetaKeys = new ArrayList<>();

    /**
     * The reader check runs before the addAll, so only the fixed list is probed. The suffixes
     * added afterwards come from ImageIO itself.
     */
    static
    {

        additionalMetaKeys.add( widthKey );
        additionalMetaKeys.add( heightKey );
        supportedSuffixes.forEach( suffix -> {
            Iterator<ImageReader> iterator = ImageIO.getImageReadersBySuffix( suffix );
            if( iterator == null || !iterator.hasNext() )
            {
                unreadableSuffixes.add( suffix );
            }
        } );

        supportedSuffixes.addAll( Arrays.asList( ImageIO.getReaderFileSuffixes() ) );
    }

    /**
     * {@inheritDoc}
     */
    @Nonnull
    @Override
    public List<MetaKey<?>> getAdditionalMetaKeyForFiletype()
    {

        // Every caller gets the same static list instance.
        return additionalMetaKeys;
    }

    /**
     * {@inheritDoc}
     */
    @Nonnull
    @Override
    public String getExtensionName()
    {
        return "handler.images";
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean acceptFileTyp( @Nonnull DriveEntry entry )
    {

        // A suffix outside the supported set is rejected. A readable suffix is accepted at any
        // size.
        String suffix = DriveFileTypeHandler.getSuffix( entry );
        if( !supportedSuffixes.contains( suffix ) )
        {
            return false;
        }
        if( !unreadableSuffixes.contains( suffix ) )
        {
            return true;
        }

        // formats without an ImageIO reader are only accepted up to a specific size
        Number size = entry.getFeature( DriveEntry.META_DATA ).getMetaData( MetaData.SIZE );
        if( size == null )
        {
            // unknown size, accept it
            return true;
        }
        // For a suffix without a reader, 100,000 bytes is accepted and 100,001 is rejected.
        return size.longValue() <= 100_000;
    }

    /**
     * {@inheritDoc}
     */
    @Nonnull
    @Override
    public FileTypeDriveEntryHandler getFileTypeHandler( @Nonnull PersistenceEntry contentEntry,
                                                         @Nonnull DriveEntry entry )
    {
        return new FileTypeDriveEntryHandler()
        {
            /**
             * {@inheritDoc}
             */
            @Nullable
            @Override
            public String getTextForSearch()
            {
                // Images contribute no searchable text.
                return null;
            }

            @Override
            public Map<MetaKey<?>, Object> getMetaData()
            {
                // When the two-argument acceptFileTyp rejects this entry for metadata, null is
                // returned and no stream is opened.
                if( !ImageFileTypeHandler.this.acceptFileTyp( entry, FEATURE.metaData ) )
                {
                    return null;
                }

                // The memory cache makes the content stream seekable, as ImageIO readers need.
                // Try-with-resources closes the image stream before the content stream.
                try (InputStream contentStream = contentEntry.getInputStream();
                     ImageInputStream input = new MemoryCacheImageInputStream( contentStream ))
                {
                    Iterator<ImageReader> iterator = ImageIO.getImageReaders( input );
                    // Only the first reader is used. With no reader the method falls through to
                    // null.
                    if( iterator.hasNext() )
                    {
                        ImageReader reader = iterator.next();
                        try
                        {
                            reader.setInput( input );
                            Map<MetaKey<?>, Object> metaDataMap = new HashMap<>();
                            // Only image index 0 is measured, so a multi-image file reports its
                            // first frame.
                            metaDataMap.put( MetaData.FILETYPE, reader.getFormatName().toLowerCase() );
                            metaDataMap.put( widthKey, reader.getWidth( 0 ) );
                            metaDataMap.put( heightKey, reader.getHeight( 0 ) );
                            return metaDataMap;
                        }
                        finally
                        {
                            reader.dispose();
                        }
                    }
                }
                catch( DriveIOException | IOException e )
                {
                    // Read failures are logged at debug level only and give null, the same as for
                    // an unknown format.
                    DrivePlugin.LOGGER.debug( e );
                }
                return null;
            }
        };
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean thumbnailNeedCache( @Nonnull DriveEntry entry )
    {
        // Files with no reader never need a cached thumbnail, so getAdhocThumbnail serves their
        // raw bytes.
        String suffix = DriveFileTypeHandler.getSuffix( entry );
        if( unreadableSuffixes.contains( suffix ) )
        {
            // the data is unreadable
            return false;
        }

        // small images are delivered directly, larger ones need a cached thumbnail
        Number size = entry.getFeature( DriveEntry.META_DATA ).getMetaData( MetaData.SIZE );
        if( size == null )
        {
            // unknown size, cache it
            return true;
        }
        // With a readable suffix, 50,000 bytes returns false and is served directly, while 200,000
        // returns true. An unknown size also returns true.
        return size.longValue() > 100_000;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public PreviewGenerator.ImagePreview getThumbnail( @Nonnull DriveEntry entry,
                                                       @Nonnull Thumbnail.Size size,
                                                       boolean requireExactSize ) throws IOException
    {
        String suffix = DriveFileTypeHandler.getSuffix( entry );
        // Files with no reader never get a thumbnail here, whatever their size.
        if( !supportedSuffixes.contains( suffix ) || unreadableSuffixes.contains( suffix ) )
        {
            return null;
        }
        if( !entry.hasFeature( Content.class ) )
        {
            return null;
        }

        Content feature = entry.getFeature( Content.class );
        // Empty content has nothing to decode.
        if( feature.getSize() == 0 )
        {
            return null;
        }

        // A qualifying embedded thumbnail avoids decoding the whole image.
        PreviewGenerator.ImagePreview thumbnail = readEmbeddedThumbnail( feature, size, requireExactSize );
        if( thumbnail != null )
        {
            return thumbnail;
        }

        MemoryObserver.checkMemory();
        // The supplier lets the generator open its own fresh stream, separate from the one
        // readEmbeddedThumbnail already consumed.
        return PreviewGenerator.generatePreviewImage( feature::getInputStream, suffix, size.getSize() );
    }

    /**
     * Reads a thumbnail embedded in the image file.
     */
    private PreviewGenerator.ImagePreview readEmbeddedThumbnail( @Nonnull Content feature,
                                                                 @Nonnull Thumbnail.Size thumbnailSize,
                                                                 boolean forceSize )
    {
        // createImageInputStream returns null when no stream provider fits, which the next check
        // handles.
        try (InputStream data = feature.getInputStream(); ImageInputStream input = ImageIO.createImageInputStream( data ))
        {
            if( input == null )
            {
                return null;
            }

            Iterator<ImageReader> readers = ImageIO.getImageReaders( input );
            // Unlike getMetaData, every matching reader is tried until one returns a usable
            // thumbnail.
            while (readers.hasNext())
            {
                ImageReader reader = readers.next();
                try
                {
                    reader.setInput( input );
                    // Only the thumbnails of image index 0 are examined.
                    int thumbnailCount = reader.getNumThumbnails( 0 );
                    for( int i = 0; i < thumbnailCount; i++ )
                    {
                        BufferedImage thumbnail = reader.readThumbnail( 0, i );
                        if( thumbnail == null )
                        {
                            continue;
                        }
                        // With forceSize, both sides must reach the requested size: for a size of
                        // 256, a 160x120 thumbnail is skipped. Without forceSize it would be
                        // returned.
                        if( forceSize && (thumbnail.getWidth() < thumbnailSize.getSize() || thumbnail.getHeight() < thumbnailSize.getSize()) )
                        {
                            continue;
                        }
                        // The thumbnail is re-encoded as PNG whatever the source format.
                        ByteArrayOutputStream pngOut = new ByteArrayOutputStream();
                        ImageIO.write( thumbnail, "png", pngOut );
                        return new PreviewGenerator.ImagePreview( thumbnail.getWidth(), thumbnail.getHeight(), "png", pngOut );
                    }
                }
                finally
                {
                    reader.dispose();
                }
            }
        }
        catch( IOException | RuntimeException e )
        {
            DrivePlugin.LOGGER.debug( e );
        }
        return null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public InputStream getAdhocThumbnail( @Nonnull DriveEntry entry, @Nonnull Thumbnail.Size size,
                                          boolean requireExactSize )
    {
        // The original bytes are returned only when no cached thumbnail is needed, that is for a
        // readable file whose size is known and at most 100,000 bytes, or any accepted file with
        // no reader. Size and requireExactSize are ignored.
        if( !thumbnailNeedCache( entry ) && entry.hasFeature( Content.class ) )
        {
            return entry.getFeature( Content.class ).getInputStream();
        }
        return null;
    }

    /**
     * {@inheritDoc}
     */
    @Nullable
    @Override
    public Object getFileSpecificDiff( @Nonnull DriveEntry previous, @Nonnull DriveEntry after )
    {
        // Images report no file-specific difference between versions.
        return null;
    }
}
