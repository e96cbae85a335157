package com.inet.report.renderer.java;

import java.awt.Point;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.annotation.Nonnull;

import com.inet.shared.utils.MemoryStream;

/**
 * Collects the group tree of a document: the groups started on each page, with their position.
 */
public class GroupTreeRenderer
{
    /**
     * A node of the group tree.
     */
    public static class Node
    {
        private final int    level;

        private final String name;

        private final String value;

        private final int    page;

        private final int    y;

        Node( int level, String name, String value, int page, int y )
        {
            this.level = level;
            this.name = name;
            this.value = value;
            this.page = page;
            this.y = y;
        }

        /**
         * Returns the level of the group, 1 for the outermost.
         * @return the level
         */
        public int getLevel()
        {
            return level;
        }

        /**
         * Returns the value of the group field that the node shows.
         * @return the value
         */
        public String getValue()
        {
            return value;
        }

        /**
         * Returns the page on which the group starts.
         * @return the page, 1 based
         */
        public int getPage()
        {
            return page;
        }

        byte[] toBytes()
        {
            MemoryStream body = new MemoryStream();
            body.writeUTF8Int( level );
            body.writeStringJava2( name );
            body.writeStringJava2( value );
            body.writeUTF8Int( page );
            body.writeUTF8Int( y );
            return body.toByteArray();
        }
    }

    private final PageWriter pageWriter;

    private final Point      offset;

    private final List<Node> tree      = new ArrayList<>();

    private final List<Node> pageNodes = new ArrayList<>();

    private int              page;

    /**
     * Creates the renderer.
     * @param pageWriter the writer of the page elements
     * @param offset the offset of the page content
     */
    public GroupTreeRenderer( @Nonnull PageWriter pageWriter, @Nonnull Point offset )
    {
        this.pageWriter = pageWriter;
        this.offset = offset;
    }

    /**
     * Starts a new page.
     */
    void startPage()
    {
        page++;
        pageNodes.clear();
    }

    /**
     * Sets the offset of the page content.
     * @param x the left margin in twips
     * @param y the top margin in twips
     */
    void setOffset( int x, int y )
    {
        offset.setLocation( x, y );
    }

    /**
     * Adds a group that starts at the current position of the page.
     * @param level the level of the group
     * @param groupName the name of the group
     * @param groupValue the value of the group field
     */
    void startGroup( int level, String groupName, String groupValue )
    {
        Node node = new Node( level, groupName, groupValue, page, offset.y + pageWriter.getCurrentY() );
        tree.add( node );
        pageNodes.add( node );
    }

    /**
     * Writes the group tree nodes of the current page.
     * @param stream the page stream
     */
    public void writeTreeElements( @Nonnull MemoryStream stream )
    {
        for( Node node : pageNodes )
        {
            RenderStreamWriter.writeRecord( stream, RenderStreamWriter.TREE_NODE, node.toBytes() );
        }
        pageNodes.clear();
    }

    /**
     * Returns all nodes of the document.
     * @return the nodes in document order
     */
    @Nonnull
    public List<Node> getTree()
    {
        return Collections.unmodifiableList( tree );
    }

    /**
     * Returns the writer of the page elements.
     * @return the writer
     */
    PageWriter getPageWriter()
    {
        return pageWriter;
    }
}
