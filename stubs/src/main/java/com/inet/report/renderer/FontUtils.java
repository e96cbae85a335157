// Stand-in for the host platform: report engine type FontUtils; only the members the report part calls.
package com.inet.report.renderer;

/**
 * Report engine FontUtils (stand-in).
 */
public class FontUtils
{
}
