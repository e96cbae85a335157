// Stand-in for the host platform: the state of the report engine's PDF rendering (the PDF output is not part of this program).
package com.inet.report.renderer.pdf;

/**
 * State of a PDF rendering.
 */
public class PdfRenderContext
{
}
