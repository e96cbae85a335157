// Stand-in for the host platform: report engine type UnitUtils; only the members the report part calls.
package com.inet.report.util;

/**
 * Report engine UnitUtils (stand-in).
 */
public class UnitUtils
{
}
