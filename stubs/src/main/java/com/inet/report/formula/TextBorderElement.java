// Stand-in for the host platform: report engine type TextBorderElement; only the members the report part calls.
package com.inet.report.formula;

/**
 * Report engine TextBorderElement (stand-in).
 */
public class TextBorderElement
{
}
