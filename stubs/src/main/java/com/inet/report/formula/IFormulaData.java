// Stand-in for the host platform: report engine type IFormulaData; only the members the report part calls.
package com.inet.report.formula;

/**
 * Report engine IFormulaData (stand-in).
 */
public class IFormulaData
{
}
