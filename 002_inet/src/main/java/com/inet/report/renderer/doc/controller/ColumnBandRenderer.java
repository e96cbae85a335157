package com.inet.report.renderer.doc.controller;

import com.inet.font.layout.FontContext;
import com.inet.graphics.buffered.BufferedGraphics2D;
import com.inet.lib.util.ColorUtils;
import com.inet.permissions.AccessDeniedException;
import com.inet.report.AbstractLineElement;
import com.inet.report.BorderProperties;
import com.inet.report.Element;
import com.inet.report.ElementEvaluationException;
import com.inet.report.Field;
import com.inet.report.FieldElement;
import com.inet.report.FieldTextFormatter;
import com.inet.report.LayoutOptions;
import com.inet.report.Line;
import com.inet.report.OpenBorderList;
import com.inet.report.PropertyEvaluator;
import com.inet.report.ReportException;
import com.inet.report.RichTextLayouter;
import com.inet.report.Section;
import com.inet.report.Subreport;
import com.inet.report.TextInterpretationPropertiesUtils;
import com.inet.report.TextProperties;
import com.inet.report.TextPropertyUtils;
import com.inet.report.formula.number.FormulaNumber;
import com.inet.report.layout.Chunk;
import com.inet.report.layout.TextChunk;
import com.inet.report.renderer.BooleanFormatUtils;
import com.inet.report.renderer.ElementRenderUtils;
import com.inet.report.renderer.base.ElementBox;
import com.inet.report.renderer.base.ElementRef;
import com.inet.report.renderer.base.FieldElementRef;
import com.inet.report.renderer.base.SectionInfo;
import com.inet.report.renderer.doc.Adornment;
import com.inet.report.renderer.doc.BooleanFormat;
import com.inet.report.renderer.doc.CellDistribution;
import com.inet.report.renderer.doc.CellDistributionLayout;
import com.inet.report.renderer.doc.DateTimeSeparators;
import com.inet.report.renderer.doc.Layout;
import com.inet.report.renderer.doc.NumberFormatInfo;
import com.inet.report.renderer.doc.StyledLayout;
import com.inet.report.renderer.doc.TextChunkSplitter;
import com.inet.report.renderer.doc.TextDrawer;
import com.inet.report.renderer.doc.TypedValueLayout;
import com.inet.report.renderer.doc.WriterCapabilities;

import java.awt.Image;
import java.awt.Rectangle;
import java.sql.Time;
import java.util.Date;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Element renderer that places the elements into bands and column bands of the render stream.
 */
class ColumnBandRenderer extends ElementRenderer
{
    /**
     * Shared adornment for placeholder boxes and hidden container content.
     */
    private static final Adornment emptyAdornment = new Adornment( -1 );

    private final RenderContext renderContext;

    private final WriterCapabilities capabilities;

    private final boolean styled;

    private final boolean textDrawer;

    private final boolean textValue;

    private final CellDistribution cellDistribution;

    private TextChunkSplitter textChunkSplitter;

    private RichTextLayouter layouter;

    @Nonnull
    private ElementList elements;

    private BandElement currentBand;

    // a band to prefix next band
    private BandElement sectionBand;

    private int maxBandBottom;

    private GridBand gridBand;

    private ColumnBand columnBand;

    private boolean columnBandOpen;

    private SubreportBand subreportBand;

    private boolean bandOpen;

    private BandElement previousBand;

    private boolean rotated;

    ColumnBandRenderer( RenderContext renderContext, WriterCapabilities capabilities, ColumnBandRenderer old, Layout layout,
                        @Nonnull ElementList elements )
    {
        this.renderContext = renderContext;
        this.capabilities = capabilities;
        this.elements = elements;

        styled = layout instanceof StyledLayout;
        textDrawer = layout instanceof TextDrawer;
        textValue = layout instanceof TypedValueLayout;

        boolean splittable;
        if( layout instanceof CellDistributionLayout )
        {
            CellDistributionLayout cellDistributionLayout = (CellDistributionLayout)layout;
            splittable = cellDistributionLayout.isSplittable();
            cellDistribution = cellDistributionLayout.getDistribution();
        }
        else
        {
            splittable = true;
            cellDistribution = null;
        }
        // Whether cell content may be split comes from the layout. Layouts without a cell
        // distribution are always splittable.
        layouter = RichTextLayouter.create( renderContext, new LayoutOptions( capabilities.processRightAlignedFromRight(), false, splittable,
                                                                               capabilities.rotateImageChunks() ) );
        // The text chunk splitter is shared with the previous renderer when there is one, instead
        // of creating a new one.
        if( old == null )
        {
            textChunkSplitter = capabilities.createTextChunkSplitter();
        }
        else
        {
            textChunkSplitter = old.textChunkSplitter;
        }
    }

    @Override
    TextChunkSplitter getTextChunkSplitter()
    {
        return textChunkSplitter;
    }

    @Override
    void setElements( @Nonnull ElementList elements )
    {
        this.elements = elements;
    }

    @Override
    void resetColumn()
    {
        // Only the main report closes its grid band at a column reset.
        if( renderContext.isMainReport() )
        {
            endBand();
        }
        maxBandBottom = 0;
        currentBand = null;
    }

    /**
     * Only the deepest band bottom and the current band belong to the saved state.
     */
    @Override
    void restoreState( RenderState state )
    {
        maxBandBottom = state.maxBandBottom;
        currentBand = state.currentBand;
    }

    @Override
    void saveState( RenderState state )
    {
        state.maxBandBottom = maxBandBottom;
        state.currentBand = currentBand;
    }

    /**
     * Commits the prepared band and restores the band that was current before the section started.
     */
    @Override
    void commitBand()
    {
        // When beginSection made a gap band, that band is passed to commit instead of currentBand.
        // It sits before currentBand in the stream.
        elements.commit( sectionBand == null ? currentBand : sectionBand );
        sectionBand = null;
        // Return to the band saved in beginSection. Bands only count as open again if such a band
        // exists.
        currentBand = previousBand;
        bandOpen = currentBand != null;
    }

