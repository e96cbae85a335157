/*
 * Computes the contents of a cross tab by running a secondary report over the main report's data
 * rows. The constructor hands the model's row groups, then its column groups, and its base summary
 * fields to ReportBase. render saves the data handler state, replaces each summary with a
 * grand-total copy plus one copy per group, then sorts and calculates. buildRenderModel then
 * builds the row and column axes with AxisBuilder and fills every row/column intersection in
 * buildCells. Row groups come first in the group list, so the column axis uses the group range
 * from rowGroupCount to getGroupCount. buildCells finds the calculated copies again by their
 * temporary names.
 */
package com.inet.report.crosstab;

import com.inet.config.ConfigKey;
import com.inet.config.ConfigValue;
import com.inet.report.BaseUtils;
import com.inet.report.BySummaryOrder;
import com.inet.report.CrossTab;
import com.inet.report.CrossTabHeaderList;
import com.inet.report.CrossTabOptions;
import com.inet.report.FieldElement;
import com.inet.report.Group;
import com.inet.report.PropertyEvaluator;
import com.inet.report.ReportBase;
import com.inet.report.ReportContext;
import com.inet.report.ReportDataHandler;
import com.inet.report.ReportException;
import com.inet.report.ReportExceptionFactory;
import com.inet.report.ReportUtils;
import com.inet.report.SummaryField;
import com.inet.report.crosstab.AxisBuilder.Orientation;
import com.inet.report.i18n.ReportErrorCode;
import com.inet.report.renderer.CrossTabUtils;
import com.inet.report.renderer.RenderUtils;
import com.inet.report.renderer.base.RenderContext;
import com.inet.report.renderer.crosstab.BorderElement;
import com.inet.report.renderer.crosstab.CellValue;
import com.inet.report.renderer.crosstab.CrossTabCell;
import com.inet.report.renderer.crosstab.CrossTabFactory;
import com.inet.report.renderer.crosstab.CrossTabRenderModel;
import com.inet.report.renderer.doc.Adornment;
import com.inet.report.rowsource.RowSource;
import com.inet.report.rowsource.RowSourceFactory;
import com.inet.report.summary.SummaryOperations;
import com.inet.report.summary.SummaryRun;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nonnull;

/**
 * This class calculate and build the Model for cross tabs
 */
public class CrossTabReport extends ReportBase
{
    /**
     * Model that supplies groups, summary fields, axes and layout options; every group and summary
     * index used in this class refers to it.
     */
    private final CrossTabModel crossTabSource;

    /**
     * Supplies the CrossTab definition used for the row source indices, the summary copies and the
     * render options.
     */
    private final RenderContext renderBase;

    /**
     * Configured maximum for rows times columns; buildCells skips the check when the value is zero
     * or negative.
     */
    private static final ConfigValue<Integer> cellLimit = new ConfigValue<>( ConfigKey.CROSSTAB_CELL_LIMIT );

    /**
     * Create a instance.
     * 
     * @param report the report with configured fields, group and summaries
     * @param crossTabSource the source for cross Tab definition
     * @param renderBase the renderBase to check if cross tab relevant
     */
    public CrossTabReport( @Nonnull ReportContext report, @Nonnull CrossTabModel crossTabSource, @Nonnull RenderContext renderBase )
    {
        // The groups and summaries have to reach the super constructor, so they are collected by
        // static helpers before any field of this instance is set.
        super( report, collectGroups( crossTabSource ), collectSummaryFields( crossTabSource ) );
        this.crossTabSource = crossTabSource;
        this.renderBase = renderBase;

    }

