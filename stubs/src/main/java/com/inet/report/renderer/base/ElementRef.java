// Stand-in for the host platform: report engine type ElementRef; only the members the report part calls.
package com.inet.report.renderer.base;

/**
 * Report engine ElementRef (stand-in).
 */
public class ElementRef<T>
{
}
