package com.inet.report.renderer.doc;

import java.util.Properties;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import com.inet.report.ReportException;
import com.inet.report.output.DocumentOutput;

/**
 * Base of the document writers: keeps the output, the user properties, the meta data and the page layout that the
 * rendering sets, and gives empty defaults for the life-cycle steps that a writer does not need.
 */
public abstract class AbstractDocumentWriter implements DocumentWriter
{
    /** Whether Factur-X data (an attached "factur-x.xml") is embedded into the documents. */
    protected static final boolean FACTUR_X = true;

    private DocumentOutput   output;

    private Properties       userProperties;

    private DocumentMetaData metaData;

    private String           sheetName;

    private int[]            columnWidths;

    private int              pageWidth;

    private int              pageHeight;

    private boolean          landscape;

    @Override
    public void setOutput( @Nonnull DocumentOutput out ) throws ReportException
    {
        this.output = out;
    }

    /**
     * Returns the output that receives the pages.
     * @return the output, null before setOutput
     */
    public DocumentOutput getPages()
    {
        return output;
    }

    @Override
    public void setUserProperties( @Nullable Properties properties )
    {
        this.userProperties = properties;
    }

    /**
     * Returns the user properties of the export.
     * @return the properties or null
     */
    @Nullable
    public Properties getUserProperties()
    {
        return userProperties;
    }

    @Override
    public void setMetaData( @Nonnull DocumentMetaData metaData )
    {
        this.metaData = metaData;
    }

    /**
     * Returns the meta data of the document.
     * @return the meta data, null before setMetaData
     */
    public DocumentMetaData getMetaData()
    {
        return metaData;
    }

    @Override
    public void setSheetName( String name )
    {
        this.sheetName = name;
    }

    /**
     * Returns the sheet name.
     * @return the name or null
     */
    public String getSheetName()
    {
        return sheetName;
    }

    @Override
    public void setPageLayout( int pageWidth, int pageHeight, boolean landscape, int topMargin, int leftMargin, int bottomMargin,
                               int rightMargin ) throws ReportException
    {
        this.pageWidth = pageWidth;
        this.pageHeight = pageHeight;
        this.landscape = landscape;
    }

    /**
     * Returns the page width in twips.
     * @return the width
     */
    public int getPageWidth()
    {
        return pageWidth;
    }

    /**
     * Returns the page height in twips.
     * @return the height
     */
    public int getPageHeight()
    {
        return pageHeight;
    }

    /**
     * Returns whether the page is landscape.
     * @return true for landscape
     */
    public boolean isLandscape()
    {
        return landscape;
    }

    @Override
    public void setColumnWidths( int[] columnWidths )
    {
        this.columnWidths = columnWidths;
    }

    /**
     * Returns the column widths.
     * @return the widths or null
     */
    public int[] getColumnWidths()
    {
        return columnWidths;
    }

    @Override
    public void startDocument() throws ReportException
    {
        // nothing to prepare by default
    }

    @Override
    public void startPage() throws ReportException
    {
        // nothing to prepare by default
    }

    @Override
    public void endPage() throws ReportException
    {
        // nothing to finish by default
    }

    @Override
    public void endDocument() throws ReportException
    {
        // nothing to finish by default
    }

    @Override
    public void addAttchment( @Nonnull String name, @Nonnull byte[] data, @Nullable String description )
    {
        // attachments are ignored by default
    }

    @Override
    @Nullable
    public StructureWriter getStructureWriter()
    {
        return null;
    }

    @Override
    public void clean()
    {
        output = null;
    }
}
