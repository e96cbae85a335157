// Stand-in for the host platform: report engine type PromptField; only the members the report part calls.
package com.inet.report;

/**
 * Report engine PromptField (stand-in).
 */
public class PromptField
{
}
