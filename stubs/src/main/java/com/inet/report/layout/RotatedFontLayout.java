// Stand-in for the host platform: report engine type RotatedFontLayout; only the members the report part calls.
package com.inet.report.layout;

/**
 * Report engine RotatedFontLayout (stand-in).
 */
public class RotatedFontLayout
{
}
