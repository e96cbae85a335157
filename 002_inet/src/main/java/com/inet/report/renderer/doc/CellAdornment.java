package com.inet.report.renderer.doc;

import com.inet.annotations.InternalApi;

/**
 * A special adornment for advanced grid lines.
 */
@InternalApi
public class CellAdornment implements Cloneable {

    /**
     * Styles, widths and border colors are fixed at construction; only backColor can change
     * afterwards.
     */
    private final int topStyle;

    private final int leftStyle;

    private final int bottomStyle;

    private final int rightStyle;

    private final int topLineWidth;

    private final int leftLineWidth;

    private final int bottomLineWidth;

    private final int rightLineWidth;

    private final int topBorderColor;

    private final int leftBorderColor;

    private final int bottomBorderColor;

    private final int rightBorderColor;

    /**
     * Only mutable field. It feeds equals and hashCode, so every write must also clear cachedHash.
     */
    private int backColor;

    /** cached hash value for hashCode */
    private transient int cachedHash;

    /**
     * Constructor.
     * 
     * @param topStyle lineStyle top line
     * @param leftStyle lineStyle left line
     * @param bottomStyle lineStyle bottom line
     * @param rightStyle lineStyle right line
     * @param topLineWidth lineWidth top line
     * @param leftLineWidth lineWidth left line
     * @param bottomLineWidth lineWidth bottom line
     * @param rightLineWidth lineWidth right line
     * @param topBorderColor border color top line
     * @param leftBorderColor border color left line
     * @param bottomBorderColor border color bottom line
     * @param rightBorderColor border color right line
     * @param backColor the adornment background color
     */
    public CellAdornment( int topStyle, int leftStyle, int bottomStyle, int rightStyle, int topLineWidth,
                          int leftLineWidth, int bottomLineWidth, int rightLineWidth, int topBorderColor,
                          int leftBorderColor, int bottomBorderColor, int rightBorderColor, int backColor ) {
        this.topStyle = topStyle;
        this.leftStyle = leftStyle;
        this.bottomStyle = bottomStyle;
        this.rightStyle = rightStyle;

        this.topLineWidth = topLineWidth;
        this.leftLineWidth = leftLineWidth;
        this.bottomLineWidth = bottomLineWidth;
        this.rightLineWidth = rightLineWidth;

        this.topBorderColor = topBorderColor;
        this.leftBorderColor = leftBorderColor;
        this.bottomBorderColor = bottomBorderColor;
        this.rightBorderColor = rightBorderColor;

        this.backColor = backColor;
    }

    /**
     * Getter for top line style.
     * 
     * @return top line style.
     */
    public int getTopStyle() {
        return topStyle;
    }

    /**
     * Getter for left line style.
     * 
     * @return left line style.
     */
    public int getLeftStyle() {
        return leftStyle;
    }

    /**
     * Getter for bottom line style.
     * 
     * @return bottom line style.
     */
    public int getBottomStyle() {
        return bottomStyle;
    }

    /**
     * Getter for rightline style.
     * 
     * @return right line style.
     */
    public int getRightStyle() {
        return rightStyle;
    }

    /**
     * Getter for the background color.
     * 
     * @return the background color
     */
    public int getBackColor() {
        return backColor;
    }

    /**
     * Setter of the background color.
     * 
     * @param backColor background color to set
     */
    public void setBackColor( int backColor ) {
        this.backColor = backColor;
        // Resetting to 0 makes the next hashCode call recompute. An adornment already held as a
        // HashMap key or set element stays filed under its old hash after this call.
        cachedHash = 0;
    }

    @Override
    public boolean equals( Object obj ) {
        if( obj == this ) {
            return true;
        }
        // instanceof lets subclass instances compare equal when all thirteen fields match.
        if( !(obj instanceof CellAdornment) ) {
            return false;
        }
        CellAdornment other = (CellAdornment)obj;
        // The same thirteen fields feed hashCode, so equal adornments always get equal hashes.
        return topBorderColor == other.topBorderColor && leftBorderColor == other.leftBorderColor
            && bottomBorderColor == other.bottomBorderColor && rightBorderColor == other.rightBorderColor
            && backColor == other.backColor && topLineWidth == other.topLineWidth
            && leftLineWidth == other.leftLineWidth && bottomLineWidth == other.bottomLineWidth
            && rightLineWidth == other.rightLineWidth && topStyle == other.topStyle
            && rightStyle == other.rightStyle && leftStyle == other.leftStyle && bottomStyle == other.bottomStyle;
    }

