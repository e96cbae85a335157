// Stand-in for the host platform: report engine type FieldElement; only the members the report part calls.
package com.inet.report;

/**
 * Report engine FieldElement (stand-in).
 */
public class FieldElement
{
}
