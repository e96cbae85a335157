package com.inet.report.formula;

import com.inet.report.FormulaField;
import com.inet.report.formula.ast.FieldReferenceNode;
import com.inet.report.formula.ast.FormulaNode;

import java.util.Iterator;

/**
 * This class helps on finding specific nodes in the formula tree.. only some nodes are giving information about field
 * usage in formula tree
 * 
 * @param <T> the kind of node to search for
 */
public class FormulaNodeIterator<T extends FormulaNode> implements Iterable<T>, Iterator
{

    /**
     * Null when the iteration is finished, or from the start when the given data is not a
     * FormulaNode.
     */
    private NodeCursor current;

    /**
     * True when current already points at a matching node, so repeated hasNext calls do not
     * advance.
     */
    private boolean searched = false;

    private final Class<T> type;
    
    private boolean resolveReferences = false;

    /**
     * Create an iterator
     * 
     * @param formulaData where to start to be searched
     * @param type searched element class
     * @param resolveReferences whether field references are followed to the referenced formula tree
     */
    public FormulaNodeIterator( Evaluable formulaData, Class<T> type, boolean resolveReferences )
    {
        this(formulaData, type);
        this.resolveReferences = resolveReferences;
        if( resolveReferences && current != null )
        {
            current = new NodeCursor( current.node, null );
        }
    }

    /**
     * Create an iterator
     * 
     * @param formulaData where to start to be searched
     * @param type searched element class
     */
    public FormulaNodeIterator( Evaluable formulaData, Class<T> type )
    {
        this.type = type;
        if( formulaData instanceof FormulaNode )
        {
            current = new NodeCursor( (FormulaNode)formulaData, null );
        }
    }

    /*
     * (non-Javadoc)
     * @see java.util.Iterator#hasNext()
     */
    public boolean hasNext()
    {
        if( current == null )
        {
            return false;
        }

        if( !searched )
        {
            // Moves forward to the next node of the searched type, so hasNext only reports real
            // matches.
            search();
        }

        return this.current != null;
    }

    /**
     * Get the matching element
     * 
     * @return the nex element with the type
     */
    public T nextNode()
    {
        if( current == null )
        {
            return null;
        }

        if( !searched )
        {
            search();
        }
        // Cleared so that the next call searches again from the node after the one returned.
        searched = false;

        if( current != null && current.matchesType() )
        {
            T child = current.castNode();

            // Moving to the first child means the descendants of a matching node are visited as
            // well.
            current = current.nextChild();

            return child;
        }
        // Returns null once the tree is exhausted instead of throwing.
        return null;
    }

    /**
     * Search for the next matching element
     */
    private void search()
    {
        searched = true;

        // Nodes are visited depth-first, each parent before its children, and nodes of other types
        // are skipped.
        while( current != null && !current.matchesType() )
        {
            current = current.nextChild();
        }
    }

    /*
     * (non-Javadoc)
     * @see java.util.Iterator#remove()
     */
    public void remove()
    {
    }

    /*
     * (non-Javadoc)
     * @see java.lang.Iterable#iterator()
     */
    public Iterator<T> iterator()
    {
        // The same object is returned, so it can be iterated only once; a second loop sees only
        // what is left.
        return this;
    }

    /*
     * (non-Javadoc)
     * @see java.util.Iterator#next()
     */
    public Object next()
    {
        return nextNode();
    }

    /**
     * One cursor per node on the path from the root; childIndex records how many children were
     * already visited.
     */
    private class NodeCursor
    {
        private FormulaNode[] children;

        private FormulaNode node;

        private NodeCursor parent;

        private int childIndex;

        public NodeCursor( FormulaNode node, NodeCursor parent )
        {
            this.node = node;
            this.parent = parent;
            this.children = node.getChildren();

            // for references, get the referenced field as the child of this node
            if (FormulaNodeIterator.this.resolveReferences && node instanceof FieldReferenceNode) {
                Object rhs = ((FieldReferenceNode)node).getReferencedField();
                if (rhs instanceof String) {
                    // The reference must already be resolved to a field object; a reference still
                    // held as a name cannot be followed.
                    throw new IllegalStateException("Cannot get referenced field '" + rhs + "', must compile Field reference first!");
                }
                else if (rhs instanceof FormulaField) {
                    // The referenced formula tree replaces the node's own children, so the search
                    // continues inside it.
                    this.children = new FormulaNode[] { (FormulaNode) ((FormulaField)rhs).getFormulaTree() };
                }
            }
        }

        private boolean hasChildren()
        {
            return this.children != null;
        }

        private NodeCursor nextChild()
        {
            // Returns the next unvisited child, or climbs to the parent for the next sibling
            // branch. It returns null at the root.
            if( hasChildren() && childIndex < children.length )
            {
                return new NodeCursor( children[childIndex++], this );
            }

            if( this.parent != null )
            {
                return this.parent.nextChild();
            }

            return null;
        }

        private boolean matchesType()
        {
            // Subclasses of the searched type match as well.
            return type.isAssignableFrom( node.getClass() );
        }

        private T castNode()
        {
            return type.cast( node );
        }
    }
}
