// Stand-in for the host platform: report engine type CrossTabGridLineFormat; only the members the report part calls.
package com.inet.report;

/**
 * Report engine CrossTabGridLineFormat (stand-in).
 */
public class CrossTabGridLineFormat
{
}
