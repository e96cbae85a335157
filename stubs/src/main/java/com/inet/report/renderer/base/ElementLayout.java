// Stand-in for the host platform: report engine type ElementLayout; only the members the report part calls.
package com.inet.report.renderer.base;

/**
 * Report engine ElementLayout (stand-in).
 */
public class ElementLayout<T>
{
}
