package com.inet.report.renderer.docx.models;

import com.inet.report.layout.ListChunk;

import javax.annotation.Nonnull;

/**
 * The bullet or numbering of a list level, with the list types of the text layout
 * ({@link com.inet.report.layout.ListChunk}).
 */
public enum BulletStyle {
    DISK( ListChunk.DISK, "bullet", "\u2022" ),
    SQUARE( ListChunk.SQUARE, "bullet", "\u25AA" ),
    CIRCLE( ListChunk.CIRCLE, "bullet", "o" ),
    NUMERIC( ListChunk.NUMERIC, "decimal", null ),
    U_ROMAN( ListChunk.U_ROMAN, "upperRoman", null ),
    L_ROMAN( ListChunk.L_ROMAN, "lowerRoman", null ),
    U_ALPHA( ListChunk.U_ALPHA, "upperLetter", null ),
    L_ALPHA( ListChunk.L_ALPHA, "lowerLetter", null );

    private final int listType;

    private final String numFormat;

    private final String symbol;

    BulletStyle( int listType, String numFormat, String symbol ) {
        this.listType = listType;
        this.numFormat = numFormat;
        this.symbol = symbol;
    }

    /**
     * @param listType a list type of the text layout
     * @param defaultStyle the style for an unknown type
     * @return the style of the type
     */
    @Nonnull
    public static BulletStyle of( int listType, @Nonnull BulletStyle defaultStyle ) {
        for( BulletStyle style : values() ) {
            if( style.listType == listType ) {
                return style;
            }
        }
        return defaultStyle;
    }

    /**
     * @return the value of w:numFmt
     */
    public String getNumFormat() {
        return numFormat;
    }

    /**
     * Returns the text of w:lvlText for a level.
     *
     * @param levelIndex the level, 0 based
     * @return the bullet symbol, or the number placeholder of the level followed by a dot
     */
    public String getLevelText( int levelIndex ) {
        return symbol != null ? symbol : "%" + (levelIndex + 1) + ".";
    }
}
