package com.inet.report.renderer.doc;

import com.inet.annotations.InternalApi;
import com.inet.font.layout.FontContext;
import com.inet.graphics.buffered.FontMetricsProvider;

import java.awt.Paint;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A interface to get the capabilities of a document writer.
 * 
 *
 */
@InternalApi
public interface WriterCapabilities extends FontMetricsProvider {

    /**
     * Define how the report data or the layout should be changed by the writer.
     * 
     *
     * @see #getReportNormalizeType()
     */
    @InternalApi
    public enum NormalizeType {
        /**
         * The data or layout will not be changed by the writer.
         */
        None,
        /**
         * The horizontal and vertical layout must be converted to a pixel positions.
         */
        Pixel,
        /**
         * The group indentation (not the group name) must be removed from the group header in the master detail report.
         * This level is contained in pixel normalization.
         */
        ResetGroupIndentation,
        /**
         * Text object must be split when the part of the object cannot be drawn in the same style.
         */
        Text,
        /**
         * Complex layers like charts must be converted to single images in the report renderer.
         */
        Image,
    }

    /**
     * Returns whether this writer supports MSO specific output.
     * 
     * @return true when MSO is supported by the writer.
     * @see #getBorderThickness(int, boolean)
     */
    public boolean supportMSO();

    /**
     * Get the border width in pixel by the supplied linestyle.
     * 
     * @param lineStyle position
     * @param leftOrTop if left then the left linewidth is returned, for a horizontal line is the top linewidth returned
     * @return line width
     * @see #ignoreCrosstabGridLineWidth()
     */
    public int getBorderThickness( int lineStyle, boolean leftOrTop );

    /**
     * Returns true, if the writer needs only one single page.
     * 
     * @return true, if the writer needs only one single page.
     */
    public boolean isSinglePage();

    /**
     * Gets the fontlayout like specified in FontSupport. The difference here is, that always a font must be returned
     * and the writer must not care about sizes, styles, names - only about an eventually defined codePage-String. It's
     * the duty of the implemantation of this method to either select the necessary _Font from the fontCache or create
     * it. Either way, a SERIALIZABLE font has to be returned.
     * 
     * @param fontFamily the fontFamily
     * @param fontStyle the fontStyle
     * @param fontSize the fontSize
     * @param preferredCodePage the index of the preferred CodePage or null if not specified.
     * @return A serialized font layout which can be safely stored in an object stream.
     */
    public SerializableFontLayout getFontLayout( String fontFamily, int fontStyle, int fontSize,
            String preferredCodePage );

    /**
     * Returns whether this writer needs the rowHeights.
     * 
     * @return true if the rowHeights needed.
     */
    public boolean needRowHeights();

    /**
     * Returns whether this writer needs the columnWidth.
     * 
     * @return true if the columnWidth needed.
     */
    public boolean needsColumnWidths();

    /**
     * Returns whether this writer supports grids with images.
     * 
     * @return true if the writer supports grids with images.
     */
    public boolean gridWithImages();

    /**
     * Returns whether this writer supports group tree in preview.
     * 
     * @return true if the writer supports group tree.
     */
    public boolean isSupportsGroupTree();

    /**
     * Does this writer need a protection watermark before a new page.
     * 
     * @return true if the writer needs the watermark.
     */
    public boolean writeLicenseWaterMarkBeforePage();

    /**
     * Does this writer need absolute hyperlinks.
     * 
     * @return true if all links in the report needs resolving relative to base url. In this case, the writer itself
     *         needs to determine the base url. This parameter is used to indicate that the writer needs absolute
     *         hyperlinks.
     */
    public boolean needAbsoluteHyperlink();

    /**
     * Get the special type to normalize the reportData of this writer.
     * 
     * @return the normalize type
     */
    @Nonnull
    public NormalizeType getReportNormalizeType();

    /**
     * With this value you can control which fonts to use when creating HTML output.
     * 
     * @return true for fractional metrics, false for integer metrics.
     */
    public boolean usesFractionalMetricsForHTML();

    /**
     * When this is set to true, writer is receiving every line with left alignment. This is important when you want to
     * correct the line widths before rendering the text. In this case it is necessary to know, where to change the line
     * width on right-aligned text: on the left or the right side.
     * 
     * @return true, when the writer wants to get right-aligned text at the right side
     */
    public boolean processRightAlignedFromRight();

    /**
     * Returns whether this writer supports signatures.
     * 
     * @return true if the writer supports signatures.
     */
    public boolean isSupportsSignature();

    /**
     * Returns whether this writer supports form fields.
     * 
     * @return true if the writer supports form fields.
     */
    public boolean isSupportsFormField();

    /**
     * Returns the height of the text in the given metric.
     * 
     * @param metric of the content
     * @param top position
     * @param fields containing texts
     * @param textMetrics of the content
     * @return the height
     */
    int getHeight( int metric, int top, String[] fields, FontContext textMetrics );

    /**
     * Returns the TextChunkSplitter instance to be used in this implementation.
     * 
     * @return TextChunkSplitter implementation for this writer
     */
    public @Nonnull
    TextChunkSplitter createTextChunkSplitter();

    /**
     * When true the crosstab grid line widths will be ignored and a fix value is choosen.
     * 
     * @return when true the crosstab grid line widths will be ignored
     * @see #getBorderThickness(int, boolean)
     */
    public boolean ignoreCrosstabGridLineWidth();

    /**
     * When true the charCode formerly known as unicode values will not be converted but rather used as index to get the
     * appropriate character (like in PDF with TTF fonts).
     * 
     * @return true when the the charCode should be used as character index
     */
    public boolean useGlyphIdAsCharCode();

    /**
     * Returns true, when writer supports graphic operations
     * 
     * @return true, when writer supports graphic operations
     */
    public boolean supportsGraphics2D();

    /**
     * Returns a set of all supported Paint implementations or null if any Paint is allowed
     * 
     * @return a set of all supported Paint implementations or null if any Paint is allowed
     */
    @Nullable
    public Set<Class<? extends Paint>> supportedPaints();

    /**
     * Returns true, when writer supports attachments
     * 
     * @return true, when writer supports attachments
     */
    public boolean supportsAttachments();

    /**
     * If this method return {@code false} then all characters of currency symbols must be written instead of the symbol
     * name.
     * 
     * @return true, when writer support fixed currency symbols
     */
    boolean isFixedCurrencySupported();

    /**
     * Returns whether image chunks are rotated.
     * 
     * @return true if image chunks are rotated, false if text chunks are rotated
     */
    boolean rotateImageChunks();
}
