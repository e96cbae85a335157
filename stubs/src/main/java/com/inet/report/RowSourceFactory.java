// Stand-in for the host platform: report engine type RowSourceFactory; only the members the report part calls.
package com.inet.report;

/**
 * Report engine RowSourceFactory (stand-in).
 */
public class RowSourceFactory
{
}
