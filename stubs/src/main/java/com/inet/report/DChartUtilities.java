// Stand-in for the host platform: report engine type DChartUtilities; only the members the report part calls.
package com.inet.report;

/**
 * Report engine DChartUtilities (stand-in).
 */
public class DChartUtilities
{
}
