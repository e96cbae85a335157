// Stand-in for the host platform: the report engine's provider of servlet error pages (the stand-in host sends plain statuses).
package com.inet.report.util;

import com.inet.http.error.ServletErrorHandlerProvider;

/**
 * Error page provider of the report engine.
 */
public class RenderItem implements ServletErrorHandlerProvider
{
}
