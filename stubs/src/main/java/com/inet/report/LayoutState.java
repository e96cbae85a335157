// Stand-in for the host platform: report engine type LayoutState; only the members the report part calls.
package com.inet.report;

/**
 * Report engine LayoutState (stand-in).
 */
public class LayoutState
{
}
