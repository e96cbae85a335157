// Stand-in for the host platform: report engine type TextPropertyUtils; only the members the report part calls.
package com.inet.report;

/**
 * Report engine TextPropertyUtils (stand-in).
 */
public class TextPropertyUtils
{
}
