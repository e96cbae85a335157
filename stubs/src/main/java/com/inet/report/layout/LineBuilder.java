// Stand-in for the host platform: report engine type LineBuilder; only the members the report part calls.
package com.inet.report.layout;

/**
 * Report engine LineBuilder (stand-in).
 */
public class LineBuilder
{
}
