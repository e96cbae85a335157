// Stand-in for the host platform: report engine type CrossTabUtils; only the members the report part calls.
package com.inet.report.renderer;

/**
 * Report engine CrossTabUtils (stand-in).
 */
public class CrossTabUtils
{
}
