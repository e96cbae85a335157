// Stand-in for the host platform: a formula field of a report (its name and parsed formula).
package com.inet.report;

import com.inet.report.formula.Evaluable;
import com.inet.report.formula.IFormulaData;

/**
 * A formula field of a report.
 */
public class FormulaField extends Field implements IFormulaData
{
    private final String    name;

    private final Evaluable formulaTree;

    /**
     * @param name the name
     * @param formulaTree the parsed formula
     */
    public FormulaField( String name, Evaluable formulaTree )
    {
        this.name = name;
        this.formulaTree = formulaTree;
    }

    @Override
    public String getName()
    {
        return name;
    }

    /** @return the parsed formula */
    public Evaluable getFormulaTree()
    {
        return formulaTree;
    }
}
