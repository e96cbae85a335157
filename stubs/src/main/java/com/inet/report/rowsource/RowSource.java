// Stand-in for the host platform: report engine type RowSource; only the members the report part calls.
package com.inet.report.rowsource;

/**
 * Report engine RowSource (stand-in).
 */
public class RowSource
{
}
