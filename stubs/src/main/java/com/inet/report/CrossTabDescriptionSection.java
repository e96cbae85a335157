// Stand-in for the host platform: report engine type CrossTabDescriptionSection; only the members the report part calls.
package com.inet.report;

/**
 * Report engine CrossTabDescriptionSection (stand-in).
 */
public class CrossTabDescriptionSection
{
}
