// Stand-in for the host platform: report engine type ReportDataHandler; only the members the report part calls.
package com.inet.report;

/**
 * Report engine ReportDataHandler (stand-in).
 */
public class ReportDataHandler
{
}
