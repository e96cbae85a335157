// Stand-in for the host platform: report engine type GroupField; only the members the report part calls.
package com.inet.report;

/**
 * Report engine GroupField (stand-in).
 */
public class GroupField
{
}
