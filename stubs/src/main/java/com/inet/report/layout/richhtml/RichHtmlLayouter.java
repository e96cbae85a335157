// Stand-in for the host platform: report engine type RichHtmlLayouter; only the members the report part calls.
package com.inet.report.layout.richhtml;

/**
 * Report engine RichHtmlLayouter (stand-in).
 */
public class RichHtmlLayouter
{
}
