// Stand-in for the host platform: report engine type FieldElementRef; only the members the report part calls.
package com.inet.report.renderer.base;

/**
 * Report engine FieldElementRef (stand-in).
 */
public class FieldElementRef
{
}
