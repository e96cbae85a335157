// Stand-in for the host platform: report engine type RenderContext; only the members the report part calls.
package com.inet.report.renderer.base;

/**
 * Report engine RenderContext (stand-in).
 */
public class RenderContext
{
}
