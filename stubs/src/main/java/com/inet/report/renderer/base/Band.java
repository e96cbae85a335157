// Stand-in for the host platform: report engine type Band; only the members the report part calls.
package com.inet.report.renderer.base;

/**
 * Report engine Band (stand-in).
 */
public class Band
{
}
