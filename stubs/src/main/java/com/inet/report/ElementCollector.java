// Stand-in for the host platform: report engine type ElementCollector; only the members the report part calls.
package com.inet.report;

/**
 * Report engine ElementCollector (stand-in).
 */
public class ElementCollector
{
}
