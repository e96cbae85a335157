// Stand-in for the host platform: report engine type FieldTextFormatter; only the members the report part calls.
package com.inet.report;

/**
 * Report engine FieldTextFormatter (stand-in).
 */
public class FieldTextFormatter
{
}
