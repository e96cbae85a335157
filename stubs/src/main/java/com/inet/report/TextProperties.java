// Stand-in for the host platform: report engine type TextProperties; only the members the report part calls.
package com.inet.report;

/**
 * Report engine TextProperties (stand-in).
 */
public class TextProperties
{
}