    /**
     * Row groups are added before column groups, and null groups are left out.
     */
    private static Group[] collectGroups( CrossTabModel crossTabSource2 )
    {
        List<Group> groups = new ArrayList<Group>();
        int rowGroupCount = crossTabSource2.getRowGroupCount();
        for( int i = 0; i < rowGroupCount; i++ )
        {
            Group group = crossTabSource2.getRowGroup( i );
            if( group != null )
            {
                groups.add( group );
            }
        }
        int columnGroupCount = crossTabSource2.getColumnGroupCount();
        for( int i = 0; i < columnGroupCount; i++ )
        {
            Group group = crossTabSource2.getColumnGroup( i );
            if( group != null )
            {
                groups.add( group );
            }
        }
        return groups.toArray( new Group[groups.size()] );
    }

    /**
     * Copied in model order; the array index becomes the summary index used in tempSummaryName and
     * calcSummaryValue.
     */
    private static SummaryField[] collectSummaryFields( CrossTabModel crossTabSource2 )
    {
        SummaryField[] fields = new SummaryField[crossTabSource2.getSummaryFieldsCount()];
        for( int i = 0; i < fields.length; i++ )
        {
            fields[i] = crossTabSource2.getSummaryField( i );
        }
        return fields;
    }

    /**
     * Calculate and return a crosstab rendering model.
     * 
     * @param renderContext the renderContext to retrieve to information from the section and bands
     * @return a crosstab rendering model
     * @throws ReportException if data problems occurs
     */
    @Nonnull
    public CrossTabRenderModel render( RenderContext renderContext ) throws ReportException
    {
        ReportContext report = getReport();
        ReportDataHandler rdh = report.getDataHandler();
        // Row position and cache flag are saved because this run moves the shared data handler;
        // the finally block restores both, also when the calculation throws.
        int oldPosition = rdh.getRowPosition();
        boolean useLastValueCache = rdh.isUseLastValueCache();
        rdh.setUseLastValueCache( false );

        try
        {
            CrossTab crossTab = this.renderBase.getCrossTab();

            // Both indices are passed on to RowSourceFactory together with the data handler's row
            // source to create this report's own row source.
            int[] indices = ReportUtils.getCrossTabIndices( crossTab );

            // Groups are completed before the row source is created from them.
            completeGroupsImpl();

            RowSource rowSource = RowSourceFactory.create( rdh.getRowSource(), this, indices[0], indices[1] );
            setRowSource( rowSource );

            // prepare
            SummaryField[] sums = getSums();
            // Expansion example: 2 summaries and 3 groups give 2 × (1 + 3) = 8 fields, in order
            // "CrosstabTemporaryTotal 0 ", "CrosstabTemporary 0 0 ", "CrosstabTemporary 0 1 ",
            // "CrosstabTemporary 0 2 ", then the same four for summary 1.
            List<SummaryField> totalSums = new ArrayList<SummaryField>();
            for( int i = 0; i < sums.length; i++ )
            {
                SummaryField sum = sums[i];

                SummaryField newSum = ReportUtils.createSummaryField( report, crossTab, sum, tempSummaryName( true, i, 0 ) );
                // A null group makes this copy a total over all rows.
                newSum.setGroup( null );
                totalSums.add( newSum );

                for( int i2 = 0; i2 < getGroupCount(); i2++ )
                {
                    Group crossTabGroup = getGroup( i2 );
                    SummaryField crossTab_group_summaryField = ReportUtils.createSummaryField( report, crossTab, sum, tempSummaryName( false, i, i2 ) );
                    crossTab_group_summaryField.setGroup( crossTabGroup );

                    // Groups sorted by a summary (sort type 4) need the cross tab copy in their
                    // order; on each summary's pass the first summary field of the order is
                    // removed and this group's copy is appended.
                    if( crossTabGroup.getSort() == 4 && crossTabGroup.getBySummaryOrder() != null )
                    {
                        // if sorting for the group is done by a summary field we have to
                        // ensure that the corresponding crosstab summary field is used
                        BySummaryOrder bySummary = crossTabGroup.getBySummaryOrder();
                        bySummary.removeSummaryField( 0 );
                        bySummary.addSummaryField( crossTab_group_summaryField );
                    }
                    totalSums.add( crossTab_group_summaryField );
                }
            }
            // From here getSums returns the expanded list, which is what getSummaryField searches
            // in buildCells.
            setSums( totalSums.toArray( new SummaryField[totalSums.size()] ) );

            // Sort, then calculate. A group sorted by summary values can only be ordered once
            // those values exist, so in that case the rows are sorted and calculated a second
            // time.
            getRowSource().sort();
            calcSummaryFields( getSums() );
            if( hasBySummaryOrder() && hasSummaryData() )
            {
                getRowSource().sort();
                calcSummaryFields( getSums() );
            }
            return buildRenderModel( renderContext );
        }
        catch( ReportException e )
        {
            // Only ReportException is wrapped, under CrosstabDataFailed; other exceptions
            // propagate as they are, and the finally block runs either way.
            throw ReportExceptionFactory.createReportExceptionWithCause( e, ReportErrorCode.CrosstabDataFailed );
        }
        finally
        {
            rdh.setRowPosition( oldPosition );
            rdh.setUseLastValueCache( useLastValueCache );
        }
    }

