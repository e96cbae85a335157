// Stand-in for the host platform: report engine type MarkupLayout; only the members the report part calls.
package com.inet.report.layout;

/**
 * Report engine MarkupLayout (stand-in).
 */
public class MarkupLayout
{
}
