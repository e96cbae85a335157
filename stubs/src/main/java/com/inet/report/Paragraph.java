// Stand-in for the host platform: report engine type Paragraph; only the members the report part calls.
package com.inet.report;

/**
 * Report engine Paragraph (stand-in).
 */
public class Paragraph
{
}
