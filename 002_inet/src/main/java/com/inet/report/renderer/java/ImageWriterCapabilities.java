package com.inet.report.renderer.java;

import com.inet.report.renderer.doc.AbstractWriterCapabilities;

/**
 * The capabilities of the Java viewer's render stream (and the image export that paints it): paged, with group tree.
 */
public class ImageWriterCapabilities extends AbstractWriterCapabilities
{
    @Override
    public boolean isSupportsGroupTree()
    {
        return true;
    }
}