    /**
     * The trailing space keeps the prefix search in getSummaryField exact: "CrosstabTemporary 1 "
     * is not a prefix of "CrosstabTemporary 10 0 ", so summary 1 never matches summary 10.
     */
    private static String tempSummaryName( boolean total, int index, int i2 )
    {
        return total ? "CrosstabTemporaryTotal " + index + " " : "CrosstabTemporary " + index + " " + i2 + " ";
    }

    /**
     * Build the render model of the crosstab.
     * @param renderContext the renderContext to retrieve to information from the section and bands
     * @return the model that containts the crosstab values
     * @throws ReportException if a problem occurs evaluating the Crosstab
     */
    @Nonnull
    private CrossTabRenderModel buildRenderModel( RenderContext renderContext ) throws ReportException
    {
        // The row axis covers groups 0 up to rowGroupCount and is finished without an extra grand
        // total.
        AxisBuilder rowBuilder = new AxisBuilder( Orientation.Row );
        int rowGroupCount = this.crossTabSource.getRowGroupCount();
        rowBuilder.build( this, this.crossTabSource, 0, rowGroupCount );
        rowBuilder.finish( this.crossTabSource );

        AxisBuilder columnBuilder = new AxisBuilder( Orientation.Column );
        // The column axis covers the remaining groups; it gets a grand total only when at least
        // one group follows the row groups.
        columnBuilder.build( this, this.crossTabSource, rowGroupCount, getGroupCount() );
        if( rowGroupCount < getGroupCount() )
        {
            columnBuilder.addGrandTotal();
        }
        columnBuilder.finish( this.crossTabSource );

        // Cells are built before the headers are read from the two builders.
        CrossTabCell @Nonnull [][] cells = buildCells( rowBuilder, columnBuilder, renderContext );

        List rowHeaders = rowBuilder.getHeaders( renderContext );
        List colHeaders = columnBuilder.getHeaders( renderContext );
        int summaryFieldCount = this.crossTabSource.getSummaryFieldsCount();
        BorderElement options = createRenderOptions();

        RowSource rowSource = getRowSource();

        return CrossTabFactory.create( this.crossTabSource.getDescriptionSection(), rowHeaders, colHeaders, cells, summaryFieldCount, options, rowSource, renderContext );
    }

    /**
     * Left empty; the summaries of this report are produced by calcSummaryFields in render and by
     * calcSummaryValue in buildCells.
     */
    @Override
    public void runSummary( SummaryRun currentRun ) throws ReportException
    {
        // empty
    }

