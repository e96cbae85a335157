// Stand-in for the host platform: report engine type ChartStyle; only the members the report part calls.
package com.inet.report.chart.plot;

/**
 * Report engine ChartStyle (stand-in).
 */
public class ChartStyle
{
}
