// Stand-in for the host platform: report engine type FormulaNumber; only the members the report part calls.
package com.inet.report.formula.number;

/**
 * Report engine FormulaNumber (stand-in).
 */
public class FormulaNumber
{
}