    /**
     * Closes the current grid band and opens a new one at endY. This only happens for main reports
     * whose writer needs row heights.
     */
    private void updateGridBand( boolean force )
    {
        if( renderContext.isMainReport() && capabilities.needRowHeights() )
        {
            // While a column band exists, only forced calls from the column band methods rebuild
            // the grid band.
            if( !force && columnBand != null )
            {
                return;
            }
            // Keep the grid band while endY has not passed the deepest band bottom, or nothing was
            // added after the grid band.
            if( gridBand != null && (renderContext.getEndY() < maxBandBottom || elements.isLast( gridBand )) )
            {
                return;
            }
            // The space between the deepest band and endY is filled with a full-width band so the
            // new grid band starts at endY.
            if( renderContext.getEndY() > maxBandBottom )
            {
                // create band in full column width
                // add it to the grid band structure without grid
                int pos = fillBandGap( currentBand, renderContext.getEndY(), elements.lastIndexOf( currentBand ) );
                currentBand = (BandElement)elements.get( pos );
            }
            endBand();
            gridBand = new GridBand( renderContext.getEndY(), elements, renderContext.getGrid(), capabilities.gridWithImages() );
            elements.add( gridBand );
        }
    }

    /**
     * Add an end to the current opened grid band.
     */
    private void endBand()
    {
        if( gridBand != null )
        {
            elements.add( BandEnd.INSTANCE );
            int endOfBand = gridBand.getY() + gridBand.getHeight();
            // If endY is above the grid band's bottom, it is raised to that bottom.
            if( renderContext.getEndY() < endOfBand )
            {
                // adjust endY in case that grid band does'nt fill any row
                renderContext.setEndY( endOfBand );
            }
            gridBand = null;
        }
    }

    /**
     * Add RenderItem to the render stream for all open multi-section borders and multi-section textfield borderDecorations that are
     * applied to the band.
     * 
     * @param band the band to apply borders to
     * @param items the render streams of items to add items to.
     * @param section the section that will get complete with this band. Used to determine affected adornments of multi-section
     *            elements.
     */
    private void addBoxes( BandElement band, List<RenderItem> items, @Nullable Section section )
    {
        if( capabilities.supportMSO() )
        {
            return;
        }
        int index = -1;
        int paperOffset = renderContext.getReportProperties().getHorizontal();
        OpenBorderList openBorders = renderContext.getOpenBorders();
        int size = openBorders.size();
        for( int i = 0; i < size; i++ )
        {
            ElementBox elementBox = openBorders.get( i );
            AbstractLineElement e = elementBox.getElement();
            // Borders that end in this section are drawn by the section itself. Single-section and
            // detached borders are never continued here.
            if( e.getEndSection() == section || !e.isMultiSectionElement() || elementBox.isDetached() )
            {
                continue;
            }
            // In sections of type 1, only borders from sections of type 1 or 0 are continued.
            if( section != null && section.getType() == 1 )
            {
                int sectionTypeThisElement = ((Section)e.getParent()).getType();
                if( sectionTypeThisElement != 1 && sectionTypeThisElement != 0 )
                {
                    continue;
                }
            }
            int x = e.getX();
            int y = elementBox.getStartY();
            int width = e.getX2() - x;
            // A negative start or end marks a border that is not placed, so it is skipped.
            if( y < 0 || elementBox.getEndY() < 0 )
            {
                continue;
            }
            // x becomes relative to the band. Positions past the band width plus the paper offset
            // belong to another column.
            x += ((Section)e.getParent()).getX() - band.getX();
            if( x < 0 || x > band.getWidth() + paperOffset )
            {
                // this border is outside of the band
                continue;
            }
            int borderY;
            int borderHeight;
            boolean drawTop;
            // Example: a band at y=1000, height 500, and a border starting at 1200 give
            // borderY=200, height 300, and a drawn top edge.
            if( y >= band.getY() )
            {
                // this border starts inside band
                borderHeight = band.getY() + band.getHeight() - y;
                borderY = y - band.getY();
                drawTop = true;
            }
            else
            {
                // this border starts before band start
                borderY = 0;
                borderHeight = band.getHeight();
                drawTop = false;
            }
            if( e.getType() == 37 )
            {
                Adornment a = renderContext.getAdornment( e );
                if( ColorUtils.getAlpha( a.getBorderColor() ) != 0 )
                {
                    // draw simple border
                    items.add( new BorderElement( x, borderY, width, borderHeight, a ) );
                }
            }
            else if( e.getType() == 38 )
            {
                Adornment a = renderContext.getMultiSectionAdornment( e, drawTop, false );
                String hrefKey = ElementRenderUtils.getHyperlink( e );
                String bmk = ElementRenderUtils.getBookmark( e );

                TextBorderElement box = new TextBorderElement( x, borderY, width, borderHeight, a, hrefKey, bmk, true );
                // remember position for update of decoration
                elementBox.setTextBorder( box );

                // add the unfinished border to the render stream directly after the band
                if( index < 0 )
                {
                    index = items.lastIndexOf( band );
                }
                index++;
                items.add( index, box );
            }
        }
    }

    /**
     * Publish that no new elements are added now.
     */
    @Override
    void clearBandOpen()
    {
        bandOpen = false;
    }

