// Stand-in for the host platform: report engine type Group; only the members the report part calls.
package com.inet.report;

/**
 * Report engine Group (stand-in).
 */
public class Group
{
}
