// Stand-in for the host platform: report engine type RenderUtils; only the members the report part calls.
package com.inet.report.renderer;

/**
 * Report engine RenderUtils (stand-in).
 */
public class RenderUtils
{
}