    /**
     * Start opening a new band.
     *
     * @param section descriptions of the new opening section
     * @param sectionIndex index of position in section list starting with 0.
     */
    @Override
    void beginSection( SectionInfo section, int sectionIndex )
    {
        Section sectionModel = section.getSection();

        sectionBand = null;

        if( !capabilities.supportMSO() )
        {
            BandElement b;
            if( currentBand != null )
            {
                // a new band is after a previous band
                b = currentBand;
            }
            else
            {
                // a new column
                b = new BandElement();
                b.setSize( sectionModel.getWidth(), 0 );
            }

            int bBottom = b.getY() + b.getHeight();
            int sectionTop = sectionModel.getY();
            // A filler band is made only for the same column and only when the previous band ends
            // above the new section.
            if( bBottom < sectionTop && b.getX() == sectionModel.getX() )// we are in band and want to add an empty band.
            {
                // create band in column width but with lower height
                sectionBand = new BandElement();
                // Index -1 and not repeated mark a filler band that belongs to no section.
                sectionBand.setPosition( b.getX(), bBottom, -1, false );
                int height = sectionTop - bBottom;
                sectionBand.setSize( b.getWidth(), height );
                // add the gap band to the render stream
                elements.add( sectionBand );
                addBoxes( sectionBand, elements, null );
                elements.add( SectionEnd.INSTANCE );
            }
        }
        // The grid band update reads currentBand, so it must run before currentBand is replaced.
        updateGridBand( false );
        // Saved so commitBand can return to this band.
        previousBand = currentBand;
        currentBand = new BandElement();
        currentBand.setPosition( sectionModel.getX(), sectionModel.getY(), section.getIndex(), section.isRepeated() );

        // add the unfinished band without final paper information to the render stream
        elements.add( currentBand );
        bandOpen = true;
    }

    /**
     * Completes the band.
     *
     * @param section descriptions of the new opening section
     * @param sectionWidth width of section
     * @param h height of section
     */
    @Override
    void finishSection( SectionInfo section, int sectionWidth, int h )
    {
        currentBand.setSize( sectionWidth, h );
        addBoxes( currentBand, elements, section.getSection() );
    }

    /**
     * Start a section that contains multiple columns or a column grid. A column band is used to seek back to the correct y position
     * for a new column.
     *
     * @param top top position of column band
     * @param bottom detail section height (primary used to calculate multi column spaces)
     * @param columnCount number of columns
     */
    @Override
    void beginColumnBand( int top, int bottom, int columnCount )
    {
        int reportOffset = renderContext.getReportOffset();
        updateGridBand( true );
        if( styled )
        {
            // An existing column band is reused unless the report offset changed, for example in
            // another subreport.
            if( columnBand == null || columnBand.getOffset() != reportOffset )
            {
                // if here is no column band or is an older column band
                columnBand = new ColumnBand( reportOffset, top, bottom, columnCount, renderContext.getReportProperties()
                                                                                                  .isAcrossThenDown() );
            }
            elements.add( columnBand );
            columnBandOpen = true;
        }
    }

    /**
     * Finish a section that contains several columns.<br>
     * Used to adjust existing band heights.
     */
    @Override
    void endColumnBand()
    {
        if( !columnBandOpen )
        {
            return;
        }
        // Nothing was written since the column band started, so it is removed instead of closed.
        if( elements.isLast( columnBand ) )
        {
            // all empty: remove the column band item
            elements.remove( elements.size() - 1 );
        }
        else
        {
            // Column heights are only equalized while multi-section borders are open.
            if( !capabilities.supportMSO() && renderContext.getOpenBorders().size() > 0 )
            {
                adjustColumnBands();
            }
            elements.add( ColumnEnd.INSTANCE );
            updateGridBand( true );
        }
        columnBandOpen = false;
    }

    /**
     * Adjust all height of bands between Columns Start and Columns End. The collumn band is the first index of elements list we
     * have to check. This method adjust all previous BandElements correct. If the last column was not printed (an empty column was
     * started) the currentBand have the wrong hight and this method corrects this. After adjusting the last BandElement becomes the
     * current band. This method adds empty columns too.
     */
    private void adjustColumnBands()
    {
        if( renderContext.getReportProperties().isAcrossThenDown() )
        {
            BandElement lastBand = null;
            // Across then down: empty bands of the same size are added one column width further
            // right until the last column is reached. For example, width 3000 from x=0 with the
            // last column at 6000 adds bands at 3000 and 6000.
            while( currentBand.getX() < columnBand.getLastColumnX() )
            {
                lastBand = new BandElement();
                lastBand.setPosition( currentBand.getX() + columnBand.getWidth(), currentBand.getY(), -1, false );
                lastBand.setSize( currentBand.getWidth(), currentBand.getHeight() );
                currentBand = lastBand;
                elements.add( lastBand );
                addBoxes( lastBand, elements, null );
                elements.add( SectionEnd.INSTANCE );
            }
        }
        else
        {
            BandElement previous = null;
            int p = elements.lastIndexOf( columnBand );
            p++;
            for( ; p < elements.size(); p++ )
            {
                if( elements.get( p ).getClass() == BandElement.class )
                {
                    BandElement b = (BandElement)elements.get( p );
                    // Down then across: when the next band starts a column to the right, the
                    // previous column is filled down to maxBandBottom.
                    if( previous != null && b.getX() > previous.getX() )
                    {
                        // fillBandGap returns the index of the inserted band, or p unchanged, so
                        // the scan continues from there.
                        p = fillBandGap( previous, maxBandBottom, p );
                    }
                    previous = b;
                }
            }

            // After the loop, p equals the list size, so --p is the last index.
            int pos = fillBandGap( currentBand, maxBandBottom, --p );
            // If a filler band was added, it becomes the current band.
            if( pos != p )
            {
                currentBand = (BandElement)elements.get( pos );
            }
        }
    }

    /**
     * Add an empty band below the given band up to the maximum bottom Y position if needed.
     *
     * @param b the band before the position where new band has to be inserted
     * @param maxBandBottom position the bottom of new band.
     * @param index position in elements list of <code>b</code>
     * @return the index of the new band or <code>index</code> if no band was added
     */
    private int fillBandGap( BandElement b, int maxBandBottom, int index )
    {
        int bBottom = b.getY() + b.getHeight();

        // Example: a band at y=1000, height 500, with a maximum of 2000 gets a new band at 1500
        // with height 500.
        if( bBottom < maxBandBottom )
        {
            BandElement lastBand = new BandElement();
            lastBand.setPosition( b.getX(), bBottom, -1, false );
            int height = maxBandBottom - bBottom;
            lastBand.setSize( b.getWidth(), height );

            // add the new band to the render stream after the end of the band
            int idx = elements.indexOf( SectionEnd.INSTANCE, index );
            // A band without a SectionEnd is still open, so nothing is inserted and index is
            // returned unchanged.
            if( idx < 0 )
            {
                return index;
            }
            elements.add( ++idx, lastBand );
            elements.add( ++idx, SectionEnd.INSTANCE );
            // The sublist holds only the new band. Boxes added through it land between the band
            // and its SectionEnd.
            addBoxes( lastBand, elements.subList( idx - 1, idx ), null );
            return idx - 1;
        }
        return index;
    }

