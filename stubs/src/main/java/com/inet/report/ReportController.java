// Stand-in for the host platform: report engine type ReportController; only the members the report part calls.
package com.inet.report;

/**
 * Report engine ReportController (stand-in).
 */
public class ReportController<T>
{
}
