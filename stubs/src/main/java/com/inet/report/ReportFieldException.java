// Stand-in for the host platform: report engine type ReportFieldException; only the members the report part calls.
package com.inet.report;

/**
 * Report engine ReportFieldException (stand-in).
 */
public class ReportFieldException
{
}
