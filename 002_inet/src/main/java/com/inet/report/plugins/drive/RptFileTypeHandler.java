/*
 * Handles .rpt report files in the drive: it recognises them by suffix, extracts metadata and
 * search text from the report, and supplies a thumbnail. getFileTypeHandler returns a handler for
 * one entry. On the first call to getMetaData or getTextForSearch, that handler loads the report
 * engine from the persistence entry's stream and caches the results. A failed load leaves nothing
 * cached, so the next call tries again. The custom meta keys format their values for display, with
 * comments reduced to the client's locale, and getThumbnail reads the report content as a zip to
 * take its stored thumbnail image.
 */
package com.inet.report.plugins.drive;

import com.inet.classloader.I18nMessages;
import com.inet.drive.api.DriveEntry;
import com.inet.drive.api.DriveFileTypeHandler;
import com.inet.drive.api.feature.Content;
import com.inet.drive.api.feature.MetaData;
import com.inet.drive.api.feature.MetaKey;
import com.inet.drive.api.feature.Thumbnail;
import com.inet.http.servlet.ClientLocale;
import com.inet.lib.io.FastByteArrayInputStream;
import com.inet.lib.util.IOFunctions;
import com.inet.lib.util.StringFunctions;
import com.inet.persistence.PersistenceEntry;
import com.inet.plugin.image.PreviewGenerator;
import com.inet.report.BaseUtils;
import com.inet.report.Engine;
import com.inet.report.RDC;
import com.inet.report.ReportException;
import com.inet.report.SummaryInfo;
import com.inet.report.plugins.ReportingServerPlugin;
import com.inet.report.translation.Translations;
import com.inet.report.translation.Translator;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * {@link DriveFileTypeHandler} for Reports
 */
public class RptFileTypeHandler implements DriveFileTypeHandler
{

    /** I18n */
    static final I18nMessages MSG = new I18nMessages( "com.inet.report.plugins.drive.i18n.DriveLabels",
                                                      RptFileTypeHandler.class );

    /**
     * Metadata key for the report's enabled output formats, shown as a comma-joined list.
     */
    private static final MetaKey<String[]> formatsKey = new MetaKey<String[]>( "CRFORMATS", false, false )
    {
        @Override
        public String getLabel()
        {
            return MSG.getMsg( "format" );
        }

        /**
         * Make comma separated string of the formats
         *
         * @param formats to join
         * @return string with allowed formats for the report
         */
        public String joinFormats( String[] formats )
        {
            // Example: {"pdf","html"} gives "pdf,html"; a null array gives an empty string.
            return formats != null ? Arrays.asList( formats ).stream().collect( Collectors.joining( "," ) ) : "";
        }

        @Override
        public String formatValue( String[] value )
        {
            return joinFormats( value );
        }
    };

    /**
     * Metadata key for the report comment and its translations: it maps locale strings to text,
     * with the untranslated comment under the empty key, as built in loadData.
     */
    private static final MetaKey<Map<String, String>> commentsKey = new MetaKey<Map<String, String>>( "comments", true,
                                                                                                      true )
    {
        @Override
        public String getLabel()
        {
            return MSG.getMsg( "comment" );
        }

        /**
         * Reduce given map (with localization) to one comment entry for the locale of the client
         *
         * @param comments to reduce
         * @return the comment in locale of the client
         */
        public String localizedComment( Map<String, String> comments )
        {
            String comment = comments.get( "" );
            // Example: for client locale "de_CH" the map is tried with "de_CH" and then "de"; if
            // both are missing, the untranslated comment is returned.
            String clientLanguage = ClientLocale.getThreadLocale().toString();
            String localizedComment = comments.get( clientLanguage );
            if( localizedComment == null )
            {
                // try without country part
                int idx = clientLanguage.lastIndexOf( '_' );
                // A locale string without an underscore, such as "en", gets no second lookup.
                if( idx >= 0 )
                {
                    localizedComment = comments.get( clientLanguage.substring( 0, idx ) );
                }
            }
            return localizedComment == null ? comment : localizedComment;
        }

        @Override
        public String formatValue( Map<String, String> value )
        {
            return localizedComment( value );
        }
    };

    /** Key for meta data */
    public static final MetaKey<String> descriptionKey = new MetaKey<String>( "CRDESCRIPTION", false, false )
    {
        @Override
        public String getLabel()
        {
            return ReportingServerPlugin.MSG.getMsg( "drive.meta.description" );
        }

        public String asText( String value )
        {
            return value;
        }

        @Override
        public String formatValue( String value )
        {
            return asText( value );
        }
    };

    @Nonnull
    @Override
    public String getExtensionName()
    {
        return "handler.reports";
    }

