// Stand-in for the host platform: report engine type Element; only the members the report part calls.
package com.inet.report;

/**
 * Report engine Element (stand-in).
 */
public class Element
{
}
