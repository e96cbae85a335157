// Stand-in for the host platform: report engine type DefaultRichHtmlLayouter; only the members the report part calls.
package com.inet.report.layout.richhtml;

/**
 * Report engine DefaultRichHtmlLayouter (stand-in).
 */
public class DefaultRichHtmlLayouter
{
}
