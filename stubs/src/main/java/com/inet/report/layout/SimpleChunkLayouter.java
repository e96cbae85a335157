// Stand-in for the host platform: report engine type SimpleChunkLayouter; only the members the report part calls.
package com.inet.report.layout;

/**
 * Report engine SimpleChunkLayouter (stand-in).
 */
public class SimpleChunkLayouter
{
}
