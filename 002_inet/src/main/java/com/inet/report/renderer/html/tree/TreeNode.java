package com.inet.report.renderer.html.tree;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 *  Ein Knoten eines Gruppenbaums
 */
public class TreeNode
{

    /**
     * Several nodes can share one section, and a change mark set through any of them is seen by
     * all.
     */
    private TreeSection section;

    /**
     * -1 means no start coordinate has been set yet, and getHeight returns 0 while it stays so.
     */
    private int         y1     = -1;

    private int         y2;

    private int         width;

    private String      name; // Eindeutiger Name dieses Knotens

    private String      anchor;

    /**
     * Der Vater
     */
    private TreeNode    parent;

    /**
     * The next node (left to right).
     */
    private TreeNode    next;

    private boolean     group; // Ist Knoten Gruppe

    private int offset;

    /**
     * Stays 0 until setIndex is called.
     */
    private int         index;  // the unique node index

    /**
     * Nodes are created through TreeSection.createNode, which hands out a unique name and anchor.
     */
    TreeNode( @Nonnull TreeSection section, @Nonnull String name, @Nonnull String anchor, @Nullable TreeNode parent, boolean group )
    {
        this.section = section;
        this.name = name;
        this.anchor = anchor;
        this.parent = parent;
        this.group = group;
    }

    /**
     * Return the tree section for this node.
     *
     * @return the tree section
     */
    @Nonnull
    public TreeSection getSection()
    {
        return section;
    }

    /**
     * Return if this node is a group tree node.
     *
     * @return true if this node is a group tree node
     */
    public boolean isGroupNode()
    {
        return group;
    }

    /**
     * Return if this node is a group section node.
     *
     * @return true if this node is a group section node.
     */
    public boolean isSectionGroup()
    {
        return getSection().isGroup();
    }

    /**
     * Return the changed state of this node.
     *
     * @return true if the section was changed
     */
    public boolean isSectionChanged()
    {
        return getSection().isChanged();
    }

    /**
     * Return the height of the section.
     *
     * @return the height
     */
    public int getHeight()
    {
        // Gives 0 while y1 is unset or while y2 lies above y1, so the result is never negative.
        return y1 != -1 && y2 >= y1 ? y2 - y1 : 0; //  Kann bei Header negativ werden
    }

    /**
     * Liefert Namen des Knotens.
     *
     * @return Name des Knotens.
     */
    public String getName()
    {
        return name;
    }

    public int getY1()
    {
        return y1;
    }

    public void setY1( int y1 )
    {
        this.y1 = y1;
    }

    public void setY2( int y2 )
    {
        // y2 only grows, so a smaller value is ignored and the lowest end seen wins. It starts at
        // 0, so values of 0 or below never change it.
        if( this.y2 < y2 ) // only grow
        {
            this.y2 = y2;
        }
    }

    public int getWidth()
    {
        return width;
    }

    public void setWidth( int width )
    {
        this.width = width;
    }

    public boolean isGroup()
    {
        return group;
    }

    public int getY2()
    {
        return y2;
    }

    /**
     * Sets the next node (left to right).
     *
     * @param next next node
     */
    public void setNext( TreeNode next )
    {
        this.next = next;
    }

    /**
     * Returns the next node (left to right).
     *
     * @return the next node
     */
    @Nullable
    public TreeNode getNext()
    {
        return next;
    }

    @Nullable
    public TreeNode getParent()
    {
        return parent;
    }

    public void addOffset( int offset )
    {
        // Offsets add up over calls. Every call marks the whole section as changed, even one with
        // 0.
        this.offset += offset;

        // neue Y Koordinate gesetzt -> Sektion muss neu gezeichnet werden
        section.setChanged( true );
    }

    public int getOffset()
    {
        return offset;
    }

    /**
     * Sets the node index.
     *
     * @param index node index
     */
    public void setIndex( int index )
    {
        this.index = index;
    }

    /**
     * Returns the node index.
     *
     * @return node index
     */
    public int getIndex()
    {
        return index;
    }

    public String getAnchor()
    {
        return anchor;
    }

    public boolean isRendered()
    {
        return !group && ( isSectionChanged() || isSectionGroup() ) || isGroup();
    }
}
