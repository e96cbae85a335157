/*
 * Adapts one side of a cross tab, its rows or its columns, to the AxisSource interface. The
 * constructor picks the header list for the requested orientation and works out one label mode per
 * header from that header's suppression flags and from the labels-as-first setting of the whole
 * list. getLabelMode only reads the array filled then, while getHeader reads the header list each
 * time it is called. getCellElement ignores the orientation and reads straight from the cross tab
 * body.
 */
package com.inet.report.crosstab;

import com.inet.report.CrossTab;
import com.inet.report.CrossTabHeader;
import com.inet.report.CrossTabHeaderList;
import com.inet.report.FieldElement;
import com.inet.report.crosstab.AxisBuilder.Orientation;
import com.inet.report.crosstab.CrossTabModel.LabelMode;
import com.inet.report.renderer.CrossTabUtils;

import javax.annotation.Nonnull;

/**
 * Representation of a crosstab axis.
 */
public class CrossTabAxis implements AxisSource
{
    private final CrossTab crossTab;

    private final CrossTabHeaderList headers;

    private final LabelMode[] labelModes;

    /**
     * Create a new instance of CrossTabAxis.

     * @param crossTab the cross tab
     * @param orientation horizontal or vertical
     */
    public CrossTabAxis( CrossTab crossTab, Orientation orientation )
    {
        this.crossTab = crossTab;
        this.headers = orientation == Orientation.Row ? crossTab.getRows() : crossTab.getColumns();

        // One slot per header, indexed like the header list, so getLabelMode(headerIndex) and
        // getHeader(headerIndex) address the same header.
        this.labelModes = new LabelMode[this.headers.size()];
        for( int i = 0; i < this.labelModes.length; i++ )
        {
            CrossTabHeader header = this.headers.get( i );
            if( CrossTabUtils.isSuppressed( header ) )
            {
                // For a suppressed header, a suppressed group label picks SuppressGroupLabel and
                // otherwise Suppress; the label position setting is not consulted.
                if( CrossTabUtils.isGroupLabelSuppressed( header ) )
                {
                    this.labelModes[i] = LabelMode.SuppressGroupLabel;
                }
                else
                {
                    this.labelModes[i] = LabelMode.Suppress;
                }
            }
            else
            {
                // isLabelsAsFirst is asked about the whole list, not this header, so every
                // unsuppressed header of one axis gets the same mode, AsFirst or AsLast.
                if( CrossTabUtils.isLabelsAsFirst( this.headers ) )
                {
                    this.labelModes[i] = LabelMode.AsFirst;
                }
                else
                {
                    this.labelModes[i] = LabelMode.AsLast;
                }
            }
        }
    }

    @Override
    @Nonnull
    public FieldElement getCellElement( int rowIndex, int colIndex, int summaryIndex )
    {
        // The body is shared by both axes, so a row axis and a column axis return the same element
        // for the same three indices.
        return this.crossTab.getBody().getCell( rowIndex, colIndex ).getFieldElement( summaryIndex );
    }

    @Override
    public CrossTabHeader getHeader( int headerIndex )
    {
        return this.headers.get( headerIndex );
    }

    @Override
    public LabelMode getLabelMode( int headerIndex )
    {
        return this.labelModes[headerIndex];
    }
}
