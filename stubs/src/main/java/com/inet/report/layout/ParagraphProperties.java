// Stand-in for the host platform: the indents and line spacing of a text paragraph as the report engine lays it out (twips).
package com.inet.report.layout;

/**
 * The indents and line spacing of a paragraph, lengths in twips.
 */
public class ParagraphProperties
{
    private final int    firstLineIndent;

    private final int    leftIndent;

    private final int    rightIndent;

    private final int    lineSpacingAbsolute;

    private final double lineSpacingRelative;

    /**
     * @param firstLineIndent the indent of the first line
     * @param leftIndent the left indent
     * @param rightIndent the right indent
     * @param lineSpacingAbsolute the line spacing in twips, Integer.MIN_VALUE if it is relative
     * @param lineSpacingRelative the line spacing as a multiple of the line height
     */
    public ParagraphProperties( int firstLineIndent, int leftIndent, int rightIndent, int lineSpacingAbsolute, double lineSpacingRelative )
    {
        this.firstLineIndent = firstLineIndent;
        this.leftIndent = leftIndent;
        this.rightIndent = rightIndent;
        this.lineSpacingAbsolute = lineSpacingAbsolute;
        this.lineSpacingRelative = lineSpacingRelative;
    }

    /** @return the indent of the first line */
    public int getFirstLineIndent()
    {
        return firstLineIndent;
    }

    /** @return the left indent */
    public int getLeftIndent()
    {
        return leftIndent;
    }

    /** @return the right indent */
    public int getRightIndent()
    {
        return rightIndent;
    }

    /** @return the line spacing in twips, Integer.MIN_VALUE if it is relative */
    public int getLineSpacingAbsolute()
    {
        return lineSpacingAbsolute;
    }

    /** @return the line spacing as a multiple of the line height */
    public double getLineSpacingRelative()
    {
        return lineSpacingRelative;
    }
}