    @Override
    public int hashCode() {
        // 0 means the hash has not been computed yet. Fields that hash to 0, such as all fields 0,
        // are recomputed on every call and still give 0.
        if( cachedHash == 0 ) {
            // The hash is folded in the usual 31-based way, starting from 0. Its field order
            // differs from equals, which does not matter because both use the same set of fields.
            // Example: with only bottomStyle = 5 and all other fields 0, the result is 5.
            cachedHash = 31 * cachedHash + topBorderColor;
            cachedHash = 31 * cachedHash + leftBorderColor;
            cachedHash = 31 * cachedHash + bottomBorderColor;
            cachedHash = 31 * cachedHash + rightBorderColor;
            cachedHash = 31 * cachedHash + backColor;
            cachedHash = 31 * cachedHash + topLineWidth;
            cachedHash = 31 * cachedHash + leftLineWidth;
            cachedHash = 31 * cachedHash + bottomLineWidth;
            cachedHash = 31 * cachedHash + rightLineWidth;
            cachedHash = 31 * cachedHash + leftStyle;
            cachedHash = 31 * cachedHash + topStyle;
            cachedHash = 31 * cachedHash + rightStyle;
            cachedHash = 31 * cachedHash + bottomStyle;
        }
        return cachedHash;
    }

    /**
     * Use top and left linestyle for compatibility with old code, which did only differ between horizontal and vertical
     * lines
     * 
     * @param horizontalLine if true the top linestyle will be returned, else the left linestyle
     * @return the style of the line
     */
    public int getLineStyle( boolean horizontalLine ) {
        // Horizontal lines use the top style and vertical lines the left style. This method never
        // returns the bottom or right style.
        if( horizontalLine ) {
            return topStyle;
        }
        return leftStyle;
    }

    @Override
    public CellAdornment clone() {
        try {
            // Field-by-field copy. Every field is a primitive, so the clone shares no state, and
            // the copied cachedHash is valid for it. Calling setBackColor on the clone leaves the
            // original unchanged.
            return (CellAdornment)super.clone();
        } catch( CloneNotSupportedException e ) {
            // Unreachable, because the class implements Cloneable.
            throw new InternalError();
        }
    }

    /**
     * Gets the top line width.
     * 
     * @return the top line width
     */
    public int getTopLineWidth() {
        return topLineWidth;
    }

    /**
     * Gets the left line width.
     * 
     * @return the left line width
     */
    public int getLeftLineWidth() {
        return leftLineWidth;
    }

    /**
     * Gets the bottom line width.
     * 
     * @return the bottom line width
     */
    public int getBottomLineWidth() {
        return bottomLineWidth;
    }

    /**
     * Gets the right line width.
     * 
     * @return the right line width
     */
    public int getRightLineWidth() {
        return rightLineWidth;
    }

    /**
     * Gets the top border color.
     * 
     * @return the top border color
     */
    public int getTopBorderColor() {
        return topBorderColor;
    }

    /**
     * Gets the left border color.
     * 
     * @return the left border color
     */
    public int getLeftBorderColor() {
        return leftBorderColor;
    }

    /**
     * Gets the bottom border color.
     * 
     * @return the bottom border color
     */
    public int getBottomBorderColor() {
        return bottomBorderColor;
    }

    /**
     * Gets the right border color.
     * 
     * @return the right border color
     */
    public int getRightBorderColor() {
        return rightBorderColor;
    }

    @Override
    public String toString() {
        // cachedHash is left out, so the text depends only on the adornment values.
        StringBuffer sb = new StringBuffer();
        sb.append( "Adornment:\n" );
        sb.append( "background: " + backColor + "\n" );
        sb.append( "topStyle: " + topStyle + "\n" );
        sb.append( "leftStyle: " + leftStyle + "\n" );
        sb.append( "bottomStyle: " + bottomStyle + "\n" );
        sb.append( "rightStyle: " + rightStyle + "\n" );
        sb.append( "topLineWidth: " + topLineWidth + "\n" );
        sb.append( "leftLineWidth: " + leftLineWidth + "\n" );
        sb.append( "bottomLineWidth: " + bottomLineWidth + "\n" );
        sb.append( "rightLineWidth: " + rightLineWidth + "\n" );
        sb.append( "topBorderColor: " + topBorderColor + "\n" );
        sb.append( "leftBorderColor: " + leftBorderColor + "\n" );
        sb.append( "bottomBorderColor: " + bottomBorderColor + "\n" );
        sb.append( "rightBorderColor: " + rightBorderColor + "\n" );

        return sb.toString();
    }
}
