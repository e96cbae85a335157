// Stand-in for the host platform: report engine type BySummaryOrder; only the members the report part calls.
package com.inet.report;

/**
 * Report engine BySummaryOrder (stand-in).
 */
public class BySummaryOrder
{
}
