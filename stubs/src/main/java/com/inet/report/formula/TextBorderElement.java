// Stand-in for the host platform: the position of a token in the text of a formula (lines and columns from 1, index from 0).
package com.inet.report.formula;

/**
 * The position of a token in the text of a formula.
 */
public class TextBorderElement
{
    private final int line;

    private final int column;

    private final int endLine;

    private final int endColumn;

    private final int startIndex;

    private final int length;

    /**
     * @param line the line of the start
     * @param column the column of the start
     * @param endLine the line of the end
     * @param endColumn the column of the end
     * @param startIndex the index of the first character in the text
     * @param length the count of characters
     */
    public TextBorderElement( int line, int column, int endLine, int endColumn, int startIndex, int length )
    {
        this.line = line;
        this.column = column;
        this.endLine = endLine;
        this.endColumn = endColumn;
        this.startIndex = startIndex;
        this.length = length;
    }

    /** @return the line of the start */
    public int getLine()
    {
        return line;
    }

    /** @return the column of the start */
    public int getColumn()
    {
        return column;
    }

    /** @return the line of the end */
    public int getEndLine()
    {
        return endLine;
    }

    /** @return the column of the end */
    public int getEndColumn()
    {
        return endColumn;
    }

    /** @return the index of the first character */
    public int getStartIndex()
    {
        return startIndex;
    }

    /** @return the count of characters */
    public int getLength()
    {
        return length;
    }
}
