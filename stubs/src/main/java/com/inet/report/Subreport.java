// Stand-in for the host platform: report engine type Subreport; only the members the report part calls.
package com.inet.report;

/**
 * Report engine Subreport (stand-in).
 */
public class Subreport
{
}
