// Stand-in for the host platform: report engine type CrossTabRenderModel; only the members the report part calls.
package com.inet.report.renderer.crosstab;

/**
 * Report engine CrossTabRenderModel (stand-in).
 */
public class CrossTabRenderModel
{
}
