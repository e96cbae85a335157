// Stand-in for the host platform: report engine type ParagraphBuilder; only the members the report part calls.
package com.inet.report;

/**
 * Report engine ParagraphBuilder (stand-in).
 */
public class ParagraphBuilder
{
}
