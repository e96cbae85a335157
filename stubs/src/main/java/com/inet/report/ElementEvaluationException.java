// Stand-in for the host platform: report engine type ElementEvaluationException; only the members the report part calls.
package com.inet.report;

/**
 * Report engine ElementEvaluationException (stand-in).
 */
public class ElementEvaluationException
{
}
