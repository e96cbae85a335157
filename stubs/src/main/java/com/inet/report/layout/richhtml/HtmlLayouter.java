// Stand-in for the host platform: report engine type HtmlLayouter; only the members the report part calls.
package com.inet.report.layout.richhtml;

/**
 * Report engine HtmlLayouter (stand-in).
 */
public class HtmlLayouter
{
}
