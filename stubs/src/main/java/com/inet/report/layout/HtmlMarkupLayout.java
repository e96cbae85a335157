// Stand-in for the host platform: report engine type HtmlMarkupLayout; only the members the report part calls.
package com.inet.report.layout;

/**
 * Report engine HtmlMarkupLayout (stand-in).
 */
public class HtmlMarkupLayout
{
}
