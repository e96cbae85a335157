package com.inet.report.renderer.doc;

import com.inet.annotations.InternalApi;

/**
 * Cell distribution layouter.
 *
 */
@InternalApi
public enum CellDistribution {
    /**
     * Writers with this distribution type do not support layouting of any kind and will get the cells as they are.
     */
    staticlayout,
    /**
     * Writers with this distribution type write all cells on one line, without overlapping.
     */
    oneline,
    /**
     * Writers with this distribution type force the content of every cell to be on a separated line.
     */
    linebreak,
    /**
     * Writers with this distribution type split the content of cells to multiple lines if overlapping occurs.
     */
    multicells,
    /**
     * Writers with this distribution type merge the complete content of cells if overlapping occurs.
     */
    mergecells,
    /**
     * Writers with this distribution type write all cells to a whole or not at all, without overlapping.
     */
    singlecell,
    /**
     * Writers with this distribution type write all cells merged to one cell on one line, without overlapping.
     */
    fullmerge
}
