// Stand-in for the host platform: report engine type AbstractFontElement; only the members the report part calls.
package com.inet.report;

/**
 * Report engine AbstractFontElement (stand-in).
 */
public class AbstractFontElement
{
}
