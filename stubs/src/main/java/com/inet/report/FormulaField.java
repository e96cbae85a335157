// Stand-in for the host platform: report engine type FormulaField; only the members the report part calls.
package com.inet.report;

/**
 * Report engine FormulaField (stand-in).
 */
public class FormulaField
{
}
