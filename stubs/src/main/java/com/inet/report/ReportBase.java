// Stand-in for the host platform: report engine type ReportBase; only the members the report part calls.
package com.inet.report;

/**
 * Report engine ReportBase (stand-in).
 */
public class ReportBase
{
}
