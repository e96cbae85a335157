// Stand-in for the host platform: report engine type SectionLayout; only the members the report part calls.
package com.inet.report.renderer.base;

/**
 * Report engine SectionLayout (stand-in).
 */
public class SectionLayout
{
}
