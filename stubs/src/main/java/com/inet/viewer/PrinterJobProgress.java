// Stand-in for the host platform: the Java report viewer's printing of rendered pages onto a Graphics. The Java viewer
// (the painter of the render stream) is not part of this program: print reports that as error and prints no page.
package com.inet.viewer;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.print.PageFormat;
import java.awt.print.Printable;
import java.awt.print.PrinterJob;

import javax.print.attribute.PrintRequestAttributeSet;

/**
 * Prints rendered pages.
 */
public class PrinterJobProgress implements Printable
{
    private final RenderData data;

    /**
     * @param owner the window that owns the progress display or null
     * @param job the printer job or null
     * @param attributes the print attributes
     * @param data the rendered report
     */
    public PrinterJobProgress( Component owner, PrinterJob job, PrintRequestAttributeSet attributes, RenderData data )
    {
        this.data = data;
    }

    /**
     * Shows an error of the printing.
     * @param t the error
     */
    public void showError( Throwable t )
    {
        t.printStackTrace();
    }

    @Override
    public int print( Graphics graphics, PageFormat pageFormat, int pageIndex )
    {
        showError( new UnsupportedOperationException( "The Java report viewer is not part of this program; page " + ( pageIndex + 1 ) + " is not painted." ) );
        return NO_SUCH_PAGE;
    }
}
