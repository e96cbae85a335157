// Stand-in for the host platform: report engine type FormulaNode; only the members the report part calls.
package com.inet.report.formula.ast;

/**
 * Report engine FormulaNode (stand-in).
 */
public class FormulaNode
{
}
