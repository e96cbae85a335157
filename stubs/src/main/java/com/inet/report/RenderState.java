// Stand-in for the host platform: report engine type RenderState; only the members the report part calls.
package com.inet.report;

/**
 * Report engine RenderState (stand-in).
 */
public class RenderState
{
}
