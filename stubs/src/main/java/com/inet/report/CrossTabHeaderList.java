// Stand-in for the host platform: report engine type CrossTabHeaderList; only the members the report part calls.
package com.inet.report;

/**
 * Report engine CrossTabHeaderList (stand-in).
 */
public class CrossTabHeaderList
{
}
