package com.inet.report.plugins.drive;

import com.inet.drive.api.DriveEntry;
import com.inet.drive.api.DriveFileTypeHandler;
import com.inet.drive.api.feature.Content;
import com.inet.drive.api.feature.MetaData;
import com.inet.drive.api.feature.MetaKey;
import com.inet.drive.api.feature.Thumbnail;
import com.inet.drive.api.metadata.DefaultMetaKey;
import com.inet.lib.io.FastByteArrayInputStream;
import com.inet.lib.json.Json;
import com.inet.lib.util.IOFunctions;
import com.inet.persistence.PersistenceEntry;
import com.inet.plugin.image.PreviewGenerator;
import com.inet.report.BaseUtils;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * {@link DriveFileTypeHandler} for zipped html reports
 */
public class HtmlZipFileTypeHandler implements DriveFileTypeHandler
{

    /**
     * The raw MetaKey cast types these keys as String keys. REPORTISVALIDHTML also holds a String,
     * "true" or "false", not a Boolean. All three are listed by getAdditionalMetaKeyForFiletype.
     */
    protected static final MetaKey<String> reportNameKey = (MetaKey)new DefaultMetaKey( "REPORTNAME", false, false, true );

    protected static final MetaKey<String> reportNameBaseKey = (MetaKey)new DefaultMetaKey( "REPORTNAMEBASE", false, false, true );

    protected static final MetaKey<String> reportValidHtmlKey = (MetaKey)new DefaultMetaKey( "REPORTISVALIDHTML", false, false, true );

    @Nonnull
    @Override
    public String getExtensionName()
    {
        return "handler.reports.html.zip";
    }

    /**
     * Return an {@link InputStream} for the content of a {@link Content} feature. The stream could be a
     * {@link FastByteArrayInputStream}.
     *
     * @param entry to open
     * @return an zip {@link InputStream} or null, if no {@link Content} have been found or {@link Content} is not an
     *         report
     */
    private static InputStream openContent( DriveEntry entry )
    {
        // Names that do not match htmlZipPattern never have their content read, so openZipEntry
        // and the thumbnail return null for them.
        if( !isReportFileName( entry.getName() ) )
        {
            return null;
        }
        Content content = entry.getFeature( Content.class );
        if( content == null )
        {
            return null;
        }
        try (InputStream in = content.getInputStream())
        {
            // The whole content is copied into memory so the source stream can be closed here. Any
            // failure while reading yields null instead of an exception.
            return new FastByteArrayInputStream( IOFunctions.readBytes( in ) );
        }
        catch( Throwable e )
        {
            return null;
        }
    }

    /**
     * @param previous the DriveEntry of the old version
     * @param after the DriveEntry of the new version
     * @return the difference of the files or null if no difference is implemented
     */
    @Nullable
    @Override
    public Object getFileSpecificDiff( @Nonnull DriveEntry previous, @Nonnull DriveEntry after )
    {
        return null;
    }

    @Override
    public boolean acceptFileTyp( @Nonnull DriveEntry entry )
    {
        return isReportFileName( entry.getName() );
    }

    /**
     * Check if a string is a valid report filename
     *
     * @param s name to check
     * @return true if string is a report filename
     */
    public static boolean isReportFileName( @Nonnull String s )
    {
        return HtmlZipContextMenuExtension.htmlZipPattern.matcher( s ).matches();
    }

