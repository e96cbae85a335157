// Stand-in for the host platform: the report engine's named formula data (a formula field or a user function).
package com.inet.report.formula;

/**
 * A named formula: a formula field or a user defined function.
 */
public interface IFormulaData
{
    /** @return the name of the formula */
    String getName();
}
