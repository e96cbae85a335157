package com.inet.report.renderer.doc;

/**
 * A interface which is returned by the writer and gives access to the formatting used if an Date-object is written.
 * <p>
 * This interface has no function. It is a token for some other function.
 * </p>
 * 
 */
public interface DateFormatSpec {
}