    /**
     * Reads the whole content into memory and closes the content stream; it returns null for names
     * without the rpt suffix, for entries without content and for any read failure.
     */
    @Nullable
    private InputStream openContent( DriveEntry entry )
    {
        if( !acceptFileTyp( entry ) )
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

    /**
     * Skips null values and empty strings, so a report with a blank author or title gets no key
     * for that field instead of an empty value.
     */
    private static void putIfPresent( @Nonnull Map<MetaKey<?>, Object> metaData,
                                      @Nonnull MetaKey<?> key,
                                      @Nullable Object value )
    {
        if( (value != null) && !"".equals( value ) )
        {
            metaData.put( key, value );
        }
    }

    /**
     * Gathers every label the translator lists plus every translated value of every available
     * locale, each followed by a space. A ReportException is logged, and the text gathered up to
     * that point is returned.
     */
    private StringBuilder collectSearchText( Engine engine )
    {
        StringBuilder searchString = new StringBuilder();
        try
        {
            Translator translator = new Translator( engine );
            for( String label : translator.listLabels( false ) )
            {
                searchString.append( label );
                searchString.append( ' ' );
            }
            Translations translations = engine.getTranslations();
            for( Locale locale : translations.getAvailableLocales() )
            {
                for( Object entry : translations.getTranslation( locale ).values() )
                {
                    searchString.append( entry );
                    searchString.append( ' ' );
                }
            }
        }
        catch( ReportException e )
        {
            BaseUtils.error( e );
        }
        return searchString;
    }

    @Override
    public boolean acceptFileTyp( @Nonnull DriveEntry entry )
    {
        // Only the exact suffix "rpt", as returned by getSuffix, is accepted; every other suffix
        // is rejected.
        String suffix = DriveFileTypeHandler.getSuffix( entry.getName() );
        switch( suffix )
        {
            case "rpt":
                return true;

            default:
                return false;
        }
    }

    @Nonnull
    @Override
    public FileTypeDriveEntryHandler getFileTypeHandler( @Nonnull PersistenceEntry persistenceEntry,
                                                         @Nonnull DriveEntry entry )
    {
        // A new handler is created on each call, so its cached metadata and search text are not
        // shared between entries or between calls of getFileTypeHandler.
        return new FileTypeDriveEntryHandler()
        {

            private Map<MetaKey<?>, Object> metaData;

            private String textForSearch;

            /**
             * Loads all needed data form report. If method was already called it will return previous loaded data
             * 
             * @return true if data could be loaded
             */
            private boolean loadData()
            {
                // A non-null metaData marks a completed load, so after a successful load the
                // report is not parsed again by this handler.
                if( metaData != null )
                {
                    return true;
                }
                // The report is read from the persistence entry handed in, not from the drive
                // entry's content.
                try (InputStream in = persistenceEntry.getInputStream())
                {
                    Engine engine = RDC.loadEngine( null, in, null, null );
                    SummaryInfo si = engine.getSummaryInfo();
                    // metaData is non-null from here on. If an exception follows, it is reset
                    // to null so that later calls load the data again.
                    metaData = new HashMap<>();
                    putIfPresent( metaData, MetaData.TITLE, si.getReportTitle() );
                    putIfPresent( metaData, MetaData.AUTHOR, si.getAuthor() );
                    putIfPresent( metaData, MetaData.KEYWORDS, si.getKeywords() );
                    // Dates are stored as Long values of getTime(); a missing date stores no key.
                    putIfPresent( metaData, MetaData.MODIFIED, si.getLastSaved() != null ? Long.valueOf( si.getLastSaved().getTime() ) : null );
                    putIfPresent( metaData, MetaData.CREATE, si.getCreated() != null ? Long.valueOf( si.getCreated().getTime() ) : null );
                    putIfPresent( metaData, MetaData.FILETYPE, "rpt" );
                    String[] formats = engine.getReportProperties().getEnabledFormats();
                    if( formats != null )
                    {
                        putIfPresent( metaData, formatsKey, formats );
                    }
                    // collectSearchText catches ReportException itself, so a failure there only
                    // shortens the search text and does not fail the load.
                    StringBuilder searchString = collectSearchText( engine );
                    Translations translations = engine.getTranslations();
                    String comments = si.getComments();
                    if( !StringFunctions.isEmpty( comments ) )
                    {
                        Map<String, String> localizedComments = new HashMap<>();
                        // The untranslated comment goes under the empty key that localizedComment
                        // falls back to. Each translation is found by using the comment text
                        // itself as the property key in that locale's translation table; for
                        // example, the comment "Sales" with a "de" translation gives {""="Sales",
                        // "de"="Umsatz"}.
                        localizedComments.put( "", comments );
                        searchString.append( ' ' ).append( comments );
                        for( Locale loc : translations.getAvailableLocales() )
                        {
                            String translation = translations.getTranslation( loc ).getProperty( comments );
                            if( translation != null )
                            {
                                localizedComments.put( loc.toString(), translation );
                                searchString.append( ' ' ).append( translation );
                            }
                        }
                        putIfPresent( metaData, commentsKey, localizedComments );
                    }
                    // The subject is only added to the search text, not to the metadata.
                    if( !StringFunctions.isEmpty( si.getSubject() ) )
                    {
                        searchString.append( ' ' ).append( si.getSubject() );
                    }
                    // The search text holds labels and translations first, then the comment and
                    // its translations, then the subject, all separated by spaces.
                    textForSearch = searchString.toString();
                    return true;
                }
                catch( Throwable e )
                {
                    //can fail with wrong version check the engine is in the try block
                    metaData = null;
                    // Clearing both fields makes the next getMetaData or getTextForSearch call
                    // load the report again from the stream.
                    textForSearch = null;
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
                // Returns null while the report cannot be loaded; otherwise it returns the cached
                // text.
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
        // The supplier opens the whole report content as a zip and takes the first entry named
        // exactly "Thumbnails/thumbnail.png". Entries that are not reports, entries without
        // content, a missing image and an unreadable zip all give null.
        return PreviewGenerator.generatePreviewImage( () -> {
            InputStream in = openContent( entry );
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
                        if( "Thumbnails/thumbnail.png".equals( ze.getName() ) )
                        {
                            byte[] imageData = IOFunctions.readBytes( zipIn );
                            return new FastByteArrayInputStream( imageData );
                        }
                    }
                }
            }
            catch( Throwable e )
            {
                //do nothing, no thumbnail
            }
            return null;
        }, "png", size.getSize(), true );
    }

}
