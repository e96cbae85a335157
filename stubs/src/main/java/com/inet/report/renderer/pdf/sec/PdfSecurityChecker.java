// Stand-in for the host platform: whether PDF security (encryption, signatures) is configured; the PDF output is not part of this program.
package com.inet.report.renderer.pdf.sec;

/**
 * PDF security settings.
 */
public class PdfSecurityChecker
{
    /** @return whether PDF security is enabled (never: no PDF output in this program) */
    public static boolean isSecurityEnabled()
    {
        return false;
    }
}
