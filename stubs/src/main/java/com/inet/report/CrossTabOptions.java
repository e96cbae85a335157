// Stand-in for the host platform: report engine type CrossTabOptions; only the members the report part calls.
package com.inet.report;

/**
 * Report engine CrossTabOptions (stand-in).
 */
public class CrossTabOptions
{
}
