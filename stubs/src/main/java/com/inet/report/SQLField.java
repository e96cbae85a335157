// Stand-in for the host platform: report engine type SQLField; only the members the report part calls.
package com.inet.report;

/**
 * Report engine SQLField (stand-in).
 */
public class SQLField
{
}
