// Stand-in for the host platform: report engine type MarkdownMarkupLayout; only the members the report part calls.
package com.inet.report.layout;

/**
 * Report engine MarkdownMarkupLayout (stand-in).
 */
public class MarkdownMarkupLayout
{
}
