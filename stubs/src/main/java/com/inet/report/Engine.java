// Stand-in for the host platform: a loaded report (summary, properties, translations, label texts, file name, locale).
package com.inet.report;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Properties;

import com.inet.report.renderer.doc.DocumentMetaData;
import com.inet.report.translation.Translations;

/**
 * A report as loaded by {@link RDC#loadEngine}.
 */
public class Engine
{
    private final Properties props;

    private final SummaryInfo summaryInfo;

    private final ReportProperties reportProperties;

    private final Translations translations = new Translations();

    private final List<String> labels = new ArrayList<>();

    private URL reportFile;

    private Locale locale = Locale.getDefault();

    /**
     * Creates an empty report.
     */
    public Engine()
    {
        this( new Properties() );
    }

    Engine( Properties props )
    {
        this.props = props;
        this.summaryInfo = new SummaryInfo( props );
        this.reportProperties = new ReportProperties( props );
    }

    /** @return the engine version */
    public static String getVersion()
    {
        return BaseUtils.getVersion();
    }

    /** @return the name of the creating program */
    public static String getCreator()
    {
        return DocumentMetaData.GENERATOR + " " + getVersion();
    }

    /** @return the summary information */
    public SummaryInfo getSummaryInfo()
    {
        return summaryInfo;
    }

    /** @return the report properties */
    public ReportProperties getReportProperties()
    {
        return reportProperties;
    }

    /** @return the translations */
    public Translations getTranslations()
    {
        return translations;
    }

    /** @return the label texts of the report */
    public List<String> getLabels()
    {
        return labels;
    }

    /** @return the properties read from the report file */
    public Properties getProperties()
    {
        return props;
    }

    /** @return the location of the report file or null */
    public URL getReportFile()
    {
        return reportFile;
    }

    /** @param reportFile the location of the report file */
    public void setReportFile( URL reportFile )
    {
        this.reportFile = reportFile;
    }

    /** @return the locale of the report */
    public Locale getLocale()
    {
        return locale;
    }

    /** @param locale the locale of the report */
    public void setLocale( Locale locale )
    {
        this.locale = locale;
    }
}
