// Stand-in for the host platform: report engine type SummaryField; only the members the report part calls.
package com.inet.report;

/**
 * Report engine SummaryField (stand-in).
 */
public class SummaryField
{
}
