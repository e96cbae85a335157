/*
 * Answers a document renderer's metadata questions by reading them from a ReportInstance at the
 * time of each call: summary info for title, author and similar text, report properties for viewer
 * permissions, and the engine for the certificate and custom properties. Nothing is cached, so
 * each answer reflects the report's state at that moment.
 */
package com.inet.report.renderer.doc.controller;

import com.inet.report.BaseUtils;
import com.inet.report.Engine;
import com.inet.report.FacturXSettings;
import com.inet.report.RDC;
import com.inet.report.ReportException;
import com.inet.report.ReportInstance;
import com.inet.report.ReportProperties;
import com.inet.report.ReportUtils;
import com.inet.report.certificate.CertificateInfo;
import com.inet.report.certificate.CertificateInfoFactory;
import com.inet.report.renderer.doc.DocumentMetaData;

import java.net.URL;
import java.util.Currency;
import java.util.Date;
import java.util.Locale;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Report implementation of the meta data interface needed by the document renderer
 *
 * @see com.inet.report.renderer.doc.Layout
 */
public class ReportDocumentMetaData implements DocumentMetaData
{

    private final ReportInstance<?> report;

    private final String format;

    /**
     * @param report {@link ReportInstance}
     * @param format the format name.
     */
    public ReportDocumentMetaData( ReportInstance<?> report, String format )
    {
        this.report = report;
        this.format = format;
    }

    @Override
    public byte[] getThumbnailData()
    {
        return report.getSummaryInfo().getThumbnailData();
    }

    @Override
    public String getTitle()
    {
        return report.getSummaryInfo().getReportTitle();
    }

    @Override
    public Locale getResourceLocale()
    {
        return report.resourceLocale;
    }

    @Override
    public Currency getCurrency()
    {
        return report.getCurrency();
    }

    @Override
    public String getAuthor()
    {
        return report.getSummaryInfo().getAuthor();
    }

    @Override
    public String getComments()
    {
        return report.getSummaryInfo().getComments();
    }

    @Override
    @Nonnull
    public Date getPrintTime()
    {
        return report.getPrintTime();
    }

    @Override
    public String getKeyWords()
    {
        return report.getSummaryInfo().getKeywords();
    }

    @Override
    public String getSubject()
    {
        return report.getSummaryInfo().getSubject();
    }

    @Override
    public String getTemplate()
    {
        return report.getSummaryInfo().getTemplate();
    }

    @Override
    public int getGroupLevelsCount()
    {
        return report.getGroupCount();
    }

    @Override
    public CertificateInfo getCertificateInfo()
    {
        // Returns null when no certificate factory is registered, so callers must cope with a
        // missing certificate.
        CertificateInfoFactory certificateFactory = RDC.getCertificateFactory();
        if( certificateFactory == null )
        {
            return null;
        }
        return certificateFactory.getCertificateInfo( report.getEngine() );
    }

    @Override
    public boolean isClipboardEnabled()
    {
        return report.getReportProperties().isClipboardEnabled();
    }

    @Override
    public boolean isGroupTreeVisible()
    {
        ReportProperties reportProperties = report.getReportProperties();
        // By operator precedence the check reads: tree switched off, or label width nonzero
        // together with multiple columns. Example: tree on, label width 0, multiple columns set,
        // so the method goes on to the next checks.
        if( !reportProperties.isGroupTreeVisible() || reportProperties.getLabelWidth() != 0 && reportProperties.isFormatWithMultipleColumns() )
        {
            return false;
        }
        boolean groupTreeAllowed = ReportUtils.hasGroupTree( report );
        // A non-compact report may show the tree in any case; a compact one only if ReportUtils
        // allows a group tree.
        boolean visible = !report.isCompact() || groupTreeAllowed;
        if( visible )
        {
            // Visible case: there must be at least one group.
            return report.getGroups().length > 0;
        }
        // Only reached for compact reports without an allowed group tree, which show no tree.
        return false;
    }

    @Override
    public boolean isPrintingEnabled()
    {
        return report.getReportProperties().isPrintingEnabled();
    }

    @Override
    public String getCreator()
    {
        return Engine.getCreator();
    }

    @Override
    public String[] getEnabledFormats()
    {
        ReportProperties reportProperties = report.getReportProperties();
        // When export is off, the result is a one-element array holding a marker string rather
        // than null or an empty array, so callers can tell disabled export apart from an empty
        // format list.
        if( !reportProperties.isExportEnabled() )
        {
            return new String[]{ "export-not-enabled" };
        }
        return reportProperties.getEnabledFormats();
    }

    @Override
    public URL getReportURL()
    {
        return report.getReportURL();
    }

    @Override
    public boolean isFormPrint()
    {
        return report.getReportProperties().isFormPrint();
    }

    @Override
    public @Nullable String getProperty( @Nonnull String property )
    {
        // The property name is matched without regard to case. The Factur-X level comes from the
        // engine's settings only when at least one Factur-X field is defined; otherwise, or on a
        // ReportException, which is logged, the lookup falls through to the engine's meta
        // properties.
        if( "facturx-level".equalsIgnoreCase( property ) )
        {
            try
            {
                FacturXSettings fxSettings = report.getEngine().getFacturXSettings();
                if( !fxSettings.getFields().isEmpty() )
                {
                    String profile = fxSettings.getProfile().propertyFileName;
                    // Two profile file names are rewritten into spaced forms, en16931 to en 16931
                    // and basicwl to basic wl; any other profile name is returned as it is.
                    if( profile.equals( "en16931" ) )
                    {
                        return "en 16931";
                    }
                    else if( profile.equals( "basicwl" ) )
                    {
                        return "basic wl";
                    }
                    return profile;
                }
            }
            catch( ReportException e )
            {
                BaseUtils.error( e );
            }
        }
        // Any other property, and a Factur-X request not answered above, is read from the engine's
        // meta properties, which may yield null.
        return report.getEngine().getMetaProperties().getProperty( property );
    }
}
