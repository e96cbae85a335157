// Stand-in for the host platform: report engine type ElementBox; only the members the report part calls.
package com.inet.report.renderer.base;

/**
 * Report engine ElementBox (stand-in).
 */
public class ElementBox
{
}