    /**
     * Finish a section.<br>
     * The height a band element can change because of it horizontal manipulation of column bands or position where a LineElement or
     * another Element ends.
     *
     * @param section the section that ends with this call.
     * @param sectionHeight the final height of this section
     */
    @Override
    void closeSection( SectionInfo section, int sectionHeight )
    {
        // add a band end to the render stream
        elements.add( SectionEnd.INSTANCE );

        // maxBandBottom is the deepest bottom reached in this column. It is reset by resetColumn.
        maxBandBottom = Math.max( maxBandBottom, currentBand.getY() + sectionHeight );
    }

    /**
     * Add a {@link TextBorderElement} to the current band.
     *
     * @param sectionX The X position of the Element
     * @param sectionY the Y position inside the section
     * @param sectionX2 of the Element
     * @param sectionY2 bottom Y position inside the section after paint. (Paint Y positions can only grow.)
     * @param e the element with information about size preferences and stylings
     * @param opened a marker that describe a border was already had drawn.
     * @param additional the {@link RenderItem} to add to render stream before the border
     */
    @Override
    void addElementBox( int sectionX, int sectionY, int sectionX2, int sectionY2, AbstractLineElement e, boolean opened,
                        @Nullable ElementBorder additional )
    {
        int gridOffset = currentBand == null ? 0 : currentBand.getY();
        // Example: band x=500, report offset 200, and sectionX=1000 give x = 1000 - 300 = 700.
        int x = sectionX - (currentBand == null ? 0 : currentBand.getX() - renderContext.getReportOffset());
        int width = sectionX2 - sectionX;
        int y;
        int height;
        int position;
        boolean isMulti = e.isMultiSectionElement();
        if( !(isMulti || e.isExtendToBottomOfSectionWhenPrinting()) )
        {
            // the adds in the open band
            position = elements.size();
        }
        else
        {
            // the adds in the bottom section
            position = elements.lastIndexOfType( BandElement.class );
            // Without any band, the box is dropped.
            if( position < 0 )
            {
                return;
            }
            position += ((BandElement)elements.get( position )).getItemCount();
        }

        Adornment adornment;
        if( capabilities.supportMSO() || !isMulti )
        {
            // add adornment information
            y = sectionY - gridOffset;
            height = sectionY2 - sectionY;
            adornment = renderContext.getAdornment( e );
        }
        else
        {
            // A multi-section box spans from the band top to its bottom. The top edge is drawn
            // only if the element starts at the band top.
            y = 0;
            height = sectionY2 - gridOffset;
            adornment = renderContext.getMultiSectionAdornment( e, sectionY == gridOffset, true );
        }
        String hrefKey = ElementRenderUtils.getHyperlink( e );
        String bmk = ElementRenderUtils.getBookmark( e );

        TextBorderElement box = new TextBorderElement( x, y, width, height, adornment, hrefKey, bmk, isMulti );
        elements.add( position, box );
        if( additional != null )
        {
            // Inserted at the same index after the box, so additional ends up before it.
            elements.add( position, additional );
        }
    }

    /**
     * Opens a new band to paint an LineElement.<br>
     * Used for LineElements that inside sections. All LineElements that are multi-section elements ending at reports bottom (
     * element.isExtendToBottomOfSectionWhenPrinting() == true ) or element.isMultiSectionElement() == false ) must painted by
     * {@link #addElementBox(int, int, int, int, AbstractLineElement, boolean, ElementBorder)}
     *
     * @param sectionY the Y position inside the section
     * @param e the line element to paint
     */
    private void ensureBand( int sectionY, AbstractLineElement e )
    {
        int relativeY = sectionY - (currentBand == null ? 0 : currentBand.getY());

        // A new band is needed if none is open or the element reaches below the current band.
        if( !bandOpen || relativeY > currentBand.getHeight() )
        {
            // is relative position element out of band -> create a new band
            BandElement band = new BandElement();
            int width;
            if( currentBand != null )
            {
                // a new band is after a previous opened band
                band.setPosition( currentBand.getX(), currentBand.getY() + currentBand.getHeight(), -1, false );
                width = currentBand.getWidth();
            }
            else
            {
                // a new column
                band.setPosition( 0, 0, -1, false );
                width = ((Section)e.getParent()).getWidth();
            }

            int height = sectionY - band.getY();
            // No band is added when sectionY is not below the band start, for example when the
            // previous band already ends there.
            if( height > 0 )
            {
                updateGridBand( false );
                band.setSize( width, height );
                currentBand = band;

                // add the unfinished band without final paper information to the render stream
                elements.add( band );
                addBoxes( band, elements, null );
                elements.add( SectionEnd.INSTANCE );
                bandOpen = true;
            }
        }
    }

