// Stand-in for the host platform: report engine type ChunkLayouter; only the members the report part calls.
package com.inet.report.layout;

/**
 * Report engine ChunkLayouter (stand-in).
 */
public class ChunkLayouter
{
}