    @Nonnull
    @Override
    public FileTypeDriveEntryHandler getFileTypeHandler( @Nonnull PersistenceEntry persistenceEntry,
                                                         @Nonnull DriveEntry entry )
    {
        return new FileTypeDriveEntryHandler()
        {

            private Map<MetaKey<?>, Object> metaData;

            private String textForSearch;

            /**
             * Loads all needed data from report. If method was already called it will return previous loaded data
             * 
             * @return true if data could be loaded
             */
            private boolean loadData()
            {
                if( metaData != null )
                {
                    return true;
                }
                // This takes the first zip entry whose name ends with "/0.json", in zip order. No
                // such entry means no metadata.
                // The uploaded content handed in is read, not the entry's content: the entry may still be locked by the write.
                byte[] zip;
                try( InputStream in = persistenceEntry.getInputStream() )
                {
                    zip = in == null ? null : IOFunctions.readBytes( in );
                }
                catch( IOException e )
                {
                    return false;
                }
                try (InputStream zipReportConfigJsonStream = openZipEntry( zip == null ? null : new FastByteArrayInputStream( zip ), e -> e.endsWith( "/0.json" ) ))
                {
                    if( zipReportConfigJsonStream == null )
                    {
                        return false;
                    }
                    Map<String, Object> reportConfig = new Json().fromJson( zipReportConfigJsonStream,
                                                                            HashMap.class,
                                                                            new Type[]{ String.class,
                                                                                        Object.class } );
                    HashMap<MetaKey<?>, Object> metaDataTmp = new HashMap<>();
                    metaDataTmp.put( reportNameKey, (String) reportConfig.getOrDefault( "report", null ) );
                    // When "report" is missing, the entry name is used instead. Example:
                    // "Sales.html.zip" or "Sales.htm.zip" gives "Sales", and "Sales.rpt" gives
                    // "Sales". A name matching neither form is kept unchanged. The match is case
                    // sensitive.
                    String reportNameBase = ((String) reportConfig.getOrDefault( "report",
                                                                                 entry.getName() )).replaceAll( "^((.*?)\\.html?.*?\\.zip|(.*?)\\.rpt)$",
                                                                                                                "$2$3" );
                    metaDataTmp.put( reportNameBaseKey, reportNameBase );
                    metaDataTmp.put( MetaData.TITLE, (String) reportConfig.getOrDefault( "title", null ) );
                    metaDataTmp.put( MetaData.AUTHOR, (String) reportConfig.getOrDefault( "author", null ) );
                    metaDataTmp.put( MetaData.KEYWORDS, (String) reportConfig.getOrDefault( "keywords", null ) );
                    // "created" must be a String holding a decimal long; a missing value gives 0.
                    // A non-numeric string or a non-String value throws, and loadData then returns
                    // false.
                    metaDataTmp.put( MetaData.CREATE,
                                     Long.valueOf( (String) reportConfig.getOrDefault( "created", "0" ) ) );
                    metaDataTmp.put( MetaData.FILETYPE, "rpt" );
                    String reportNameBaseFinal = reportNameBase;
                    // The HTML counts as valid only when the zip has an entry named exactly "<base
                    // name>/0.json". Only whether the stream is null is used.
                    InputStream zipReportConfigJsonStreamSubReport = openZipEntry( new FastByteArrayInputStream( zip ),
                                                                                   e -> e.equals( reportNameBaseFinal
                                                                                                  + "/0.json" ) );
                    metaDataTmp.put( reportValidHtmlKey,
                                     Boolean.valueOf( zipReportConfigJsonStreamSubReport != null ).toString() );
                    StringBuilder searchString = new StringBuilder();
                    // Each part gets a leading space, and missing values add an empty string.
                    searchString.append( ' ' ).append( (String) reportConfig.getOrDefault( "comments", "" ) );
                    searchString.append( ' ' ).append( (String) reportConfig.getOrDefault( "subject", "" ) );
                    searchString.trimToSize();
                    // The StringBuilder itself is stored as TEXT, not a String.
                    metaDataTmp.put( MetaData.TEXT, searchString );
                    textForSearch = searchString.toString();
                    // metaData is assigned last, so a failure above leaves it null and the next
                    // call tries loading again.
                    // values missing in 0.json are not stored: the drive keeps no null metadata
                    metaDataTmp.values().removeIf( value -> value == null );
                    metaData = metaDataTmp;
                    return true;
                }
                catch( Throwable e )
                {
                    // Every error is swallowed. Both getters then return null, and each later call
                    // reads the zip again.
                    if( BaseUtils.isDebug() )
                    {
                        BaseUtils.debug( e );
                    }
                    return false;
                }
            }

            @Override
            @Nullable
            public String getTextForSearch()
            {
                return loadData() ? textForSearch : null;
            }

            @Override
            @Nullable
            public Map<MetaKey<?>, Object> getMetaData()
            {
                return loadData() ? metaData : null;
            }
        };
    }

    @Override
    public PreviewGenerator.ImagePreview getThumbnail( @Nonnull DriveEntry entry,
                                                       Thumbnail.Size size,
                                                       boolean requireExactSize ) throws IOException
    {
        return PreviewGenerator.generatePreviewImage( () -> {
            // The entry name must equal the REPORTNAMEBASE value read from the entry's metadata
            // plus "/thumbnail.png". The metadata comes in the background: until it is there, the
            // first report folder's thumbnail is taken.
            Object base = entry.getMetaData( reportNameBaseKey );
            return openZipEntry( entry, e -> base != null ? e.equals( base + "/thumbnail.png" ) : e.endsWith( "/thumbnail.png" ) );
        }, "png", size.getSize(), true );
    }

    /**
     * Returns the bytes of the first zip entry whose name matches. It returns null when the
     * content can't be opened, nothing matches, or reading fails. Every call reads the whole
     * content again.
     */
    protected static InputStream openZipEntry( @Nonnull DriveEntry entry, Function<String, @Nonnull Boolean> matches )
    {
        return openZipEntry( openContent( entry ), matches );
    }

    /**
     * @param in the zip content or null
     * @param matches selects the zip entry by its name
     * @return the first matching zip entry's data, or null
     */
    private static InputStream openZipEntry( @Nullable InputStream in, Function<String, @Nonnull Boolean> matches )
    {
        if( in == null )
        {
            return null;
        }
        try
        {
            try (ZipInputStream zipIn = new ZipInputStream( in ))
            {
                ZipEntry ze = null;
                while( (ze = zipIn.getNextEntry()) != null )
                {
                    if( matches.apply( ze.getName() ) )
                    {
                        byte[] imageData = IOFunctions.readBytes( zipIn );
                        return new FastByteArrayInputStream( imageData );
                    }
                }
            }
        }
        catch( Throwable e )
        {
            //do nothing, entry not readable
        }
        return null;
    }

    @Nonnull
    @Override
    public List<MetaKey<?>> getAdditionalMetaKeyForFiletype()
    {
        return List.of( reportNameKey, reportNameBaseKey, reportValidHtmlKey );
    }
}