    /**
     * Draw a special text box.
     *
     * @param box the box of the element
     * @param sectionX The X position of the Element
     * @param sectionY the Y position inside the section
     * @param sectionX2 of the Element
     * @param sectionY2 bottom Y position inside the section after paint. (Paint Y positions can only grow.)
     * @param element the element with information about size preferences and stylings
     */
    @Override
    void drawElement( @Nonnull ElementBox box, int sectionX, int sectionY, int sectionX2, int sectionY2,
                      @Nonnull AbstractLineElement element ) throws ReportException
    {

        if( !(capabilities.supportMSO()) )
        {
            if( box.isDetached() || box.getEndY() < 0 )
            {
                // search the bands after the last section or subreport band for a band that contains the element
                int index = elements.lastIndexOfType( renderContext.isMainReport() ? SectionBand.class : SubreportBand.class );
                int x = currentBand != null ? currentBand.getX() : 0;
                outer:while( index < elements.size() && index >= 0 )
                {
                    if( elements.get( index ).getClass() == BandElement.class )
                    {
                        int p = index + 1;
                        while( true )
                        {
                            // No SectionEnd follows this band, so it is still open and the element
                            // is drawn normally.
                            if( p >= elements.size() )
                            {
                                renderContext.drawElementBox( box, sectionX, sectionY, sectionX2, sectionY2, element );
                                return;
                            }
                            RenderItem iter = elements.get( p );
                            if( iter == SectionEnd.INSTANCE )
                            {
                                // end of the band found
                                BandElement b = (BandElement)elements.get( index++ );
                                int bTop = b.getY();
                                int bBottom = bTop + b.getHeight();
                                int bX = b.getX();
                                // Skip bands that end at or above the element's top, or that lie
                                // in a column left of the current one.
                                if( sectionY >= bBottom || x > bX )
                                {
                                    continue outer;
                                }
                                // Stop at a band that starts at or below the element's bottom, or
                                // lies in a column right of the current one.
                                if( bTop >= sectionY2 || x < bX )
                                {
                                    // don't paint into next column or into new band
                                    return;
                                }

                                // index was already advanced past the band, so index - 1 is the
                                // band and index - 2 is the item just before it. A GridBand
                                // directly before the matching band is re-armed so the band gets
                                // its grid.
                                if( elements.get( index - 2 ).getClass() == GridBand.class )
                                {
                                    // activate grid for this band
                                    ((GridBand)elements.get( index - 2 )).reset();
                                }

                                // Example: a band at y=1000, height 500, and an element from 800
                                // to 1300 give offset 0 and h = min(500, 300) = 300.
                                int additionalsSectionY = Math.max( 0, sectionY - bTop );
                                int h = Math.min( b.getHeight(), sectionY2 - b.getY() ) - additionalsSectionY;
                                if( element.getType() == 37 )
                                {
                                    Adornment a = renderContext.getAdornment( element );
                                    // The plain border goes in just before the band's SectionEnd.
                                    // The post-increment keeps p on the SectionEnd.
                                    elements.add( p++, new BorderElement( sectionX, additionalsSectionY, sectionX2 - sectionX, h,
                                                                          a ) );
                                }
                                else
                                {
                                    boolean finishBand = sectionY2 <= bBottom;
                                    Adornment a = renderContext.getMultiSectionAdornment( element, sectionY >= bTop, finishBand );
                                    String hrefKey = ElementRenderUtils.getHyperlink( element );
                                    String bmk = ElementRenderUtils.getBookmark( element );
                                    TextBorderElement newBorder = new TextBorderElement( sectionX, additionalsSectionY,
                                                                                         sectionX2 - sectionX, h, a, hrefKey, bmk,
                                                                                         true );
                                    // The text border is inserted directly after the band, which
                                    // shifts the band's SectionEnd one place on. p++ keeps p on
                                    // that SectionEnd.
                                    elements.add( index, newBorder );
                                    if( finishBand )
                                    {
                                        // the element ends in this band, nothing else to do
                                        return;
                                    }
                                    p++;
                                }
                                // Resume the band search after this band's SectionEnd. The element
                                // spans further bands.
                                index = p + 1;
                                continue outer;
                            }
                            if( iter.getClass() == SubreportBand.class )
                            {
                                // skip to the end of the subreport band
                                int pos = elements.indexOf( SubreportEnd.INSTANCE, p );
                                if( pos < 0 )
                                {
                                    return;
                                }
                                p = pos;
                            }
                            p++;
                        }
                    }
                    index++;
                }
                // no band found for open border for this element. Just reset open state.
                box.setEndY( sectionY2 );
            }

            // ensure a band up to the bottom of the element
            ensureBand( sectionY2, element );

            // If the element ends exactly at the bottom of a closed current band, the band's own
            // borders cover it. Only a pending TextBorderElement gets its bottom style, and
            // drawElementBox is skipped.
            if( currentBand != null && sectionY2 == currentBand.getY() + currentBand.getHeight()
                && elements.endsWith( SectionEnd.class, BandElement.class ) )
            {
                // last element of a band that can have an open border
                if( element.getType() == 38 )
                {
                    TextBorderElement b = box.getTextBorder();
                    if( b != null )
                    {
                        box.setTextBorder( null );
                        // finish an open border
                        Adornment a = renderContext.getMultiSectionAdornment( element, true, true );
                        // only the bottom style is changed
                        b.getAdornment().setBottomStyle( a.getBottomStyle() );
                    }
                }
                return;
            }
        }
        renderContext.drawElementBox( box, sectionX, sectionY, sectionX2, sectionY2, element );
    }

