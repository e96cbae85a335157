// Stand-in for the host platform: report engine type ReportContext; only the members the report part calls.
package com.inet.report;

/**
 * Report engine ReportContext (stand-in).
 */
public class ReportContext
{
}
