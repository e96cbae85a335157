// Stand-in for the host platform: report engine type ElementRenderUtils; only the members the report part calls.
package com.inet.report.renderer;

/**
 * Report engine ElementRenderUtils (stand-in).
 */
public class ElementRenderUtils
{
}
