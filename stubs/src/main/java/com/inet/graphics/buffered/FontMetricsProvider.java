// Stand-in for the host platform: a source of font metrics for drawing into buffered graphics.
package com.inet.graphics.buffered;

/**
 * Source of font metrics.
 */
public interface FontMetricsProvider
{
}
