/*
 * Carries a checked ReportException through code that only allows unchecked exceptions; getCause
 * and getReportException both return the wrapped ReportException for unwrapping.
 */
package com.inet.report.database.fetch;

import com.inet.report.ReportException;

public class WrappedReportException extends RuntimeException {
   WrappedReportException(ReportException re) {
      super(re);
   }

   public static void throwException(ReportException re) {
      throw new WrappedReportException(re);
   }

   public ReportException getReportException() {
      return (ReportException)super.getCause();
   }

   public Throwable getCause() {
      return this.getReportException();
   }
}
