// Stand-in for the host platform: report engine type ParameterList; only the members the report part calls.
package com.inet.report;

/**
 * Report engine ParameterList (stand-in).
 */
public class ParameterList
{
}
