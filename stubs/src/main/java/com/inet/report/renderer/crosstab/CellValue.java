// Stand-in for the host platform: report engine type CellValue; only the members the report part calls.
package com.inet.report.renderer.crosstab;

/**
 * Report engine CellValue (stand-in).
 */
public class CellValue
{
}
