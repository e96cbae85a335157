// Stand-in for the host platform: report engine type LayoutOptions; only the members the report part calls.
package com.inet.report;

/**
 * Report engine LayoutOptions (stand-in).
 */
public class LayoutOptions
{
}