    /**
     * Add a {@link BorderElement} to the current band or before the band. With the position of the band offset in page and column
     * shift relative positions.
     *
     * @param sectionX The X position of the Element
     * @param sectionY the Y position inside the section
     * @param sectionX2 of the Element
     * @param sectionY2 bottom Y position inside the section after paint. (Paint Y positions can only grow.)
     * @param e the element with information about size preferences and stylings
     * @param inFirstBand a marker that describe a border was already had drawn.
     */
    @Override
    void drawLine( int sectionX, int sectionY, int sectionX2, int sectionY2, @Nonnull Line e, boolean inFirstBand )
    {
        int gridOffset = currentBand == null ? 0 : currentBand.getY();
        int x = currentBand == null ? 0 : currentBand.getX() - renderContext.getReportOffset();
        Adornment adornment = renderContext.getAdornment( e );
        if( ColorUtils.getAlpha( adornment.getBorderColor() ) == 0 )
        {
            // color is transparent (nothing to paint)
            return;
        }
        int width;
        int height;
        int posY;
        int index = elements.size();
        // Multi-section lines span from the band top, like multi-section boxes.
        if( !capabilities.supportMSO() && e.isMultiSectionElement() )
        {
            width = sectionX2 - sectionX;
            height = sectionY2 - gridOffset;
            posY = 0;
        }
        else
        {
            width = sectionX2 - sectionX;
            posY = sectionY - gridOffset;
            height = sectionY2 - sectionY;
        }
        if( index > 0 )
        {
            // If the stream ends with a closed band, the line is put before that band's SectionEnd
            // so it belongs to the band.
            if( elements.endsWith( SectionEnd.class, BandElement.class ) )
            {
                index = elements.lastIndexOf( SectionEnd.INSTANCE );
            }
            else if( elements.isLast( ColumnEnd.INSTANCE ) )
            {
                return;
            }
        }
        // A line is kept if either extent is positive. An entirely zero-sized line is skipped.
        if( height > 0 || width > 0 )
        {
            BorderElement box = new BorderElement( sectionX - x, posY, width, height, adornment );
            elements.add( index, box );
        }
    }

    /**
     * Opens a subreport band in the stream. endSubreport sets its height and closes it with
     * SubreportEnd.
     */
    @Override
    void beginSubreport( Subreport subreport )
    {
        String bmk = ElementRenderUtils.getBookmark( subreport );
        subreportBand = new SubreportBand( subreport.getX(), subreport.getY(), subreport.getWidth(), renderContext.getAdornment( subreport ),
                                           bmk );
        elements.add( subreportBand );
    }

    @Override
    void endSubreport( int height )
    {
        subreportBand.setHeight( height );
        subreportBand = null;
        elements.add( SubreportEnd.INSTANCE );
    }

    @Override
    void flushSubreport()
    {
        elements.commit( subreportBand );
    }

    /**
     * Draw a field value.<br>
     * Use information form field model element to try a special drawing operation for this value.
     *
     * @param fieldRef which draw shall be done.
     * @param sectionHeight height of the section in that should write
     * @param container a container that is used for drawing the text
     * @return the bottom Y position
     * @throws ReportException if some fatal error happens
     */
    @Override
    int writeField( FieldElementRef fieldRef, int sectionHeight, FieldContainer container )
        throws ReportException
    {
        // Only typed-value layouts get native typed values. A null value means suppressed and
        // writes nothing.
        if( textValue )
        {
            Object value = readFieldValue( fieldRef );
            if( value == null )
            {
                // field value is suppressed
                return 0;
            }
            if( !(value instanceof String) )
            {
                FieldElement element = fieldRef.getElement();
                // Date values of field type 12 are always written as plain elements.
                if( value instanceof Date & element.getField().getType() == 12 )
                {
                    return writeElement( (ElementRef<? extends Element>)fieldRef, sectionHeight, container );
                }
                int result = writeFieldValue( fieldRef, value, container );
                // A negative result means writeFieldValue wrote nothing, so the element path is
                // used instead.
                if( result >= 0 )
                {
                    return result;
                }
            }
        }
        return writeElement( (ElementRef<? extends Element>)fieldRef, sectionHeight, container );
    }

