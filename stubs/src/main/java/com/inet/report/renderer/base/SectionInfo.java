// Stand-in for the host platform: report engine type SectionInfo; only the members the report part calls.
package com.inet.report.renderer.base;

/**
 * Report engine SectionInfo (stand-in).
 */
public class SectionInfo
{
}
