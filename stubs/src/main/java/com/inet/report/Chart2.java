// Stand-in for the host platform: report engine type Chart2; only the members the report part calls.
package com.inet.report;

/**
 * Report engine Chart2 (stand-in).
 */
public class Chart2
{
}
