package com.inet.report.layout;

import com.inet.annotations.InternalApi;
import com.inet.font.layout.FontContext;

/** 
 * Internal class for representing a linebreak chunk.
 */
@InternalApi
public class LineBreakChunk extends Chunk
{
    /**
     * true if this is the first break in a paragraph.
     */
    private boolean firstLine;

    /**
     * true if this is the last break in a paragraph.
     */
    private boolean lastLine;

    /**
     * A non-null diff is what marks a word-wrap break. Setting it back to null turns the chunk
     * into an ordinary break again.
     */
    private String wordWrapDiff;

    private FontContext wordWrapFontContext;

    /**
     * May be null. The paragraph getters below then return fixed defaults instead of throwing.
     */
    private ParagraphProperties paragraphProperties;

    private boolean lineBreak;

    private boolean alignmentChanger;

    /**
     * Stays 0 until setHeight is called.
     */
    private int height;

    /**
     * @param paragraphProperties paragraph properties or null
     */
    public LineBreakChunk( ParagraphProperties paragraphProperties )
    {
        chunkType = LINEBREAK_CHUNK;
        this.paragraphProperties = paragraphProperties;
    }

    /**
     * Get word wrap diff.
     * 
     * @return word wrap diff
     */
    public String getWordWrapDiff()
    {
        return wordWrapDiff;
    }

    /**
     * Get word wrap diff font context.
     * 
     * @return word wrap diff font context
     */
    public FontContext getWordWrapDiffFontContext()
    {
        return wordWrapFontContext;
    }

    /**
     * Check is it word wrap line break.
     * 
     * @return is it word wrap line break
     */
    public boolean isWordWrapLineBreak()
    {
        return wordWrapDiff != null;
    }

    /**
     * Set word wrap line break.
     * 
     * @param wordWrapDiff word wrap diff
     * @param wordWrapFontContext word wrap diff font context
     */
    public void setWordWrapLineBreak( String wordWrapDiff, FontContext wordWrapFontContext )
    {
        this.wordWrapDiff = wordWrapDiff;
        this.wordWrapFontContext = wordWrapFontContext;
    }

    /**
     * @param fl lineBreak
     */
    public void setLineBreak( boolean fl )
    {
        lineBreak = fl;
    }

    /**
     * @return lineBreak
     */
    public boolean isOnlyLineBreak()
    {
        return lineBreak;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String toString()
    {
        // A plain line break prints as the escaped text \n, otherwise as \n\n.
        return lineBreak ? "\\n" : "\\n\\n";
    }

    /**
     * @return is alignment changer
     */
    public boolean isAlignmentChanger()
    {
        return alignmentChanger;
    }

    /**
     * @param alignmentChanger alignment changer
     */
    public void setAlignmentChanger( boolean alignmentChanger )
    {
        this.alignmentChanger = alignmentChanger;
    }

    /**
     * In what order of parsing inet format this chunk came?
     * 
     * @return boolean true - it was first chunk in paragraph.
     */
    public boolean isFirstLine()
    {
        return firstLine;
    }

    /**
     * @return boolean true - it was last chunk in paragraph.
     */
    public boolean isLastLine()
    {
        return lastLine;
    }

    /**
     * @param fl setFirstLine
     */
    public void setFirstLine( boolean fl )
    {
        firstLine = fl;
    }

    /**
     * @param fl setLastLine
     */
    public void setLastLine( boolean fl )
    {
        lastLine = fl;
    }


    /**
     * @return paragraph properties after change which started this line
     */
    public int getFirstLineIndent()
    {
        // Without paragraph properties all three indents (first line, left and right) are 0.
        return paragraphProperties == null ? 0 : paragraphProperties.getFirstLineIndent();
    }

    /**
     * @return paragraph properties after change which started this line
     */
    public int getLeftIndent()
    {
        return paragraphProperties == null ? 0 : paragraphProperties.getLeftIndent();
    }


    /**
     * @return paragraph properties after change which started this line
     */
    public int getLineSpacingAbsolute()
    {
        // Without paragraph properties this is Integer.MIN_VALUE, which is not a usable spacing.
        // Callers must check for it before doing arithmetic, since subtracting from it overflows.
        return paragraphProperties == null ? Integer.MIN_VALUE : paragraphProperties.getLineSpacingAbsolute();
    }

    /**
     * @return paragraph properties after change which started this line
     */
    public double getLineSpacingRelative()
    {
        // The float 1f widens to 1.0, a relative factor of one.
        return paragraphProperties == null ? 1f : paragraphProperties.getLineSpacingRelative();
    }

    /**
     * @return paragraph properties after change which started this line
     */
    public int getRightIndent()
    {
        return paragraphProperties == null ? 0 : paragraphProperties.getRightIndent();
    }

    /**
     * @param nextHeight height
     */
    public void setHeight( int nextHeight )
    {
        height = nextHeight;
    }

    /**
     * @return the height
     */
    public int getHeight()
    {
        return height;
    }
}
