package com.inet.report.renderer.java;

import java.util.List;

import javax.annotation.Nonnull;

import com.inet.shared.utils.MemoryStream;

/**
 * Writes the frame of the render stream that the Java viewer reads: the version first, then records of a tag, the
 * length of the body and the body (all numbers as variable length ints), and the end tag 0.
 */
public class RenderStreamWriter
{
    /** The version of the render stream. */
    public static final int VERSION   = 1;

    /** The tag that ends a stream. */
    public static final int END       = 0;

    /** The tag of a group tree node. */
    public static final int TREE_NODE = 0x30;

    /**
     * Writes the version; it must be the first entry of a stream.
     * @param stream the stream
     */
    public static void writeVersion( @Nonnull MemoryStream stream )
    {
        stream.writeUTF8Int( VERSION );
    }

    /**
     * Starts a reply stream that has no headers.
     * @param stream the stream
     */
    public static void writeStart( @Nonnull MemoryStream stream )
    {
        writeVersion( stream );
        stream.writeUTF8Int( 0 ); // size of all headers
    }

    /**
     * Ends a stream.
     * @param stream the stream
     */
    public static void writeEnd( @Nonnull MemoryStream stream )
    {
        stream.writeUTF8Int( END );
    }

    /**
     * Writes one record: tag, body length, body.
     * @param stream the stream
     * @param tag the tag
     * @param body the body
     */
    public static void writeRecord( @Nonnull MemoryStream stream, int tag, @Nonnull byte[] body )
    {
        stream.writeUTF8Int( tag );
        stream.writeUTF8Int( body.length );
        stream.write( body );
    }

    /**
     * Creates the group tree data of a document: a stream of the tree nodes.
     * @param groupTree the nodes of the document
     * @return the data
     */
    @Nonnull
    public static byte[] createGroupTreeData( @Nonnull List<GroupTreeRenderer.Node> groupTree )
    {
        MemoryStream stream = new MemoryStream();
        writeStart( stream );
        for( GroupTreeRenderer.Node node : groupTree )
        {
            writeRecord( stream, TREE_NODE, node.toBytes() );
        }
        writeEnd( stream );
        return stream.toByteArray();
    }
}
