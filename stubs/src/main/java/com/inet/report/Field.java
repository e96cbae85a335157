// Stand-in for the host platform: report engine type Field; only the members the report part calls.
package com.inet.report;

/**
 * Report engine Field (stand-in).
 */
public class Field
{
}
