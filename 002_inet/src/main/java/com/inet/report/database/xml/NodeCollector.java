package com.inet.report.database.xml;

import java.io.IOException;
import java.util.Locale;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.xml.stream.XMLStreamConstants;

/**
 * Reads the events of a {@link DataReader} into a tree of {@link TreeNode}s. After each element ends,
 * {@link #visitNode()} is called with that element as the current node; parsing stops early when
 * {@link #canContinue()} says so.
 */
public abstract class NodeCollector
{
    @Nullable
    private Locale locale;

    @Nullable
    private TreeNode root;

    @Nullable
    private TreeNode current;

    /**
     * @param locale the locale of the report, used for numbers in the notation of the locale
     */
    void setLocale( @Nullable Locale locale )
    {
        this.locale = locale;
    }

    /**
     * Reads all events (or until {@link #canContinue()} is false) and closes the reader.
     *
     * @param reader the data
     * @throws IOException if the data can not be read or has no root element
     */
    void parse( @Nonnull DataReader reader ) throws IOException
    {
        try
        {
            StringBuilder text = null;
            boolean quoted = false;
            loop: while( true )
            {
                switch( reader.next() )
                {
                    case XMLStreamConstants.START_ELEMENT:
                        String name = reader.getLocalName();
                        if( current == null )
                        {
                            if( root == null )
                            {
                                root = new TreeNode( null, name, locale );
                            }
                            current = root;
                        }
                        else
                        {
                            current = current.getOrCreateChild( name );
                        }
                        current.clearChildTexts();
                        text = null;
                        break;
                    case XMLStreamConstants.CHARACTERS:
                        String chars = reader.getText();
                        if( chars != null )
                        {
                            text = text == null ? new StringBuilder( chars ) : text.append( chars );
                        }
                        quoted = reader.isQuoted();
                        break;
                    case XMLStreamConstants.END_ELEMENT:
                        if( current == null )
                        {
                            break;
                        }
                        if( current.getChildCount() == 0 )
                        {
                            current.setText( text == null ? null : text.toString(), quoted );
                        }
                        text = null;
                        visitNode();
                        current = current.getParent();
                        if( !canContinue() )
                        {
                            break loop;
                        }
                        break;
                    case XMLStreamConstants.END_DOCUMENT:
                        break loop;
                    default:
                }
            }
        }
        finally
        {
            reader.close();
        }
        if( root == null )
        {
            throw new IOException( "The data has no root element." );
        }
    }

    /**
     * @return the root of the tree
     */
    TreeNode getRoot()
    {
        return root;
    }

    /**
     * @return the element that is being read
     */
    TreeNode getCurrentNode()
    {
        return current;
    }

    /**
     * Called when an element ends; it is the current node.
     */
    abstract void visitNode();

    /**
     * @return false to stop parsing
     */
    abstract boolean canContinue();
}
