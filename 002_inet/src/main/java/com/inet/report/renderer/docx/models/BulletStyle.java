package com.inet.report.renderer.docx.models;

import javax.annotation.Nonnull;

/**
 * The bullet or numbering of a list level, with the list types of the text layout
 * ({@link com.inet.report.layout.ListChunk}).
 */
public enum BulletStyle {
    DISK( 0, "bullet", "\u2022" ),
    SQUARE( 1, "bullet", "\u25AA" ),
    CIRCLE( 2, "bullet", "o" ),
    NUMERIC( 5, "decimal", null ),
    U_ROMAN( 6, "upperRoman", null ),
    L_ROMAN( 7, "lowerRoman", null ),
    U_ALPHA( 8, "upperLetter", null ),
    L_ALPHA( 9, "lowerLetter", null );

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
