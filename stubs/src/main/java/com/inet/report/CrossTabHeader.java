// Stand-in for the host platform: report engine type CrossTabHeader; only the members the report part calls.
package com.inet.report;

/**
 * Report engine CrossTabHeader (stand-in).
 */
public class CrossTabHeader
{
}
