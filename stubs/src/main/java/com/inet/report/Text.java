// Stand-in for the host platform: report engine type Text; only the members the report part calls.
package com.inet.report;

/**
 * Report engine Text (stand-in).
 */
public class Text
{
}
