// Stand-in for the host platform: report engine type RenderItem; only the members the report part calls.
package com.inet.report.formula;

/**
 * Report engine RenderItem (stand-in).
 */
public interface RenderItem
{
}
