// Stand-in for the host platform: report engine type FieldPart; only the members the report part calls.
package com.inet.report;

/**
 * Report engine FieldPart (stand-in).
 */
public class FieldPart
{
}
