package com.inet.report.renderer.docx.models;

import com.inet.font.layout.FontContext;
import com.inet.font.layout.FontLayout;

import java.util.Objects;

import javax.annotation.Nonnull;

/**
 * The character format of a run: font, size, bold, italic, underline, strike-through, color, a vertical offset and the
 * color of a hyperlink that the run belongs to. Equal formats share one character style in the styles part.
 */
public class RunStyle {

    private final String fontName;

    /** size in half points, the unit of w:sz */
    private final int halfPoints;

    private final int ccStyle;

    private final int color;

    private final int offset;

    /** the color of the hyperlink the run belongs to, -1 if it belongs to none */
    private final int index;

    /**
     * Takes the format of a font context.
     *
     * @param context the font with color and style flags (1 bold, 2 italic, 4 underline, 8 strike-through)
     */
    public RunStyle( @Nonnull FontContext context ) {
        FontLayout font = context.getFontLayout();
        this.fontName = font.getName();
        this.halfPoints = Math.max( 1, Math.round( font.getSizeTwips() / 10f ) );
        this.ccStyle = context.getCcStyle();
        this.color = context.getColor();
        this.offset = 0;
        this.index = -1;
    }

    private RunStyle( RunStyle base, int offset, int index ) {
        this.fontName = base.fontName;
        this.halfPoints = base.halfPoints;
        this.ccStyle = base.ccStyle;
        this.color = base.color;
        this.offset = offset;
        this.index = index;
    }

    /**
     * @param newOffset the vertical offset in half points (positive raises the text)
     * @return this format with the offset
     */
    public RunStyle withOffset( int newOffset ) {
        return new RunStyle( this, newOffset, index );
    }

    /**
     * @param hyperlinkColor the color of the hyperlink the run belongs to, -1 for none
     * @return this format as part of the hyperlink
     */
    public RunStyle withIndex( int hyperlinkColor ) {
        return new RunStyle( this, offset, hyperlinkColor );
    }

    public String getFontName() {
        return fontName;
    }

    /**
     * @return the size in whole points
     */
    public int getFontSize() {
        return halfPoints / 2;
    }

    /**
     * @return the size in half points
     */
    public int getHalfPoints() {
        return halfPoints;
    }

    public boolean isBold() {
        return (ccStyle & 1) != 0;
    }

    public boolean isItalic() {
        return (ccStyle & 2) != 0;
    }

    /**
     * @return true if the font is underlined or the run is part of a hyperlink
     */
    public boolean isUnderline() {
        return (ccStyle & 4) != 0 || index != -1;
    }

    public boolean isStrikeout() {
        return (ccStyle & 8) != 0;
    }

    /**
     * @return the text color; the hyperlink color for a run of a hyperlink
     */
    public int getColor() {
        return index != -1 ? index : color;
    }

    public int getOffset() {
        return offset;
    }

    @Override
    public boolean equals( Object obj ) {
        if( !(obj instanceof RunStyle) ) {
            return false;
        }
        RunStyle other = (RunStyle)obj;
        return Objects.equals( fontName, other.fontName ) && halfPoints == other.halfPoints && ccStyle == other.ccStyle && color == other.color
            && offset == other.offset && index == other.index;
    }

    @Override
    public int hashCode() {
        return Objects.hash( fontName, halfPoints, ccStyle, color, offset, index );
    }
}
