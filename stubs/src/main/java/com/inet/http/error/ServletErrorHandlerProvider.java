// Stand-in for the host platform: a plug-in's renderer of error pages for servlet errors (the stand-in host sends plain status codes).
package com.inet.http.error;

/**
 * Provides error pages.
 */
public interface ServletErrorHandlerProvider
{
}
