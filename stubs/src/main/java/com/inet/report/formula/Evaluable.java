// Stand-in for the host platform: report engine type Evaluable; only the members the report part calls.
package com.inet.report.formula;

/**
 * Report engine Evaluable (stand-in).
 */
public class Evaluable
{
}
