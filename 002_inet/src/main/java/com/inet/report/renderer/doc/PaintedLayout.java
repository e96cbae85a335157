package com.inet.report.renderer.doc;

import com.inet.annotations.InternalApi;

/**
 * Interface defining the capability of drawing a document. Compared to the {@link TextListener} methods generating a
 * flat, hierarchical, less detailed document, this class allows drawing of advanced styled document. This class is also
 * used for painted output, like images or printers.
 * 
 */
@InternalApi
public interface PaintedLayout extends FixedLayout {

}
