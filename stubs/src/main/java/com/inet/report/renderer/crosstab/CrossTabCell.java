// Stand-in for the host platform: report engine type CrossTabCell; only the members the report part calls.
package com.inet.report.renderer.crosstab;

/**
 * Report engine CrossTabCell (stand-in).
 */
public class CrossTabCell
{
}
