// Stand-in for the host platform: report engine type ParagraphSettings; only the members the report part calls.
package com.inet.report.layout;

/**
 * Report engine ParagraphSettings (stand-in).
 */
public class ParagraphSettings
{
}
