// Stand-in for the host platform: report engine type Section; only the members the report part calls.
package com.inet.report;

/**
 * Report engine Section (stand-in).
 */
public class Section
{
}
