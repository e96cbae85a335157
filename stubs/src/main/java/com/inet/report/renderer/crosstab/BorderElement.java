// Stand-in for the host platform: report engine type BorderElement; only the members the report part calls.
package com.inet.report.renderer.crosstab;

/**
 * Report engine BorderElement (stand-in).
 */
public class BorderElement
{
}
