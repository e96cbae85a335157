// Stand-in for the host platform: the report's viewer/export properties as read by RDC.loadEngine.
package com.inet.report;

import java.util.Properties;

/**
 * Report properties, backed by the properties that {@link RDC#loadEngine} read from the report file.
 */
public class ReportProperties
{
    private final Properties props;

    ReportProperties( Properties props )
    {
        this.props = props;
    }

    private boolean bool( String key, boolean def )
    {
        String value = props.getProperty( key );
        return value == null ? def : Boolean.parseBoolean( value.trim() );
    }

    /** @return the formats enabled for export (property "formats", comma separated), null for all */
    public String[] getEnabledFormats()
    {
        String value = props.getProperty( "formats" );
        return value == null || value.trim().isEmpty() ? null : value.trim().split( "\\s*,\\s*" );
    }

    /** @return whether printing is enabled */
    public boolean isPrintingEnabled()
    {
        return bool( "printing", true );
    }

    /** @return whether the clipboard is enabled */
    public boolean isClipboardEnabled()
    {
        return bool( "clipboard", true );
    }

    /** @return whether export is enabled */
    public boolean isExportEnabled()
    {
        return bool( "export", true );
    }

    /** @return whether the group tree is visible */
    public boolean isGroupTreeVisible()
    {
        return bool( "grouptree", true );
    }

    /** @return whether the report is a form */
    public boolean isFormPrint()
    {
        return bool( "formprint", false );
    }

    /** @return whether the report has multiple columns */
    public boolean isFormatWithMultipleColumns()
    {
        return bool( "multiplecolumns", false );
    }

    /** @return the label width in twips */
    public int getLabelWidth()
    {
        return Integer.parseInt( props.getProperty( "labelwidth", "0" ).trim() );
    }
}
