// Stand-in for the host platform: report engine type Join; only the members the report part calls.
package com.inet.report;

/**
 * Report engine Join (stand-in).
 */
public class Join
{
}
