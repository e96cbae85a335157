// Stand-in for the host platform: report engine type Line; only the members the report part calls.
package com.inet.report;

/**
 * Report engine Line (stand-in).
 */
public class Line
{
}