    /**
     * Draw a Element.<br>
     *
     * @param elementRef which draw shall be done.
     * @param sectionHeight height of the section in that should write
     * @param container a container that is used for drawing the text
     * @return the bottom Y position
     * @throws ReportException if some fatal error happens
     */
    @Override
    int writeElement( ElementRef<? extends Element> elementRef, int sectionHeight, FieldContainer container )
        throws ReportException
    {
        Element element = elementRef.getElement();

        // the height of the written element
        int height;
        HtmlFieldLayout textHolder = null;
        // For text interpretation 3 on a TextDrawer layout, the value is laid out by
        // HtmlFieldLayout instead of the rich text layouter.
        if( textDrawer
            && element instanceof FieldElement
            && TextInterpretationPropertiesUtils.evalTextInterpretation( (FieldElement)element, renderContext ) == 3 )
        {
            FieldElementRef fieldRef = (FieldElementRef)elementRef;
            String htmlText = (String)readFieldValue( fieldRef );
            if( htmlText == null )
            {
                // field value is suppressed
                height = 0;
                FieldTextFormatter.setEmpty( element, true );
            }
            else
            {
                textHolder = HtmlFieldLayout.create( renderContext, htmlText, capabilities, fieldRef, sectionHeight );
                height = textHolder.getHeight();
            }
        }
        else
        {
            // calculate the height by using the text box self.
            height = layouter.layout( element, sectionHeight, true );
            // Except for the three merge distributions and interpretation 3, a positive layout
            // height is replaced by the model height.
            if( cellDistribution != null && height > 0 )
            {
                switch( cellDistribution )
                {
                    case multicells:
                    case mergecells:
                    case fullmerge:
                        break;
                    default:
                        if( element instanceof FieldElement )
                        {
                            FieldElement fElement = (FieldElement)element;
                            if( TextInterpretationPropertiesUtils.evalTextInterpretation( fElement, renderContext ) == 3 )
                            {
                                break;
                            }
                        }
                        height = element.getHeight();
                }
            }
        }

        String hrefKey = ElementRenderUtils.getHyperlink( element );
        String bmk = ElementRenderUtils.getBookmark( element );

        // Nothing to draw and no container: only a placeholder box with an empty adornment is
        // written, to carry a hyperlink. Without a hyperlink, nothing is written.
        if( height <= 0 && container == null )
        {
            if( hrefKey != null )
            {
                // create a fake text box to hold the hyperlink information.
                TextBox box = new TextBox( element.getX(), element.getY(), element.getWidth(), element.getHeight(), false,
                                           emptyAdornment, 1, 0, 0, hrefKey, null, false );
                elements.add( box );

                // close without adding text frame text data.
                elements.add( ElementEnd.INSTANCE );
            }
            return 0;
        }

        int x = element.getX();
        int y = element.getY();
        int width = element.getWidth();

        Object destination;
        Adornment adornment;
        int clockwiseRotation;
        if( container != null )
        {
            destination = container;
            // A hidden or zero-height element still writes the container, but with the empty
            // adornment.
            if( height == 0 || ElementRenderUtils.isHidden( element ) )
            {
                height = 0;
                container.setAdornment( emptyAdornment );
            }
            adornment = container.getAdornment();
            clockwiseRotation = 0;
        }
        else
        {
            adornment = renderContext.getAdornment( (BorderProperties)element );
            boolean singleLine = ElementRenderUtils.isSingleLine( element );
            clockwiseRotation = TextPropertyUtils.getRotation( (TextProperties)element );
            // Remembered for drawChunk, which runs during layouter.paint below.
            rotated = clockwiseRotation == 180;
            int xAnchor = TextPropertyUtils.getXAnchor( (TextProperties)element );
            int alignment = ElementRenderUtils.getAlignment( element );
            destination = new TextBox( x, y, width, height, singleLine, adornment, alignment, clockwiseRotation, xAnchor,
                                       hrefKey, bmk, textHolder != null );
            // The splitter must know the rotation before painting sends chunks to it.
            textChunkSplitter.setRotation( clockwiseRotation );
        }
        elements.add( destination );

        // elementsEnd is the first index after the destination, so the items added by painting can
        // be inspected afterwards.
        int elementsEnd = elements.size();
        int bottomY = renderContext.calculateBottomY( (BorderProperties)element, element.getY(), height );
        if( height > 0 )
        {
            if( textHolder != null )
            {
                HtmlTextContent content = textHolder.getContent();
                elements.add( content );
            }
            else
            {
                layouter.paint( element );
            }
        }

        // Painting can start a TextFrame. It only receives its bounds here, after the content is
        // known.
        if( elements.size() > elementsEnd
            && elements.get( elementsEnd ) instanceof TextFrame )
        {
            // add position info that was missing while adding in renderstream
            ((TextFrame)elements.get( elementsEnd )).setBounds( x, y, width, height, adornment, clockwiseRotation, hrefKey, bmk );
            if( container == null )
            {
                // remove the text box that was added before the frame
                elements.remove( elementsEnd - 1 );
                // The TextBox was removed, so the frame now sits at elementsEnd - 1. Clearing from
                // elementsEnd drops everything painted after the frame but keeps the frame.
                if( capabilities.getReportNormalizeType() == WriterCapabilities.NormalizeType.ResetGroupIndentation )
                {
                    elements.subList( elementsEnd, elements.size() ).clear();
                }
                else
                {
                    // move the text boxes of the frame to the position of the element
                    int p = elementsEnd;
                    for( ; p < elements.size(); p++ )
                    {
                        RenderItem item = elements.get( p );
                        if( item.getClass() == TextBox.class )
                        {
                            TextBox b = (TextBox)item;
                            b.setX( b.getX() + x );
                            b.setY( b.getY() + y );
                        }
                    }
                }
            }
            else
            {
                elements.add( FieldEnd.INSTANCE );
            }
        }
        else
        {
            // add finish marker in render stream
            elements.add( container != null ? FieldEnd.INSTANCE : ElementEnd.INSTANCE );
        }
        return bottomY;
    }

    /**
     * Draw a field value.<br>
     * Use information form field model element to try a special drawing operation for this value.
     *
     * @param fieldRef which draw shall be done.
     * @param value of the field that is set context
     * @param container a container that is used for drawing the text
     * @return the bottom Y position or -1 if not written
     * @throws ReportException if some fatal error happens
     */
    private int writeFieldValue( FieldElementRef fieldRef, Object value, FieldContainer container )
        throws ReportException
    {
        FieldElement element = fieldRef.getElement();
        // Reset first so no earlier value of the reference is still held when the new one is set.
        fieldRef.resetValue();
        fieldRef.setValue( value );

        String htmlText = FieldTextFormatter.format( element, renderContext, value );

        boolean singleLine = ElementRenderUtils.isSingleLine( element );
        int fieldHeight = element.getHeight();
        if( singleLine )
        {
            // A single line is at least as tall as the font. For example, height 200 with font
            // size 240 gives 240.
            fieldHeight = Math.max( fieldHeight, element.getFontSizeTwips() );
        }

        int bottomY = renderContext.calculateBottomY( element, element.getY(), fieldHeight );

        int yAnchor = ElementRenderUtils.getVerticalAlignment( element );
        int clockwiseRotation = TextPropertyUtils.getRotation( element );
        int xAnchor = TextPropertyUtils.getXAnchor( element );
        FontContext fontContext = renderContext.getFontContext( fieldRef, htmlText );
        FieldValueFormatter textHolder = null;

        if( value instanceof Number )
        {
            NumberFormatInfo numberSet = fieldRef.getNumberFormat( renderContext );
            // Suppress-if-zero only applies without a container. A container is always filled,
            // with an empty adornment if nothing is written.
            if( container == null && numberSet.isSuppressIfZero() )
            {
                boolean skipField;
                if( value instanceof FormulaNumber )
                {
                    skipField = ((FormulaNumber)value).isZero();
                }
                else
                {
                    // This comparison also treats -0.0 as zero.
                    skipField = ((Number)value).doubleValue() == 0;
                }
                if( skipField )
                {
                    // field value is suppressed
                    return 0;
                }
            }
            Number numberValue = numberSet.convert( (Number)value );

            textHolder = new NumberValueCommand( numberValue, htmlText, numberSet, fontContext, yAnchor );
        }
        else if( value instanceof java.sql.Date )
        {
            textHolder = new DateFieldCommand( (java.sql.Date)value, htmlText, fieldRef.getDateFormat(), fontContext, yAnchor );
        }
        else if( value instanceof Time )
        {
            textHolder = new DateValueCommand( (Time)value, htmlText, fieldRef.getTimeFormat(), fontContext, yAnchor );
        }
        else if( value instanceof Date )
        {
            DateTimeSeparators separators = fieldRef.getDateTimeSeparators();
            // The separator order decides whether a plain Date is written as a date, a time, or
            // both.
            switch( separators.getDateTimeOrder() )
            {
                case 2: // date
                    textHolder = new DateFieldCommand( (Date)value, htmlText, fieldRef.getDateFormat(), fontContext, yAnchor );
                    break;
                case 3: // time
                    textHolder = new DateValueCommand( (Date)value, htmlText, fieldRef.getTimeFormat(), fontContext, yAnchor );
                    break;
                default: // date + time
                    textHolder = new CrossTabValueCommand( (Date)value, htmlText, separators, fieldRef.getDateFormat(), fieldRef.getTimeFormat(),
                                                           fontContext, yAnchor );
                    break;
            }
        }
        else if( value instanceof Boolean )
        {
            textHolder = new BooleanValueCommand( (Boolean)value, htmlText, new BooleanFormat( BooleanFormatUtils.getBooleanFormat( element ) ),
                                                  fontContext, yAnchor );
        }

        if( textHolder != null && container == null )
        {
            // create a new text box for this field value
            Adornment adornment = renderContext.getAdornment( element );
            String hrefKey = ElementRenderUtils.getHyperlink( element );
            String bmk = ElementRenderUtils.getBookmark( element );

            int alignment = ElementRenderUtils.getAlignment( element );
            TextBox box = new TextBox( element.getX(), element.getY(), element.getWidth(), fieldHeight, singleLine, adornment,
                                       alignment, clockwiseRotation, xAnchor, hrefKey, bmk, false );
            elements.add( box );
            elements.add( textHolder );
            elements.add( ElementEnd.INSTANCE );
        }
        else if( container != null )
        {
            elements.add( container );
            if( textHolder == null || ElementRenderUtils.isHidden( element ) )
            {
                // add an empty element
                container.setAdornment( emptyAdornment );
            }
            else
            {
                elements.add( textHolder );
            }
            elements.add( FieldEnd.INSTANCE );
        }
        else
        {
            // No typed holder and no container: -1 tells writeField to fall back to writeElement.
            return -1;
        }
        return bottomY;
    }

