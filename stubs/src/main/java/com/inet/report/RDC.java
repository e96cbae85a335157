// Stand-in for the host platform: loads a report file. The stand-in reads a report file as a zip: the entry
// "report.properties" (title, author, keywords, subject, comments, template, created, lastSaved, formats, printing ...),
// "labels.txt" (label texts, one per line), "translations/<locale>.properties" and "Thumbnails/thumbnail.png".
// A report loaded for a request's properties needs the execute right of the current user (PermissionChecker).
package com.inet.report;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import com.inet.report.i18n.ReportErrorCode;
import com.inet.report.permissions.PermissionChecker;

/**
 * Entry to load reports.
 */
public class RDC
{
    /**
     * Loads a report from a stream.
     * @param url the location of the report or null
     * @param in the report file content
     * @param reportName the name or null
     * @param props additional properties or null
     * @return the report
     * @throws ReportException if the content is no report
     */
    public static Engine loadEngine( URL url, InputStream in, String reportName, Properties props ) throws ReportException
    {
        Properties reportProps = new Properties();
        Engine engine = null;
        boolean found = false;
        try
        {
            ZipInputStream zip = new ZipInputStream( in, StandardCharsets.UTF_8 );
            engine = new Engine( reportProps );
            ZipEntry entry;
            while( (entry = zip.getNextEntry()) != null )
            {
                String name = entry.getName();
                byte[] data = zip.readAllBytes();
                if( name.equals( "report.properties" ) )
                {
                    reportProps.load( new StringReader( new String( data, StandardCharsets.UTF_8 ) ) );
                    found = true;
                }
                else if( name.equals( "labels.txt" ) )
                {
                    for( String line : new String( data, StandardCharsets.UTF_8 ).split( "\r?\n" ) )
                    {
                        if( !line.isEmpty() )
                        {
                            engine.getLabels().add( line );
                        }
                    }
                }
                else if( name.startsWith( "translations/" ) && name.endsWith( ".properties" ) )
                {
                    Properties texts = new Properties();
                    texts.load( new StringReader( new String( data, StandardCharsets.UTF_8 ) ) );
                    String loc = name.substring( "translations/".length(), name.length() - ".properties".length() );
                    engine.getTranslations().putTranslation( Locale.forLanguageTag( loc.replace( '_', '-' ) ), texts );
                }
                else if( name.equals( "Thumbnails/thumbnail.png" ) )
                {
                    engine.getSummaryInfo().setThumbnailData( data );
                }
            }
        }
        catch( IOException e )
        {
            throw ReportExceptionFactory.createReportExceptionWithCause( e );
        }
        if( !found )
        {
            throw ReportExceptionFactory.createReportException( ReportErrorCode.NoDataFile, reportName != null ? reportName : String.valueOf( url ) );
        }
        if( url != null )
        {
            engine.setReportFile( url );
        }
        return engine;
    }

    /**
     * Loads the report named by the property "report" (a URL).
     * @param props the request properties
     * @return the report
     * @throws ReportException if the report can not be read
     * @throws com.inet.permissions.AccessDeniedException if the current user may not execute the report
     */
    public static Engine loadEngine( Properties props ) throws ReportException
    {
        String report = props.getProperty( "report" );
        if( report == null )
        {
            throw ReportExceptionFactory.createReportException( ReportErrorCode.NoDataFile, "report" );
        }
        try
        {
            URL url = new URL( report );
            PermissionChecker.checkExecuteRight( url );
            try( InputStream in = url.openStream() )
            {
                return loadEngine( url, in, report, props );
            }
        }
        catch( IOException e )
        {
            throw ReportExceptionFactory.createReportExceptionWithCause( e );
        }
    }
}
