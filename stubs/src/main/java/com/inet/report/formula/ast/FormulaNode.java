// Stand-in for the host platform: a node of the report engine's parsed formula tree.
package com.inet.report.formula.ast;

import com.inet.report.formula.Evaluable;

/**
 * A node of a parsed formula with its child nodes.
 */
public abstract class FormulaNode implements Evaluable
{
    private final FormulaNode[] children;

    /**
     * @param children the child nodes
     */
    protected FormulaNode( FormulaNode... children )
    {
        this.children = children;
    }

    /** @return the child nodes, empty for a leaf */
    public FormulaNode[] getChildren()
    {
        return children;
    }
}
