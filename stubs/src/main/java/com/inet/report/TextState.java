// Stand-in for the host platform: report engine type TextState; only the members the report part calls.
package com.inet.report;

/**
 * Report engine TextState (stand-in).
 */
public class TextState
{
}
