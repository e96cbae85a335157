package com.inet.report.renderer.doc;

import com.inet.annotations.InternalApi;

/**
 * This is an optional interface for the writers that support content as pictures. The pictures are created by the
 * start* and end* methods before and so must be inserted in between at the right position.
 *
 */
@InternalApi
public interface ComponentLayout {

    /**
     * Start drawing of the report component
     * 
     * @param data the report component to draw
     * 
     * @param x x in the metric
     * @param y y in the metric
     */
    void startReportComponent( Object data, int x, int y );
}
