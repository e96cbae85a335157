// Stand-in for the host platform: report engine type FormulaUtils; only the members the report part calls.
package com.inet.report.formula;

/**
 * Report engine FormulaUtils (stand-in).
 */
public class FormulaUtils
{
}
