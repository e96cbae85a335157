/*
 * Exposes the CrossTab held by a render context through the CrossTabModel interface that
 * CrossTabReport reads. Group access skips the first header of each list: the counts are one less
 * than the list sizes, and group index i maps to header i + 1. The two axis objects are built once
 * in the constructor, while summary, option and section getters query the cross tab on every call.
 */
package com.inet.report.crosstab;

import com.inet.report.CrossTab;
import com.inet.report.CrossTabDescriptionSection;
import com.inet.report.Group;
import com.inet.report.SummaryField;
import com.inet.report.crosstab.AxisBuilder.Orientation;
import com.inet.report.renderer.base.RenderContext;

/**
 * A Source for a crosstab definition in a report.
 */
public class CrossTabSource implements CrossTabModel
{
    private final RenderContext renderBase;

    private final CrossTab crossTab;

    private final AxisSource rowAxis;

    private final AxisSource columnAxis;

    /**
     * Create a new instance of
     * <code>CrossTabSource</code>.
     * @param renderBase RenderContext with the cross tab
     */
    public CrossTabSource( RenderContext renderBase )
    {
        this.renderBase = renderBase;
        this.crossTab = renderBase.getCrossTab();

        // Both axes wrap the same cross tab and differ only in which header list they read.
        this.rowAxis = new CrossTabAxis( this.crossTab, Orientation.Row );
        this.columnAxis = new CrossTabAxis( this.crossTab, Orientation.Column );
    }

    @Override
    public int getRowGroupCount()
    {
        // Example: a row list with 3 headers gives 2 row groups, whose indices 0 and 1 map to
        // headers 1 and 2.
        return this.crossTab.getRows().size() - 1;
    }

    @Override
    public Group getRowGroup( int index )
    {
        // The index is shifted by one to match the count, which leaves out the first header.
        return this.crossTab.getRows().get( index + 1 ).getGroup();
    }

    @Override
    public int getColumnGroupCount()
    {
        return this.crossTab.getColumns().size() - 1;
    }

    @Override
    public Group getColumnGroup( int index )
    {
        return this.crossTab.getColumns().get( index + 1 ).getGroup();
    }

    @Override
    public int getSummaryFieldsCount()
    {
        // Summary fields come from the body, so both axes see the same count.
        return this.crossTab.getBody().getSummaryFieldsCount();
    }

    @Override
    public SummaryField getSummaryField( int index )
    {
        return this.crossTab.getBody().getSummaryField( index );
    }

    @Override
    public boolean getSummaryHorizontal()
    {
        return this.crossTab.getOptions().getSummaryHorizontal();
    }

    @Override
    public CrossTabDescriptionSection getDescriptionSection()
    {
        return this.crossTab.getDescriptionSection();
    }

    @Override
    public CrossTabReport getCrossTabReport()
    {
        // Returns the report held by the render context, not one created here.
        return this.renderBase.getCrossTabReport();
    }

    @Override
    public AxisSource getAxis( Orientation orientation )
    {
        // Any orientation other than Row returns the column axis.
        return orientation == Orientation.Row ? this.rowAxis : this.columnAxis;
    }

    @Override
    public boolean getSeparateLabelPerSummaryValue()
    {
        return this.crossTab.getOptions().getSeparateLabelPerSummaryValue();
    }
}