    /**
     * Computes one summary of the model from scratch over the given rows: for each position the
     * row position is set to that position plus one, the summary's field and, if present, its
     * second field are read, and SummaryOperations.compute combines all values. Without a second
     * field values2 stays all null. An empty list passes zero values.
     */
    private Object calcSummaryValue( int summaryIndex, List<Integer> positions ) throws ReportException
    {
        SummaryField sum = this.crossTabSource.getSummaryField( summaryIndex );
        Object[] values = new Object[positions.size()];
        Object[] values2 = new Object[positions.size()];
        for( int i = 0; i < values.length; i++ )
        {
            setRowPosition( positions.get( i ).intValue() + 1 );
            values[i] = getFieldValueByField( true, sum.getField() );
            if( sum.getField2nd() != null )
            {
                values2[i] = getFieldValueByField( true, sum.getField2nd() );
            }
        }
        return SummaryOperations.compute( sum.getSummaryOperation(), values, values2, 0, positions.size(), sum.getSummaryNth() );
    }

    /**
     * Keeps the order and any duplicates of list1; a hash set of list2 avoids a nested loop.
     * Example: [3, 5, 7] and [7, 3] give [3, 7].
     */
    private List<Integer> intersect( List<Integer> list1, List<Integer> list2 )
    {
        List<Integer> result = new ArrayList<Integer>();
        HashSet<Integer> set2 = new HashSet<Integer>( list2 );
        for( Integer number : list1 )
        {
            if( set2.contains( number ) )
            {
                result.add( number );
            }
        }
        return result;
    }

