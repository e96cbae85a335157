package com.inet.report.renderer.html;

import com.inet.report.renderer.doc.AbstractWriterCapabilities;

/**
 * The capabilities of the HTML export: pages (or one continuous page in the single layout), with a group tree.
 */
public class HtmlWriterCapabilities extends AbstractWriterCapabilities {

    private boolean singleLayout;

    /**
     * @param singleLayout true if all pages go into one continuous HTML page
     */
    public HtmlWriterCapabilities( boolean singleLayout ) {
        this.singleLayout = singleLayout;
    }

    /**
     * @param singleLayout true if all pages go into one continuous HTML page
     */
    public void setSingleLayout( boolean singleLayout ) {
        this.singleLayout = singleLayout;
    }

    @Override
    public boolean isSinglePage() {
        return singleLayout;
    }

    @Override
    public boolean needAbsoluteHyperlink() {
        return true;
    }

    @Override
    public NormalizeType getReportNormalizeType() {
        return NormalizeType.Pixel;
    }

    @Override
    public boolean usesFractionalMetricsForHTML() {
        return true;
    }
}
