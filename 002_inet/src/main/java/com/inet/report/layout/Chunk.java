package com.inet.report.layout;

import com.inet.annotations.InternalApi;

import java.io.Serializable;

/**
 * Abstract super class base class for all chunk classes. Chunks are used in stepping through the BuffClob when laying
 * out text. Some Chunks aren't actually ever seen by the rendering classes. These are things like the ListChunk and
 * BulletChunk.
 */
@InternalApi
public abstract class Chunk implements Serializable
{

    /**
     * Package-private so subclasses in this package can assign the width directly without
     * setWidth.
     */
    int width;

    /**
     * Each subclass constructor sets this to one of the constants below. Otherwise it keeps the
     * int default 0, which matches none of them.
     */
    protected int chunkType;

    public static final int TEXT_CHUNK = 1;

    public static final int LINEBREAK_CHUNK = 2;

    public static final int BULLET_CHUNK = 3;

    public static final int LIST_CHUNK = 4;

    public static final int INDENT_CHUNK = 5;

    public static final int IMAGE_CHUNK = 6;

    /**
     * Defines the value for hyperlink chunk.
     */
    public static final int HYPERLINK_CHUNK = 7;


    /**
     * Both line flags stay false until layout marks the chunk as the first or last on a line.
     */
    private boolean first = false;

    /**
     * @param isFirst is this the first chunk a line
     */
    public void setFirst( boolean isFirst )
    {
        first = isFirst;
    }

    /**
     * @return getter
     */
    public boolean isFirst()
    {
        return first;
    }

    private boolean last = false;

    /**
     * @param isLast sets this as the last chunk on the line
     */
    public void setLast( boolean isLast )
    {
        last = isLast;
    }

    /**
     * @return getter
     */
    public boolean getIsLast()
    {
        return last;
    }

    /**
     * @param width the width
     */
    public void setWidth( int width )
    {
        this.width = width;
    }

    /**
     * @return int
     */
    public int getWidth()
    {
        return this.width;
    }

    /**
     * @return int
     */
    public int getChunkType()
    {
        return chunkType;
    }
}