    @Nonnull
    private CrossTabCell @Nonnull [][] buildCells( AxisBuilder rowBuilder, AxisBuilder columnBuilder, @Nonnull RenderContext renderContext ) throws ReportException
    {
        RowSource rowSource = getRowSource();
        int numRows = rowBuilder.getCellCount();
        int numColumns = columnBuilder.getCellCount();

        // No rows gives an empty outer array, while no columns gives numRows empty inner arrays.
        if( numRows == 0 )
        {
            BaseUtils.info( "Crosstab has no rows" ); //$NON-NLS-1$
            return new CrossTabCell[0][];
        }
        if( numColumns == 0 )
        {
            BaseUtils.info( "Crosstab has no columns" ); //$NON-NLS-1$
            return new CrossTabCell[numRows][numColumns];
        }
        int limit = cellLimit.get().intValue();
        // Example with a limit of 10000: 200 rows × 60 columns = 12000 cells, so the report fails
        // with CrosstabCellLimit instead of allocating.
        if( limit > 0 && ( numRows * numColumns ) > limit )
        {
            throw ReportExceptionFactory.createReportException( ReportErrorCode.CrosstabCellLimit, numRows, numColumns, cellLimit.get() );
        }

        CrossTabCell[][] result = new CrossTabCell[numRows][numColumns];
        Set<Map.Entry<CellKey, HeaderPositions>> rows = rowBuilder.getCellMap();
        Set<Map.Entry<CellKey, HeaderPositions>> columns = columnBuilder.getCellMap();

        int summaryFields = this.crossTabSource.getSummaryFieldsCount();
        // Separate labels only take effect with more than one summary field.
        boolean separateLabel = summaryFields > 1 && this.crossTabSource.getSeparateLabelPerSummaryValue();
        boolean horizontal = this.crossTabSource.getSummaryHorizontal();

        // The row axis serves every cell element, since getCellElement reads the body the same way
        // for either axis.
        AxisSource rowAxis = this.crossTabSource.getAxis( Orientation.Row );

        for( Map.Entry<CellKey, HeaderPositions> rowE : rows )
        {
            CellKey rowKey = rowE.getKey();
            List<Integer> rowPositions = rowE.getValue().getPositions();
            for( Map.Entry<CellKey, HeaderPositions> colE : columns )
            {
                CellKey colKey = colE.getKey();
                List<Integer> colPositions = colE.getValue().getPositions();

                List<Integer> intersectionPositions = intersect( rowPositions, colPositions );
                // The first row shared by both keys becomes the current row for plain cells and
                // for CellValue; -1 marks an intersection without data.
                int rowPosition = intersectionPositions.isEmpty() ? -1 : intersectionPositions.get( 0 ).intValue();
                rowSource.setRowPosition( rowPosition );

                CellValue[] cellValues = new CellValue[summaryFields];
                for( int s = 0; s < cellValues.length; s++ )
                {
                    // Names the copy of summary s at the innermost group; with 2 groups and s = 0
                    // this is "CrosstabTemporary 0 1 ", read at the current row for non-total
                    // cells.
                    String summaryFieldName = tempSummaryName( false, s, getGroupCount() - 1 );

                    Object cellValue;
                    final int cellValueIndex;
                    final boolean singleSummaryCell;

                    // Totals on either axis are recomputed over all intersection rows rather than
                    // read from a calculated copy.
                    if( rowKey.isSummary() || colKey.isSummary() )
                    {
                        // this is a summary cell, calculate the summary based on all intersection positions
                        if( separateLabel && rowKey.isSummary() && !horizontal )
                        {
                            // In this case we have only one cell that contains the value and label for one summary
                            // field depending on horizontal summary or not
                            singleSummaryCell = true;
                            // The row key's text index picks which summary this one-value cell
                            // shows.
                            cellValueIndex = rowKey.getTextIndex();
                        }
                        else if( separateLabel && colKey.isSummary() && horizontal )
                        {
                            // In this case we have only one cell that contains the value and label for one summary
                            // field depending on horizontal summary or not
                            singleSummaryCell = true;
                            cellValueIndex = colKey.getTextIndex();
                        }
                        else
                        {
                            // here we have to take each summary field and build a cell
                            singleSummaryCell = false;
                            // Every summary field gets its own value in this cell, in index order.
                            cellValueIndex = s;
                        }
                        cellValue = calcSummaryValue( cellValueIndex, intersectionPositions );
                    }
                    else
                    {
                        // empty intersection?
                        if( rowPosition == -1 )
                        {
                            // No shared row, so the type default set below is used.
                            cellValue = null;
                        }
                        else
                        {
                            SummaryField field = getSummaryField( summaryFieldName );
                            cellValue = getFieldValueByField( false, field );
                        }
                        singleSummaryCell = false;
                        cellValueIndex = s;
                    }
                    FieldElement model = rowAxis.getCellElement( rowKey.getElementIndex(), colKey.getElementIndex(), cellValueIndex );
                    if( cellValue == null )
                    {
                        // default value depending on the value type of the field
                        switch( model.getField().getValueType() )
                        {
                            case 6:
                            case 7:
                                cellValue = 0;
                                break;
                            case 8:
                                cellValue = Boolean.FALSE;
                                break;
                            default:
                                cellValue = "";
                                break;
                        }
                    }
                    CellValue value = new CellValue( cellValue, model, rowPosition, renderContext );
                    if( singleSummaryCell )
                    {
                        // A one-value cell replaces the array sized for all summaries and stops
                        // the loop after its first pass.
                        cellValues = new CellValue[] {value};
                        break;
                    }
                    else
                    {
                        cellValues[s] = value;
                    }
                }
                // Keys are placed by the positions AxisBuilder assigned; two keys with the same
                // position write the same slot and the later one stays.
                result[rowKey.getPosition()][colKey.getPosition()] = new CrossTabCell( cellValues );
            }
        }
        return result;
    }

    /**
     * Returns the first field in getSums order whose name starts with the given name; if none
     * matches, an IllegalStateException stops the render.
     */
    private SummaryField getSummaryField( String summaryFieldName )
    {
        SummaryField[] summaryFields = getSums();
        for( SummaryField field : summaryFields )
        {
            if( field.getName().startsWith( summaryFieldName ) )
            {
                return field;
            }
        }
        throw new IllegalStateException( "SummaryField " + summaryFieldName + " not found" );
    }

