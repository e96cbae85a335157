// Stand-in for the host platform: report engine type ChunkElement; only the members the report part calls.
package com.inet.report.layout;

/**
 * Report engine ChunkElement (stand-in).
 */
public class ChunkElement
{
}
