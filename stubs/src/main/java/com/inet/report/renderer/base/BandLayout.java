// Stand-in for the host platform: report engine type BandLayout; only the members the report part calls.
package com.inet.report.renderer.base;

/**
 * Report engine BandLayout (stand-in).
 */
public class BandLayout
{
}