    /**
     * Copies the cross tab's label, indent, margin, grid, border and color settings into the
     * options handed to CrossTabFactory.
     */
    private BorderElement createRenderOptions()
    {
        BorderElement result = new BorderElement();
        CrossTab crossTab = this.renderBase.getCrossTab();
        result.setRowLabelFormat( RenderUtils.getFormat( crossTab ) );
        result.setColumnLabelFormat( RenderUtils.getFormat( crossTab ) );

        CrossTabHeaderList rows = crossTab.getRows();
        result.setRowIndentLabel( rows.getIndentLabel() );
        result.setRowIndentSize( rows.getIndentLabelSize() );
        result.setRowSuppressEmptyLines( rows.getSuppressEmptyLines() );

        CrossTabHeaderList columns = crossTab.getColumns();
        result.setColumnIndentLabel( columns.getIndentLabel() );
        result.setColumnIndentSize( columns.getIndentLabelSize() );
        result.setColumnSuppressEmptyLines( columns.getSuppressEmptyLines() );

        CrossTabOptions options = crossTab.getOptions();
        result.setSummaryHorizontal( options.getSummaryHorizontal() );
        result.setSeparateLabelPerSummaryValue( options.getSeparateLabelPerSummaryValue() );

        int cellMarginX = options.getCellMarginsX();
        int cellMarginY = options.getCellMarginsY();
        // Margins count as enabled when either direction is greater than zero.
        result.setCellMargins( cellMarginX > 0 || cellMarginY > 0 );
        result.setCellMarginX( cellMarginX );
        result.setCellMarginY( cellMarginY );

        result.setRepeatColumnLabels( options.getRepeatColumnLabels() );
        result.setRepeatRowLabels( options.getRepeatRowLabels() );

        result.setWrapEnabled( options.getWrapEnabled() );

        result.setColumnLabelsAsFirst( CrossTabUtils.isLabelsAsFirst( columns ) );
        result.setRowLabelsAsFirst( CrossTabUtils.isLabelsAsFirst( rows ) );

        // The grand total flags receive the isSuppressed result, so true means the grand total is
        // suppressed.
        result.setRowGrandTotal( CrossTabUtils.isSuppressed( rows.getGrandTotal() ) );
        result.setColumnGrandTotal( CrossTabUtils.isSuppressed( columns.getGrandTotal() ) );

        result.setShowGrid( options.getShowGrid() );
        // The grid line format is only set when the grid is shown.
        if( options.getShowGrid() )
        {
            result.setGridFormat( crossTab.getCrossTabGridLineFormat() );
        }

        // Colors and shadow come from their formulas evaluated against the cross tab field, with
        // the static values as fallback.
        int backColor = PropertyEvaluator.evalIntegerProperty( crossTab.getBackColorFormula(), crossTab.getBackColor(), crossTab.getField() );
        int foreColor = PropertyEvaluator.evalIntegerProperty( crossTab.getForeColorFormula(), crossTab.getForeColor(), crossTab.getField() );
        boolean dropShadow = PropertyEvaluator.evalBooleanProperty( crossTab.getDropShadowFormula(), crossTab.isDropShadow(), crossTab.getField() );
        int topLineStyle = crossTab.getTopLineStyle();
        int leftLineStyle = crossTab.getLeftLineStyle();
        int bottomLineStyle = crossTab.getBottomLineStyle();
        int rightLineStyle = crossTab.getRightLineStyle();

        // The shadow flag is passed as 1 or 0 next to the four border line styles and the two
        // colors.
        Adornment adornment = new Adornment( topLineStyle, leftLineStyle, bottomLineStyle, rightLineStyle,
                                             20, foreColor, backColor, dropShadow ? 1 : 0, 0, 0, 0 );
        result.setAdornment( adornment );

        return result;
    }

    @Override
    public Object getGroupValue( boolean throwException, int groupIndex ) throws ReportException
    {
        // throwException is ignored; the group name value is read with false.
        return getGroupNameValue( false, groupIndex );
    }
}
