// Stand-in for the host platform: report engine type BorderProperties; only the members the report part calls.
package com.inet.report;

/**
 * Report engine BorderProperties (stand-in).
 */
public class BorderProperties
{
}
