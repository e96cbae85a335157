// Stand-in for the host platform: a node of a parsed formula that references a field (for example another formula).
package com.inet.report.formula.ast;

/**
 * A reference to a field in a formula.
 */
public class FieldReferenceNode extends FormulaNode
{
    private final Object field;

    /**
     * @param field the referenced field
     */
    public FieldReferenceNode( Object field )
    {
        this.field = field;
    }

    /** @return the referenced field */
    public Object getReferencedField()
    {
        return field;
    }
}
