// Stand-in for the host platform: the report engine's item that is being evaluated, with the formula it belongs to.
package com.inet.report.formula;

/**
 * An item of the rendering that evaluates a formula.
 */
public interface RenderItem
{
    /** @return the formula that is evaluated, null if none */
    IFormulaData getFormulaData();
}
