package com.inet.report.renderer.doc;

import com.inet.annotations.InternalApi;
import com.inet.report.ReportException;
import com.inet.report.output.DocumentOutput;

import java.util.Properties;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Smallest unit on document building. A DocumentWriter builds documents using a specific format. The writer gives no
 * control to layouting, but is finally responsible to output the document into one single file. After setting the
 * output you need to set several properties, like page size or meta data. Finally the document can be created by
 * using:
 * 
 * <pre>
 * writer.startDocument();
 * writer.startPage();
 * &lt;content&gt;
 * writer.endPage();
 * writer.endDocument();
 * </pre>
 * 
 * 
 * @see Layout
 */
@InternalApi
public interface DocumentWriter {

    /**
     * Sets the DocumentOutput which will be used for the next document build.
     * 
     * @param out the DocumentOutput to write into.
     * @throws ReportException on invalid output
     */
    void setOutput( @Nonnull DocumentOutput out ) throws ReportException;

    /**
     * Set the properties, generated from the metadata.
     * 
     * @param properties for example from the metadata
     */
    void setUserProperties( @Nullable Properties properties );

    /**
     * Set the meta data for the output document.
     * 
     * @param metaData for the document
     */
    void setMetaData( @Nonnull DocumentMetaData metaData );

    /**
     * Sets the optional sheet name, for formats where sheet names are supported.
     * 
     * @param name the sheet name
     */
    void setSheetName( String name );

    /**
     * Specifies the page layout. Implementations must make certain that the relationship between the specified height
     * and width values is the same as the relationship between the height and the width of the desired page format. If
     * the DocumentWriter needs to derive any data from the supplied pageformat it must also do so when this method is
     * called.
     * 
     * @param pageWidth in twips
     * @param pageHeight in twips
     * @param landscape specifies whether or not the page is in landscape mode
     * @param topMargin in twips
     * @param leftMargin in twips
     * @param bottomMargin in twips
     * @param rightMargin in twips
     * @throws ReportException on page layout not support
     */
    void setPageLayout( int pageWidth, int pageHeight, boolean landscape, int topMargin, int leftMargin,
            int bottomMargin, int rightMargin ) throws ReportException;

    /**
     * Sets the column widths in twips.
     * 
     * @param columnWidths the column widths
     */
    void setColumnWidths( int[] columnWidths );

    /**
     * Output of the document start.
     * 
     * @throws ReportException on initial page failure
     */
    void startDocument() throws ReportException;

    /**
     * Returns the document layouter of this DocumentWriter.
     * 
     * @return the document layout implementation.
     */
    @Nonnull
    Layout getLayout();

    /**
     * Returns the capabilities of this DocumentWriter.
     * 
     * @return the capabilities of this DocumentWriter
     */
    @Nonnull
    WriterCapabilities getCapabilities();

    /**
     * Output of new page.
     * 
     * @throws ReportException on page start failure
     */
    void startPage() throws ReportException;

    /**
     * Output of page end.
     * 
     * @throws ReportException on page end failure
     */
    void endPage() throws ReportException;

    /**
     * Output of document end.
     * 
     * @throws ReportException on document end failure
     */
    void endDocument() throws ReportException;

    /**
     * Attaches a file to the current output document
     * 
     * @param name the name of the attached file. Usually the file.
     * @param data the file data
     * @param description a optional description of the attachement
     */
    void addAttchment( @Nonnull String name, @Nonnull byte[] data, @Nullable String description );

    /**
     * returns the StructureWriter object if known
     * 
     * @return the StructureWriter or null
     */
    @Nullable
    StructureWriter getStructureWriter();

    /**
     * Indicates that the writer should release all additional memory that might be necessary during the memory demanding
     * reordering of blocks.
     */
    void clean();
}
