// Stand-in for the host platform: report engine type RendererUtils; only the members the report part calls.
package com.inet.report.renderer;

/**
 * Report engine RendererUtils (stand-in).
 */
public class RendererUtils
{
}
