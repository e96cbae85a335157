// Stand-in for the host platform: report engine type AbstractLineElement; only the members the report part calls.
package com.inet.report;

/**
 * Report engine AbstractLineElement (stand-in).
 */
public class AbstractLineElement
{
}
