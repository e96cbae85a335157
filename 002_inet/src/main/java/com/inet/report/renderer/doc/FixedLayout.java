package com.inet.report.renderer.doc;

import com.inet.annotations.InternalApi;
import com.inet.font.layout.FontContext;
import com.inet.report.ReportException;
import com.inet.report.certificate.CertificateInfo;
import com.inet.report.layout.Chunk;

/**
 * An exact layouter has the task to construct documents independent from text style and position. It gets the text to
 * write on lines and may modify the text and determines the style. On text will be styling each letter in this line
 * will be styled and the whole line is located inside a text box.
 * {@link #startTextBox(int, int, int, int, boolean, Adornment, int, int, int, String, String, boolean)}
 */
@InternalApi
public interface FixedLayout extends Layout {

    /**
     * Starts a report component band.
     * 
     * @param level the component level
     * @param columnWidths the column widths
     * @throws ReportException on error
     */
    public void startBand( int level, int[] columnWidths ) throws ReportException;

    /**
     * Starts an empty container.
     * 
     * @param level the component level
     * @param column the component column
     * @param columnSpan the component column span
     * @param row the component row
     * @param rowSpan the component row span
     * @param showAlways if the child components should be always displayed
     * @throws ReportException on error
     */
    public void startContainer( int level, int column, int columnSpan, int row, int rowSpan, boolean showAlways )
            throws ReportException;

    /**
     * Ends the current container.
     * 
     * @throws ReportException on error
     */
    public void endContainer() throws ReportException;

    /**
     * Ends the current band.
     * 
     * @throws ReportException on error
     */
    public void endBand() throws ReportException;

    /**
     * Starts drawing of a component inside a 'content box'.
     * 
     * @param left in twips
     * @param top in twips, pixel-algined
     * @param width maximal width in twips
     * @param height in twips, pixel-algined
     * @param adornment the components adornment
     * @param componentName the components name
     * @throws ReportException on error
     */
    public void startSubreport( int left, int top, int width, int height, Adornment adornment, String componentName )
            throws ReportException;

    /**
     * Ends the drawing of the current component inside the 'content box'.
     * 
     * @throws ReportException on error
     */
    public void endSubreport() throws ReportException;

    /**
     * Starts the output of a group.
     * 
     * @param level the group level
     * @param groupName the name of the group
     * @param groupValue the value of the group
     * @throws ReportException on error
     */
    public void startGroup( int level, String groupName, String groupValue ) throws ReportException;

    /**
     * Finishes the output of the opened group.
     */
    public void endGroup();

    /**
     * Starts the output of a text-element.
     * 
     * @param left in twips
     * @param top in twips, pixel-algined
     * @param width in twips
     * @param height in twips, pixel-algined
     * @param canGrow determines whether the width and height of this textPane will be growable depending of its content
     * @param adornment the adornment for the box
     * @param topPadding for top
     * @param rightPadding for right
     * @param bottomPadding for bottom
     * @param linkURL an optional hyperlink to set on the opened content
     * @param bookmarkName of the component
     * @param keepTogether if the content should not be split over two pages
     * @throws ReportException on error
     */
    public void startTextBox( int left, int top, int width, int height, boolean canGrow, Adornment adornment,
            int topPadding, int rightPadding, int bottomPadding, String linkURL, String bookmarkName,
            boolean keepTogether ) throws ReportException;

    /**
     * Draws a text chunk into the current active text box.
     * 
     * @param part the chunk to draw
     * @param left position for output
     * @param top position for output
     * @param width the box size for layout
     * @throws ReportException on error
     */
    public void drawChunk( Chunk part, int left, int top, int width ) throws ReportException;

    /**
     * Forces outputting of the currently opened paragraph. This flushes all output on any opened paragraph.
     * 
     * @throws ReportException on error
     */
    public void endTextBox() throws ReportException;

    /**
     * Draws a box element.
     * 
     * @param left in twips
     * @param top in twips, pixel-algined
     * @param width in twips
     * @param height in twips, pixel-algined
     * @param adornment the adornment
     * @param linkURL an optional hyperlink to set on the opened content
     * @param bookmarkName of the component
     * @param keepTogether if the content should not be split over two pages
     * @throws ReportException on error
     */
    public void drawBox( int left, int top, int width, int height, Adornment adornment, String linkURL,
            String bookmarkName, boolean keepTogether ) throws ReportException;

    /**
     * Draws a line element as part of a content-box.
     * 
     * @param left in twips
     * @param top in twips, pixel-algined
     * @param width in twips
     * @param height in twips, pixel-algined
     * @param adornment the adornment
     * @throws ReportException on error
     */
    public void drawLine( int left, int top, int width, int height, Adornment adornment ) throws ReportException;

    /**
     * Starts drawing of a signature. Only a single signature can be drawn. Nested signatures are not possible. Has
     * important impact to {@link #drawFormField(int, int, int, int, Adornment, int, String[], FontContext, String)},
     * fields inside the container have a different naming
     * 
     * @param left position
     * @param top position
     * @param width size
     * @param height size
     * @param adornment border design
     * @param signature the certificate information to use
     * @throws ReportException on error
     */
    public void startSignature( int left, int top, int width, int height, Adornment adornment,
            CertificateInfo signature ) throws ReportException;

    /**
     * Ends drawing of the signature started in {@link #startSignature(int, int, int, int, Adornment, CertificateInfo)}
     * 
     * @throws ReportException on error
     */
    public void endSignature() throws ReportException;

    /**
     * Draws a FormField
     * 
     * @param left in twips
     * @param top in twips, pixel-algined
     * @param width in twips
     * @param height in twips, pixel-algined
     * @param adornment the adornment
     * @param type of formfield
     * @param args flags
     * @param currentFont of formfield
     * @param fieldName of the form field
     * @throws ReportException on error
     */
    public void drawFormField( int left, int top, int width, int height, Adornment adornment, int type, String[] args,
            FontContext currentFont, String fieldName ) throws ReportException;

    /**
     * Draws a Sorting Field, e.g. Column sorting in a Crosstable.
     * 
     * @param left in twips
     * @param top in twips, pixel-algined
     * @param width in twips
     * @param height in twips, pixel-algined
     * @param adornment the adornment for the formfield
     * @param fieldName of the formfield
     * @param text inside the text field
     * @param main Is it the main column sorting
     * @param ascending Is sorting ascending?
     * @throws ReportException on error
     */
    public void drawSorting( int left, int top, int width, int height, Adornment adornment, String fieldName,
            String text, boolean main, boolean ascending ) throws ReportException;
}
