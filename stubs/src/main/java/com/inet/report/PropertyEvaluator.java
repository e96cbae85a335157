// Stand-in for the host platform: report engine type PropertyEvaluator; only the members the report part calls.
package com.inet.report;

/**
 * Report engine PropertyEvaluator (stand-in).
 */
public class PropertyEvaluator
{
}
