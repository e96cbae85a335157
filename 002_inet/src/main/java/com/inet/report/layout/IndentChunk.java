package com.inet.report.layout;

import com.inet.annotations.InternalApi;

/**
 * Internal class for representing indentation chunks.
 */
@InternalApi
public class IndentChunk
    extends Chunk
{

    /**
     * Single indent chunk of 300 inet units (1/1440 inch)
     */
    public final static Chunk INDENT = new IndentChunk( 300 );

    /**
     * Only the two-argument constructor can set this. Level indents always report false.
     */
    private boolean isTab;


    /**
     * Creates new IndentChunk with width set to indent_per_level.
     * 
     * @param indent_per_level represents inet width of this indent chunk
     */
    public IndentChunk( int indent_per_level )
    {
        // For the shared INDENT constant this is 300 / 1440 inch, about 0.21 inch.
        setWidth( indent_per_level );
        chunkType = INDENT_CHUNK;
    }

    /**
     * Create new IdentChunk for a tabulator.
     * 
     * @param tabIndent width of the indent
     * @param isTab true if this is an indent created from a single {@literal \t}
     */
    public IndentChunk( int tabIndent, boolean isTab )
    {
        setWidth( tabIndent );
        this.isTab = isTab;
        chunkType = INDENT_CHUNK;
    }


    /**
     * {@inheritDoc}
     */
    @Override
    public String toString()
    {
        // Every indent prints as a tab, whether or not it came from a tab character.
        return "\t";
    }

    /**
     * @return true if this is an indent created from a single {@literal \t}
     */
    public boolean isTab()
    {
        return isTab;
    }


}
