// Stand-in for the host platform: report engine type BasicMarkupLayout; only the members the report part calls.
package com.inet.report.layout;

/**
 * Report engine BasicMarkupLayout (stand-in).
 */
public class BasicMarkupLayout
{
}
