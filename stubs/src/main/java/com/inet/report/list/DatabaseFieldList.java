// Stand-in for the host platform: report engine type DatabaseFieldList; only the members the report part calls.
package com.inet.report.list;

/**
 * Report engine DatabaseFieldList (stand-in).
 */
public class DatabaseFieldList
{
}
