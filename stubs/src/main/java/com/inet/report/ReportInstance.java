// Stand-in for the host platform: report engine type ReportInstance; only the members the report part calls.
package com.inet.report;

/**
 * Report engine ReportInstance (stand-in).
 */
public class ReportInstance<T>
{
}
