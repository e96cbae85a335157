// Stand-in for the host platform: report engine type OpenBorderList; only the members the report part calls.
package com.inet.report;

/**
 * Report engine OpenBorderList (stand-in).
 */
public class OpenBorderList
{
}
