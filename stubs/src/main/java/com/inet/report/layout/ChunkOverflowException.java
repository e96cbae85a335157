// Stand-in for the host platform: report engine type ChunkOverflowException; only the members the report part calls.
package com.inet.report.layout;

/**
 * Report engine ChunkOverflowException (stand-in).
 */
public class ChunkOverflowException
{
}