    /**
     * Reads the formatted field value. It returns null when the value is suppressed as a
     * duplicate. Evaluation errors are reported and rethrown. An access denial propagates. Any
     * other ReportException becomes the value as its message text.
     */
    private Object readFieldValue( FieldElementRef fieldRef )
                                                              throws ReportException, ElementEvaluationException
    {
        Object value = null;
        FieldElement element = fieldRef.getElement();
        try
        {
            Field field = element.getField();
            Object v = renderContext.getFieldData().getFieldText( field );
            value = PropertyEvaluator.evalObjectPropertyWithNullPossible( element.getManualFormatFormula(), v, field );
        }
        catch( ElementEvaluationException ce )
        {
            // add the source of this problem.
            ce.setSource( element );
            renderContext.reportError( element, ce );
            throw ce;
        }
        catch( AccessDeniedException ex )
        {
            throw ex;
        }
        catch( ReportException e )
        {
            value = e.getMessage();
        }

        // A suppressed duplicate is returned as null, the same as a suppressed value, so callers
        // write nothing.
        if( ElementRenderUtils.isSuppressIfDuplicated( element ) )
        {
            // suppress the value if it equals the previous value
            if( 0 == renderContext.getEngine().getValueComparator().compare( fieldRef.getPreviousValue(), value ) )
            {
                return null;
            }
        }
        return value;
    }

    @Override
    void drawChunk( @Nonnull Chunk ce, int x, int y, int anchor )
    {
        // With a 180 degree rotation, text chunks are placed from their right end, so x moves by
        // the chunk width. For example, x=100 with width 400 becomes 500. Other chunk types keep x
        // as given.
        if( rotated && ce instanceof TextChunk )
        {
            x += ce.getWidth();
        }
        if( ce instanceof TextChunk )
        {
            textChunkSplitter.addChunk( (TextChunk)ce, x, y, anchor, renderContext );
        }
        else
        {
            elements.add( new ChunkElement( ce, x, y, anchor ) );
        }
    }

    @Override
    void drawImage( final Image image, byte[] data, String imageFormat, Rectangle dest, Rectangle srcParam, Adornment a, String hrefKey,
                    String preferredFormat, String bmk )
    {
        elements.add( new ImageElement( image, data, imageFormat, dest, srcParam, a, hrefKey, preferredFormat, bmk ) );
    }

    @Override
    TextFrame addFrame( int sectionX, int sectionY, int sectionX2, int sectionY2, Adornment a, BufferedGraphics2D fontGraphics,
                        String hrefKey, String bmk )
    {
        TextFrame frame = new TextFrame( sectionX, sectionY, sectionX2, sectionY2, a, fontGraphics, hrefKey, bmk );
        elements.add( frame );
        return frame;
    }

    @Override
    void addTextBox( int x, int y, int w, int h, String hrefKey, String bmk )
    {
        // All four values are multiplied by 15 before storing. For example, x=10, w=20 is stored
        // as x=150, w=300.
        elements.add( new TextBox( x * 15, y * 15, w * 15, h * 15, false, emptyAdornment, 1, 0, 0,
                                   hrefKey, bmk, false ) );
        elements.add( ElementEnd.INSTANCE );
    }

    @Override
    void updateFrame( @Nonnull TextFrame textFrame, @Nonnull Element element, int newHeight )
    {
        String hrefKey = ElementRenderUtils.getHyperlink( element );
        String bmk = ElementRenderUtils.getBookmark( element );
        Adornment adornment = renderContext.getAdornment( (BorderProperties)element );
        textFrame.setBounds( element.getX(), element.getY(), element.getWidth(), newHeight, adornment, 0, hrefKey, bmk );
    }

    @Override
    void onBeforeRender()
    {
    }

    @Override
    void onAfterRender()
    {
    }
}
