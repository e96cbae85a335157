package com.inet.report.renderer.doc;

import javax.annotation.Nonnull;

/**
 * A interface to get the distribution type the writer uses for sorting cells.
 *
 */
public interface CellDistributionLayout extends FixedLayout {

    /**
     * Get the distribution type the writer uses for sorting cells.
     * 
     * @return the type of distribution for the cells.
     */
    @Nonnull
    CellDistribution getDistribution();

    /**
     * Returns the default splittable flag
     * 
     * @return true if the cells could split over pages
     */
    public boolean isSplittable();
}
