// Stand-in for the host platform: report engine type BooleanFormatUtils; only the members the report part calls.
package com.inet.report.renderer;

/**
 * Report engine BooleanFormatUtils (stand-in).
 */
public class BooleanFormatUtils
{
}
