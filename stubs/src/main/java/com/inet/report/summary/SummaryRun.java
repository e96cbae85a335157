// Stand-in for the host platform: report engine type SummaryRun; only the members the report part calls.
package com.inet.report.summary;

/**
 * Report engine SummaryRun (stand-in).
 */
public class SummaryRun
{
}
