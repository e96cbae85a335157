/*
 * Lays out the text of text elements and field elements as lines of chunks, returns the resulting
 * height, and saves resume state when the text does not fit the available size. layoutElement
 * chooses the path: field elements in interpretation mode 3 go to a RichHtmlLayouter, and every
 * other element goes through layoutElementContent, which feeds text into one shared LineBuilder
 * built over a chain of ChunkElement, SimpleChunkLayouter and ParagraphBuilder. When a
 * ChunkOverflowException stops the layout, the pending chunk, remaining text and paragraph and
 * part indices are stored in the element's LayoutState, and the next layoutElement call on that
 * element resumes from them. writeTextElement must follow layoutElement for the same element,
 * because it depends on the interpretation mode and rich HTML layouter that call set. Clipping
 * listeners from the engine are told when a layout ends with text left over or an unfinished
 * markup layout.
 */
package com.inet.report;

import com.inet.config.ConfigKey;
import com.inet.config.ConfigValue;
import com.inet.font.layout.FontContext;
import com.inet.font.layout.FontLayout;
import com.inet.permissions.AccessDeniedException;
import com.inet.report.event.ClippingEvent;
import com.inet.report.event.ClippingListener;
import com.inet.report.formula.FormulaUtils;
import com.inet.report.layout.BasicMarkupLayout;
import com.inet.report.layout.ChunkElement;
import com.inet.report.layout.ChunkLayouter;
import com.inet.report.layout.ChunkOverflowException;
import com.inet.report.layout.HtmlMarkupLayout;
import com.inet.report.layout.LineBreakChunk;
import com.inet.report.layout.LineBuilder;
import com.inet.report.layout.MarkdownMarkupLayout;
import com.inet.report.layout.MarkupLayout;
import com.inet.report.layout.ParagraphSettings;
import com.inet.report.layout.RotatedFontLayout;
import com.inet.report.layout.SimpleChunkLayouter;
import com.inet.report.layout.TextChunk;
import com.inet.report.layout.richhtml.DefaultRichHtmlLayouter;
import com.inet.report.layout.richhtml.HtmlLayouter;
import com.inet.report.layout.richhtml.RichHtmlLayouter;
import com.inet.report.renderer.FontUtils;
import com.inet.report.renderer.RendererUtils;
import com.inet.report.renderer.doc.DocPage;
import com.inet.report.renderer.doc.controller.DocReportController;

import java.util.ArrayList;

/**
 * This class is responsible for layouting text elements, or better: it is
 * responsible for layouting text common to text elements, rich text and formula
 * fields.
 */
public class RichTextLayouter {
    /**
     * the configured compatibility level
     */
    public final static ConfigValue<Integer> compatibilityLevel = new ConfigValue<>( ConfigKey.COMPATIBILITY_LEVEL );

    /**
     * @param reportController the current report controller
     * @param elementLayouter  the text layout object
     * @param paragraphBuilder    the paragraph builder
     * @param textState          the text state
     * @param layouters the layouter chain
     */
    public RichTextLayouter( ReportController<?> reportController, ChunkElement elementLayouter, ParagraphBuilder paragraphBuilder, TextState textState,
                             ChunkLayouter[] layouters ) {
        // In create, elementLayouter and paragraphBuilder are also entries of the layouters array,
        // so the instances handed to the LineBuilder are the same ones this class later asks for
        // heights, offsets and text.
        this.reportController = reportController;
        this.elementLayouter = elementLayouter;
        this.paragraphBuilder = paragraphBuilder;
        this.textState = textState;
        this.layouters = layouters;

        // One LineBuilder serves every layout call on this instance; it gets the layouter chain
        // plus the layout flags and mode that textState holds at construction time.
        lineBuilder = new LineBuilder( layouters, textState.layoutFlags, textState.layoutMode );
    }

    /**
     * Create a default RichTextLayouter for simple text.
     *
     * @param reportController the current report controller
     * @return the created layouter.
     */
    public final static RichTextLayouter createDefault( ReportController<?> reportController ) {
        // A fresh TextState gives the chain its default layout flags and mode.
        return create( reportController, new TextState() );
    }

    /**
     * Create a RichTextLayouter.
     *
     * @param reportController the current report controller
     * @param textState the text state
     * @return the created layouter.
     */
    public final static RichTextLayouter create( ReportController<?> reportController, TextState textState ) {
        // Builds a new chain for every layouter, in the order ChunkElement, SimpleChunkLayouter,
        // ParagraphBuilder; this array order is the order the LineBuilder receives.
        ChunkElement elementLayouter = new ChunkElement( 1, true, 5 );
        ParagraphBuilder paragraphBuilder = new ParagraphBuilder();
        SimpleChunkLayouter chunkLayouter = new SimpleChunkLayouter();
        ChunkLayouter[] layouters = new ChunkLayouter[]{elementLayouter, chunkLayouter, paragraphBuilder};

        return new RichTextLayouter( reportController, elementLayouter, paragraphBuilder, textState, layouters );
    }

    /**
     * @return the line builder.
     */
    protected LineBuilder getLineBuilder() {
        return lineBuilder;
    }

    /**
     * Layout the given element.
     *
     * @param element         the element to layout
     * @param allowedWidth    available area width
     * @param allowedHeight   false, if the layout size should not be limited
     * @return the height of the layouted element
     * @throws ReportException
     *             if an error occurs
     */
    public final int layoutElement( Element element, int allowedWidth, boolean allowedHeight ) throws ReportException {
        // canGrow is read up front because beginElement needs it before any text is laid out.
        boolean canGrow = RendererUtils.isCanGrow( element );
        // The listener list is refreshed on every call; without a controller or engine the list
        // from an earlier call, or null, stays, and fireClippingEvents returns at once on null.
        if( reportController != null && reportController.getEngine() != null ) {
            clippingListeners = reportController.getEngine().getClippingListeners();
        }

        // Only type 36 is cast to FieldElement; every other element is later treated as Text by
        // layoutElementContent and fireClippingEvents.
        boolean isField = element.type == 36;
        if( isField ) {
            FieldElement fieldElement = ((FieldElement) element);
            // The mode is kept in a field because writeTextElement branches on it later, so it
            // must belong to the element that is written next.
            textInterpretationMode = TextInterpretationPropertiesUtils.evalTextInterpretation(
                fieldElement, reportController );
            // Mode 3 skips chunk layout entirely; the rich HTML layouter is created lazily on
            // first need and then reused for all later mode 3 fields of this instance.
            if( textInterpretationMode == 3 ) {
                if( richHtmlLayouter == null ) {
                    richHtmlLayouter = RichTextLayouter.createRichHtmlLayouter( reportController );
                }
                String text = formatFieldValue( fieldElement );
                // formatFieldValue returns null when the formatted value is null or a suppressed
                // duplicate; the element is then marked complete with height 0.
                if( text == null ) {
                    element.layoutValid = false;
                    return 0;
                }
                // The rich HTML layouter computes the height itself; layoutValid and layoutOffset
                // are left unchanged on this path.
                return richHtmlLayouter.layout( fieldElement, text, allowedWidth, reportController );
            }
        } else {
            // Resetting to 0 keeps writeTextElement from taking the rich HTML branch left over
            // from an earlier field.
            textInterpretationMode = 0;
        }
        // The size limit for the line builder starts as the element width and switches to the
        // element height when beginElement returns true.
        int height = element.getHeight();
        int width = element.getWidth();
        int layoutSize = width;
        int orientation = TextPropertyUtils.getOrientation( (TextProperties) element );
        // beginElement gets the allowed width, the text orientation, whether an earlier step is
        // being continued (layoutValid) and that step's offset.
        if( elementLayouter.beginElement( element, allowedWidth, orientation, element.layoutValid, canGrow, element.layoutOffset ) ) {
            layoutSize = height;
            if( width > allowedWidth ) {
                int widerWidth = width;
            }
        }
        // With allowedHeight false the limit becomes Integer.MAX_VALUE, so the given size never
        // stops the text.
        if( !allowedHeight ) {
            layoutSize = Integer.MAX_VALUE;
        }
        // Clears the paragraph builder so chunks of the previous element are not mixed into this
        // one.
        paragraphBuilder.reset();

        // layoutValid means "unfinished, continue next time": a completed element gets false and
        // offset 0, and an overflowing one gets true plus the ChunkElement's offset, which the
        // next call passes back to beginElement and which makes layoutElementContent restore the
        // saved state.
        boolean completed = layoutElementContent( element, layoutSize, isField );
        element.layoutValid = !completed;
        element.layoutOffset = completed ? 0 : elementLayouter.getLayoutOffset();
        // The height always comes from the ChunkElement, including 0 after setLayoutHeight( 0 ).
        return elementLayouter.getHeight();
    }

    /**
     * An HtmlLayouter is used only for a DocReportController whose writer format starts with "htm"
     * in any case and when the configured compatibility level is at least 21; every other case
     * gets a DefaultRichHtmlLayouter.
     */
    public static RichHtmlLayouter createRichHtmlLayouter( ReportController<?> reportController ) {
        if( reportController instanceof DocReportController && compatibilityLevel.get().intValue() >= 21
                && ((DocReportController) reportController).getDocumentWriter().getFormat().toLowerCase().startsWith( "htm" ) ) {
            return new HtmlLayouter( reportController );
        }
        // The DefaultRichHtmlLayouter receives the current DocPage only when that page reports
        // rich HTML support; otherwise, and for any other controller type, it receives null.
        DocPage docPage = null;
        if( reportController instanceof DocReportController ) {
            docPage = ((DocReportController) reportController).getDocPage();
            if( docPage != null && !docPage.supportsRichHtml() ) {
                docPage = null;
            }
        }
        return new DefaultRichHtmlLayouter( docPage );
    }

    /**
     * Store the given text into the text state.
     *
     * @param element
     *            the Element
     */
    public final void writeTextElement( Element element ) {
        // Mode 3 was set by layoutElement, which also created richHtmlLayouter in that case, so
        // this branch relies on layoutElement having run first for the same element.
        if( textInterpretationMode == 3
                && element instanceof FieldElement ) {
            richHtmlLayouter.write( (FieldElement)element, reportController );
            return;
        }
        // A ChunkOverflowException while reading or adding text is swallowed, so the method
        // returns normally with whatever was written before it.
        try {
            // readText receives the ChunkElement's current text offset, or 0 when there is no
            // ChunkElement.
            int textOffset = elementLayouter != null ? elementLayouter.getTextOffset() : 0;
            textState.readText( element, reportController, textOffset );
            paragraphBuilder.addText( textState );
        } catch( ChunkOverflowException e ) {
            // ignored
        } catch( OutOfMemoryError e ) {
            // Logged and rethrown, unlike the overflow, so the error still reaches the caller.
            BaseUtils.error( "OutOfMemoryError in RichTextLayouter.writeTextElement" );
            throw e;
        }

    }

    /**
     * layouts the text in the given text element
     *
     * @param element the Element to layout
     * @param allowedWidth the available layout size
     * @param isField             true if element is a FieldElement
     * @return true, if the element (text/field) is completed now (with this
     *         layout-step). false, if there is more to layout (textOverflow)
     */
    private final boolean layoutElementContent( Element element, int allowedWidth, boolean isField ) throws ReportException {
        // pendingLine becomes true only when a chunk saved by an earlier overflow is restored;
        // while true it blocks reformatting of the field and the alignment-change line break.
        boolean pendingLine = false;
        // The parameter holds the width, the height or Integer.MAX_VALUE, as chosen by
        // layoutElement.
        lineBuilder.setAvailableSize( allowedWidth );
        // restore
        String cachedText = null;
        int paragraphIndex = 0;
        int partIndex = 0;
        // State is restored only if the previous step ended in overflow (layoutValid true) and
        // left a LayoutState.
        if( element.layoutValid && element.layoutState != null ) {
            LayoutState state = element.layoutState;
            try {
                // The markup layout of the previous step is restored so its resume and layout
                // calls continue its partial work.
                elementLayout = state.elementLayout;
                if( state.pendingLine != null ) {
                    // The saved chunk is reset and put back first; an empty one is dropped for
                    // text elements but always re-added for fields.
                    state.pendingLine.resetLayout();
                    if( isField || !state.pendingLine.isEmpty() ) {
                        lineBuilder.addChunk( state.pendingLine );
                    }
                    // If re-adding the saved chunk already truncates, the element ends as clipped:
                    // indices reset, listeners notified and completion reported.
                    if( lineBuilder.truncated ) {

                        resetLayoutState( element );
                        lineBuilder.truncated = false;
                        fireClippingEvents( element, lineBuilder.getChunks(), elementLayout );
                        return true;
                    }
                    pendingLine = true;
                    // remainingText is the text after the saved chunk; it is processed in place of
                    // reformatting the original value.
                    cachedText = state.remainingText;
                }
            } catch( ChunkOverflowException e ) {
                // An overflow caused only by re-adding the saved chunk ends the element as
                // complete instead of saving a new state.
                return true;
            }
            // Indices are restored even without a pending line, so the paragraph loop continues at
            // the saved paragraph and part.
            paragraphIndex = state.paragraphIndex;
            partIndex = state.partIndex;
        }

        // lineBreakCount counts consecutive empty paragraphs, previousParagraph is the last
        // alignment used (-1 before any), and fontSize is the last known chunk size in twips (-1
        // when unknown).
        int lineBreakCount = 0;
        int previousParagraph = -1;
        int fontSize = -1;
        AbstractFontElement[] textList = null;
        try {
            if( isField ) {
                FieldElement fieldElement = (FieldElement) element;
                lineBuilder.setParagraphSettings( ParagraphSettings.forField( fieldElement ) );
                int horizontalAlingment = RendererUtils.getHorAlignment( fieldElement );
                // if formatting already happended reuse formatted data
                if( !pendingLine ) {
                    // Formatting happens only on a fresh start; when resuming, cachedText already
                    // holds the saved remaining text.
                    cachedText = formatFieldValue( fieldElement );
                    if( cachedText == null ) {
                        // nothing to print
                        elementLayouter.setLayoutHeight( 0 );
                    }
                    Field field = fieldElement.getField();
                    int fieldType = field.getValueType();
                    // Alignment 0 is replaced on a fresh start: for value type 6 or 7 it becomes
                    // 3, or 1 when field.type is 12; for any other value type it becomes 1.
                    // Example: value type 7 with field.type 5 gives 3.
                    if( horizontalAlingment == 0
                            && (fieldType == 6 || fieldType == 7) ) {
                        if( field.type != 12 ) {
                            horizontalAlingment = 3;
                        } else {
                            horizontalAlingment = 1;
                        }
                    } else if( horizontalAlingment == 0 ) {
                        horizontalAlingment = 1;
                    }
                }
                // The markup layout is cached on the field element; a new one is made when none
                // exists, or when the element has an interpretation formula and this is a fresh
                // start, while a resumed layout keeps its partial state.
                elementLayout = fieldElement.getMarkupLayout();
                if( elementLayout == null
                        || (fieldElement.getTextInterpretationFormula() != null && !pendingLine) ) {
                    elementLayout = createLayouter( textInterpretationMode );
                    fieldElement.setMarkupLayout( elementLayout );
                }

                // createLayouter returns null for modes it does not list, such as 0, and then the
                // plain text branch below is taken.
                if( elementLayout != null ) {
                    if( !pendingLine ) {
                        // Null or empty text finishes the element with height 0.
                        if( cachedText == null || cachedText.length() == 0 ) {
                            if( !pendingLine ) {
                                elementLayouter.setLayoutHeight( 0 );
                            }
                            return true;
                        }
                        // The font context and alignment are set on the line builder before init,
                        // which receives the field's font name, style, size, color and the
                        // resolved alignment.
                        lineBuilder.setFontContext( resolveFontContext( fieldElement, horizontalAlingment, reportController, cachedText,
                            TextPropertyUtils.getTextRotation( fieldElement ) ) );
                        lineBuilder.setAlignment( horizontalAlingment );

                        elementLayout.init( cachedText, FontUtils.getFontName( fieldElement ), FontUtils.getFontStyle( fieldElement ), fieldElement
                            .evalFontSize( reportController ),
                            fieldElement.evalForeColor( reportController ), horizontalAlingment );
                    } else if( cachedText != null && cachedText.length() > 0 ) {
                        // On resume, non-empty remaining text is handed to resume first; with
                        // empty remaining text only layout runs.
                        elementLayout.resume( lineBuilder, reportController, cachedText );
                    }
                    elementLayout.layout( lineBuilder, reportController );
                } else {
                    // Plain text path: the same empty-text rule applies, then the whole value is
                    // added in one addText call.
                    if( cachedText == null || cachedText.length() == 0 ) {
                        if( !pendingLine ) {
                            elementLayouter.setLayoutHeight( 0 );
                        }
                        return true;
                    }
                    lineBuilder.setFontContext( resolveFontContext( fieldElement, horizontalAlingment, reportController, cachedText,
                        TextPropertyUtils.getTextRotation( fieldElement ) ) );
                    lineBuilder.setAlignment( horizontalAlingment );

                    // The flags tell the line builder whether the displayed value has value type 6
                    // (see isTextValued) and whether the controller allows clipping this field.
                    lineBuilder.setTextValued( isTextValued( fieldElement ) );
                    lineBuilder.setAllowFieldClipping( reportController.isFieldClippingAllowed( fieldElement ) );
                    lineBuilder.setSingleText( true );
                    lineBuilder.addText( cachedText );
                }
                // On truncation the markup layout's accumulated shift and state are cleared so the
                // next use of this field starts fresh.
                if( lineBuilder.truncated ) {
                    resetLayoutState( element );
                    lineBuilder.truncated = false;
                    fireClippingEvents( element, lineBuilder.getChunks(), elementLayout );
                    if(elementLayout != null) {
                        elementLayout.resetShift(); //reset accumulated horizontal shift
                        elementLayout.reset();
                    }
                    return true;
                }
                // Closes the last line; an overflow here is also handled by the catch below.
                lineBuilder.finishLine();
            } else {
                // Text element path: paragraphs are processed in order, each one made of font
                // parts.
                Paragraph[] paragraphTexts = ((Text) element).paragraphs;
                // A horizontal alignment formula overrides the alignment of every paragraph; -1
                // means each paragraph keeps its own.
                boolean evalHorizontalAlingment = (element.getHorAlignFormula() != null);
                int horizontalAlingment = -1;
                if( evalHorizontalAlingment ) {
                    horizontalAlingment = RendererUtils.getHorAlignment( element );
                }
                // lineOverflow is set once an overflow is tolerated, after which parts are no
                // longer added or formatted; unchanged stays true only while every text and field
                // part equals its stored value.
                boolean lineOverflow = false;
                boolean unchanged = true;

                for( ; paragraphIndex < paragraphTexts.length; paragraphIndex++ ) {
                    // The paragraph's chunks are cached after it is finished unless a part is
                    // dynamic, a part is type 60, or resumed text was used.
                    boolean cacheLayout = true;
                    Paragraph paragraph = paragraphTexts[paragraphIndex];
                    lineBuilder.setParagraphSettings( ParagraphSettings.forParagraph( paragraph ) );

                    // Marks where this paragraph's chunks start in the builder's list, so only
                    // those chunks go into the cache.
                    int lineCount = lineBuilder.getChunks().size();
                    // reuse the cached chunks of the paragraph

                    if( paragraph.getChunkCache() != null
                            && paragraph.getChunkCache().size() > 0 ) {
                        for( TextChunk chunk : (ArrayList<TextChunk>) paragraph.getChunkCache() ) {
                            FontContext fontContext = chunk.getFontContext();
                            if( fontContext != null ) {
                                fontSize = fontContext.getFontLayout().getSizeTwips();
                            }
                            lineBuilder.addChunk( chunk );
                        }
                        lineBreakCount = 0;

                        if( lineBuilder.isFull() ) {
                            break;
                        }
                        continue;
                    }
                    textList = paragraph.parts;

                    //ignore trailing break elements!
                    if( textList.length > 0 && textList[textList.length - 1].text != null
                            && textList[textList.length - 1].text.equals( "" ) ) {
                        if( textList[textList.length - 1].getHeight() == 0
                                || textList[textList.length - 1].getHeight() == fontSize ) {
                            //we remove the placeholder, because it has no width
                            AbstractFontElement[] newTextList = new AbstractFontElement[textList.length - 1];
                            System.arraycopy( textList, 0, newTextList, 0, textList.length - 1 );
                            textList = newTextList;
                        } else {
                            //we set a text, because it has a width
                            textList[textList.length - 1].text = " ";
                            fontSize = textList[textList.length - 1].lineSize;
                        }

                    }
                    // The formula alignment, when evaluated, replaces the paragraph's own.
                    int paragraphAlignment = paragraph.alignment;
                    if( horizontalAlingment > -1 ) {
                        paragraphAlignment = horizontalAlingment;
                    }
                    //Ok, the following case occurs:
                    //
                    //Text
                    //
                    // In that case we have one empty paragraph which should not be counted as two CR's
                    if( textList.length == 0 || (textList.length == 1 && textList[0].text != null
                            && (textList[0].text.length() == 0 || textList[0].text.equals( "\r" ) || textList[0].text.equals( "\n" )
                                    || textList[0].text.equals( "\r\n" ))) ) {
                        // A paragraph with no parts, or one part that is empty or just CR, LF or
                        // CRLF, only adds to the count; the breaks are emitted when the next
                        // non-empty paragraph arrives.
                        lineBreakCount += 1;
                    } else {
                        // For pending empty paragraphs one break is added with the new alignment,
                        // marked as first line if no chunk precedes it, and the loop below adds
                        // one per further empty paragraph. Example: count 2 gives one break here
                        // and one in the loop.
                        if( lineBreakCount >= 1 ) {
                            lineBuilder.setAlignment( paragraphAlignment );
                            LineBreakChunk newLine = lineBuilder.addLineBreak(); // line break
                            if( lineBuilder.getChunks().size() == 0 ) {
                                newLine.setFirstLine( true );
                            }
                            if( lineBuilder.truncated ) {
                                resetLayoutState( element );
                                lineBuilder.truncated = false;
                                fireClippingEvents( element, lineBuilder.getChunks(), elementLayout );
                                return true;
                            }
                        } else if( paragraphAlignment != previousParagraph && paragraphIndex != 0 && !pendingLine ) {
                            //the alignment changed, so we add an alignment changing line break
                            lineBuilder.setAlignment( paragraphAlignment );
                            // Without pending empty paragraphs, an alignment different from the
                            // previous paragraph's, except on the first paragraph or when
                            // resuming, adds a break marked as alignment changer.
                            LineBreakChunk newLine = lineBuilder.addLineBreak();
                            if( lineBuilder.truncated ) {
                                resetLayoutState( element );
                                lineBuilder.truncated = false;
                                fireClippingEvents( element, lineBuilder.getChunks(), elementLayout );
                                return true;
                            }
                            newLine.setAlignmentChanger( true );
                            newLine.setLineBreak( true );
                        }
                        // Each break is checked for truncation right away so clipping ends the
                        // element at once.
                        while( lineBreakCount > 1 ) {
                            LineBreakChunk newLine = lineBuilder.addLineBreak();
                            if( lineBuilder.truncated ) {
                                resetLayoutState( element );
                                lineBuilder.truncated = false;
                                fireClippingEvents( element, lineBuilder.getChunks(), elementLayout );
                                return true;
                            }
                            newLine.setLineBreak( true );
                            lineBreakCount -= 1;
                        }
                        // The count is cleared only after a non-empty paragraph has emitted its
                        // breaks.
                        lineBreakCount = 0;
                    }
                    // Remembered so the next paragraph can detect an alignment change.
                    previousParagraph = paragraphAlignment;

                    // Parts start at the restored index on resume and at 0 otherwise.
                    for( ; partIndex < textList.length; partIndex++ ) {
                        AbstractFontElement textPart = textList[partIndex];

                        if( textPart.isDynamic() || textPart.type == 60 ) {
                            cacheLayout = false;
                        }
                        // Resumed text is used once in place of this part's own value, after
                        // stripping leading chars up to and including space; the part is neither
                        // reread nor reformatted.
                        if( pendingLine && cachedText != null ) {
                            // continue with the remaining text without its leading whitespace
                            int start;
                            for( start = 0; start < cachedText.length() && cachedText.charAt( start ) <= ' '; start++ ) {
                            }
                            cachedText = cachedText.substring( start );
                            pendingLine = false;
                            cacheLayout = false;
                        } else {
                            pendingLine = false;
                            switch( textPart.type ) {
                            // Text parts use their literal text; a null text is logged and the
                            // part skipped, including its font and addText steps.
                            case 59:
                                cachedText = textPart.text;
                                if( cachedText == null ) {
                                    BaseUtils.warning( "text part #" + partIndex + " was null!" );
                                    continue;
                                }
                                int end = -1;
                                // remove chars from cached line-breaks
                                while( (end = cachedText.indexOf( '\r' )) != -1 ) {
                                    if( end == cachedText.length() - 1 ) {
                                        cachedText = cachedText.substring( 0, end );
                                        break;
                                    }
                                    cachedText = cachedText.substring( 0, end )
                                        + cachedText.substring( end + 1, cachedText.length() );
                                }
                                // A NullPointerException from the formula context comparator falls
                                // back to FormulaUtils.compare; any difference clears unchanged,
                                // and the part keeps both its previous and new value.
                                try {
                                    if( 0 != reportController.getFormulaContext().getValueComparator().compare( textPart.value, cachedText ) ) {
                                        unchanged = false;
                                    }
                                } catch( NullPointerException npe ) {
                                    if( 0 != FormulaUtils.compare( textPart.value, (Object) cachedText ) ) {
                                        unchanged = false;
                                    }
                                }
                                textPart.previousValue = textPart.value;
                                textPart.value = cachedText;
                                break;

                            case 60:
                                // Field parts need a field; a missing one is reported as an
                                // illegal state.
                                if( textPart.getField() == null ) {
                                    throw new IllegalStateException( "text.field==null" );
                                }
                                try {
                                    // The current field value is fetched, compared with the stored
                                    // one the same way as text, then formatted unless an overflow
                                    // was already tolerated.
                                    Object obj = reportController.getFieldValueProvider().getFieldValueByField( false,
                                        textPart.getField() );
                                    try {
                                        if( 0 != reportController.getFormulaContext().getValueComparator().compare( textPart.value, obj ) ) {
                                            unchanged = false;
                                        }
                                    } catch( NullPointerException npe ) {
                                        if( 0 != FormulaUtils.compare( textPart.value, obj ) ) {
                                            unchanged = false;
                                        }
                                    }
                                    textPart.previousValue = textPart.value;
                                    textPart.value = obj;
                                    if( !lineOverflow ) { //don't format again.
                                        cachedText = ((FieldPart) textPart).format( reportController, obj );
                                    }
                                } catch( ReportFieldException e ) {
                                    // The controller's field error handler decides: null sets
                                    // height 0 and rethrows, anything else is shown as its string.
                                    e.setElement( element );
                                    Object o = reportController.handleFieldError( element, e );
                                    if( o == null ) {
                                        elementLayouter.setLayoutHeight( 0 );
                                        throw e;
                                    }
                                    cachedText = o.toString();

                                } catch( ReportException e ) {
                                    // Any other ReportException puts its message into the text.
                                    cachedText = e.getMessage();
                                }
                                break;

                            default:
                                // Parts of any other type show the literal "Error".
                                cachedText = "Error";
                                break;
                            }// end switch
                        }
                        // Each part gets its own font context, built with the paragraph's
                        // alignment and the element's rotation.
                        lineBuilder.setFontContext( resolveFontContext( textPart, RendererUtils
                            .getParagraphAlignment( paragraphTexts[paragraphIndex] ), reportController, cachedText,
                            TextPropertyUtils.getTextRotation( (TextProperties) element ) ) );
                        lineBuilder.setAlignment( paragraphAlignment );
                        if( !lineOverflow ) {
                            try {
                                // Empty text is skipped, and for text parts a lone CR, LF or CRLF
                                // too, since paragraphs already break lines; field parts add even
                                // those.
                                if( cachedText.length() > 0
                                        && (textPart.type == 60 || (!cachedText.equals( "\r" )
                                                && !cachedText.equals( "\n" ) && !cachedText.equals( "\r\n" ))) ) {
                                    lineBuilder.addText( cachedText );
                                }
                                if( lineBuilder.truncated ) {
                                    resetLayoutState( element );
                                    lineBuilder.truncated = false;
                                    fireClippingEvents( element, lineBuilder.getChunks(), elementLayout );
                                    return true;
                                }
                            } catch( ChunkOverflowException e ) {
                                // Overflow is tolerated only for suppress-if-duplicated elements
                                // that cannot grow; the remaining parts are then still compared
                                // but not added. In every other case the exception reaches the
                                // outer catch, which saves the resume state.
                                if( !RendererUtils.isSuppressIfDuplicated( element )
                                        || RendererUtils
                                            .isCanGrow( element ) ) {
                                    throw e;
                                }
                                //try line overflow action
                                lineOverflow = true;
                            }

                        }
                    }
                    lineBuilder.finishLine();
                    // The cache holds a copy of this paragraph's chunks, from lineCount to the end
                    // of the list.
                    if( cacheLayout ) {
                        paragraph.setChunkCache( new ArrayList<>( lineBuilder.getChunks().subList( lineCount, lineBuilder.getChunks().size() ) ) );
                    }
                    if( lineBuilder.truncated ) {
                        resetLayoutState( element );
                        lineBuilder.truncated = false;
                        fireClippingEvents( element, lineBuilder.getChunks(), elementLayout );
                        return true;
                    }
                    // The next paragraph starts with its first part.
                    partIndex = 0;

                    //save the font size of the last LineChunk for line breaks.
                    ArrayList lineChunks = lineBuilder.getChunks();
                    // The last chunk's font size in twips is kept for the trailing placeholder
                    // check of the next paragraph.
                    if( lineChunks.size() > 0 ) {
                        FontContext fontContext = ((TextChunk) lineChunks.get( lineChunks.size() - 1 )).getFontContext();
                        if( fontContext != null ) {
                            fontSize = fontContext.getFontLayout().getSizeTwips();
                        }
                    }
                }// end for each paragraph
                // For suppress-if-duplicated elements, when every part equals its previous value
                // and nothing is pending, nothing is printed and the height becomes 0.
                if( unchanged && !pendingLine && RendererUtils.isSuppressIfDuplicated( element ) ) {
                    elementLayouter.setLayoutHeight( 0 );
                    return true;
                }
            }
            // Normal completion: indices reset, truncation flag cleared and listeners notified
            // when text was left over.
            resetLayoutState( element );
            lineBuilder.truncated = false;
            fireClippingEvents( element, lineBuilder.getChunks(), elementLayout );

            return true;
        } catch( ChunkOverflowException e ) {
            // With clipOverflow the overflow counts as done: the rest is dropped and listeners get
            // the clipped text.
            if( element.clipOverflow ) {
                resetLayoutState( element );
                fireClippingEvents( element, lineBuilder.getChunks(), elementLayout );
                return true;
            }

            // The element's existing state object is reused, or a new one attached.
            LayoutState state;
            if( element.layoutState == null ) {
                state = element.layoutState = new LayoutState();
            } else {
                state = element.layoutState;
            }
            state.elementLayout = elementLayout;
            //reset the state that existed before this element
            if( element.isKeepTogether( reportController ) && RendererUtils.isCanGrow( element )
                && !element.layoutValid && reportController.currentArea.getType() != 0
                && reportController.getCurrentPage() > reportController.firstPage ) {
                // A keep-together element that can grow, overflowing on its first step in an area
                // of type other than 0 past the first page, is undone: state emptied, height 0,
                // value restored, ChunkElement rolled back, so the next call starts the element
                // from the beginning.
                state.pendingLine = null;
                state.paragraphIndex = 0;
                state.partIndex = 0;
                state.remainingText = "";
                elementLayouter.setLayoutHeight( 0 );
                element.value = element.previousValue;
                elementLayouter.rollback(); //remove all changes.

                if( elementLayout != null ) {
                    elementLayout.reset();
                    elementLayout.resetShift();
                }
                return false;
            }

            // we store the state, to be able to continue this text afterwards
            state.pendingLine = e.getPendingChunk();
            state.pendingLine.setContinued( true );

            // For fields only the pending chunk and remaining text are saved; the indices matter
            // only for text elements.
            String tmpRemainingText = lineBuilder.getRemainingText();
            if( !isField ) {
                // If all parts of the paragraph were processed, the next step starts at the next
                // paragraph without remaining text; empty remaining text is stored as null so
                // resume does not take the stripped-text branch.
                if( textList != null && partIndex >= textList.length ) {
                    // already processed all elements, increase index
                    partIndex = 0;
                    paragraphIndex += 1;
                    tmpRemainingText = null;
                } else if( !isField && tmpRemainingText.length() == 0 ) {
                    tmpRemainingText = null;
                }
                state.partIndex = partIndex;
                state.paragraphIndex = paragraphIndex;
            }
            // Returning false makes layoutElement keep layoutValid true and record the current
            // offset.
            state.remainingText = tmpRemainingText;
            return false;
        }
    }

    /**
     * Checks if the displayed field, or the field of a customized group name, has the value type 6.
     *
     * @param fieldElement the field element
     * @return true if the value type is 6
     */
    private static boolean isTextValued( FieldElement fieldElement ) {
        // For group fields, custom name setting 1 uses the group's name database field and 2 its
        // name formula; any other setting checks the group field itself, and a null field gives
        // false.
        Field currentField = fieldElement.getField();
        if( currentField instanceof GroupField ) {
            switch( ((GroupField) currentField).getGroup().getCustomizeGroupNameField() ) {
            case 1: {
                currentField = ((GroupField) currentField).getGroup().getGroupNameDbField();
                break;
            }
            case 2: {
                currentField = ((GroupField) currentField).getGroup().getGroupNameFormula();
                break;
            }
            }
        }
        return currentField != null && currentField.getValueType() == 6;
    }

    /**
     * @param fieldElement the field element
     * @return the calculated String or null if nothing is to print
     * @throws ReportException if an error occurs
     */
    String formatFieldValue( FieldElement fieldElement ) throws ReportException {
        // Gets the raw field text, applies the manual format formula, returns Strings as they are,
        // null as null, and formats other values; a null format result becomes "No Data".
        String result;
        Object fieldObject = null;
        try {
            // fieldObject is kept apart from the formatted result because the duplicate check
            // below compares raw values.
            fieldObject = reportController.getFieldValueProvider().getFieldText( fieldElement.getField() ); // this may throw
            //ReportFieldException

            // evaluate the formatting
            Object valueToFormat = RenderState.evalObjectPropertyWithNullPossible(
                fieldElement.getManualFormatFormula(), fieldObject, fieldElement.getField() );

            if( valueToFormat instanceof String ) {
                result = (String) valueToFormat;
            } else if( valueToFormat == null ) {
                //Nothing to print
                return null;
            } else {
                result = fieldElement.format( reportController, valueToFormat );
            }
            if( result == null ) {
                result = "No Data";
            }
        } catch( ReportFieldException e ) {
            // The field error handler decides: null sets height 0 and rethrows, any other result
            // is printed as its string.
            e.setElement( fieldElement );
            Object o = reportController.handleFieldError( fieldElement, e );
            if( o == null ) {
                elementLayouter.setLayoutHeight( 0 );
                throw e;
            }
            result = o.toString();
        } catch( AccessDeniedException e ) {
            // Rethrown so access errors never turn into printed text like other ReportExceptions.
            throw e; // don't suppress AccessDeniedExceptions!
        } catch( ReportException e ) {
            result = e.getMessage();
        }

        // an unchanged value is not printed again
        if( RendererUtils.isSuppressIfDuplicated( fieldElement ) ) {
            boolean cacheLayout = false;
            try {
                cacheLayout = false | (0 != reportController.getFormulaContext().getValueComparator().compare( fieldElement.value, fieldObject ));
            } catch( NullPointerException npe ) {
                cacheLayout = false | (0 != FormulaUtils.compare( fieldElement.value, fieldObject ));
            }
            if( !cacheLayout ) {
                return null;
            }
        }
        // value and previousValue are updated only when a text is returned.
        fieldElement.previousValue = fieldElement.value;
        fieldElement.value = fieldObject;
        return result;
    }

    /**
     * Evaluate the new layouter.
     * 
     * @param textInterpretationMode The textInterpretation mode
     * @return the layouter or null for no layout. Layouter must create new instances for each call.
     */
    static MarkupLayout createLayouter( int textInterpretationMode ) {
        // Modes 2 and 3 share HtmlMarkupLayout, modes 4 and 5 select the two Markdown flavors, and
        // any unlisted mode returns null so the caller adds plain text.
        switch( textInterpretationMode ) {
            case 1:
                return new BasicMarkupLayout();
            case 2:
            case 3:
                return new HtmlMarkupLayout();
            case 4:
                return new MarkdownMarkupLayout( MarkdownMarkupLayout.Flavor.COMMONMARK );
            case 5:
                return new MarkdownMarkupLayout( MarkdownMarkupLayout.Flavor.COWORK );
        }
        return null;
    }

    /**
     * Fires Events to ClippingListeners.
     *
     * @param element Currently Layouted Element
     * @param lineChunks currently layouted line chunks
     * @param layout currently used layout
     */
    private void fireClippingEvents( Element element, ArrayList<?> lineChunks, MarkupLayout layout ) {
        // Without listeners no text is rebuilt.
        if( clippingListeners == null ) {
            return;
        }
        // Rebuilds the full text: text elements join their text parts and freshly formatted field
        // parts, and fields format their current value; a failing part or field becomes " ERROR ".
        StringBuilder allText = new StringBuilder();
        String field;
        if( element.type != 36 ) {
            Paragraph[] pars = ((Text) element).paragraphs;
            for( int text = 0; text < pars.length; text++ ) {
                AbstractFontElement[] chunk = pars[text].parts;
                for( int part = 0; part < chunk.length; part++ ) {
                    try {
                        if( chunk[part].type == 59 ) {
                            allText.append( chunk[part].text );
                        } else if( chunk[part].type == 60 ) {
                            allText.append( ((FieldPart) chunk[part]).format( reportController,
                                reportController.getFieldValueProvider().getFieldValueByField( false,
                                    chunk[part].getField() ) ) );
                        }
                    } catch( ReportException e ) {
                        allText.append( " ERROR " );
                    }
                }
            }
            field = allText.toString();
        } else {
            try {
                FieldElement fieldElement = ((FieldElement) element);
                field = fieldElement.format(
                    reportController,
                    reportController.getFieldValueProvider().getFieldValueByField( false,
                        fieldElement.getField() ) );

            } catch( ReportException e ) {
                field = " ERROR ";
            }
        }
        // The fitting text is every chunk passed in, joined in list order.
        String fittingText = "";
        for( int text = 0; text < lineChunks.size(); text++ ) {
            TextChunk chunk = (TextChunk) lineChunks.get( text );
            fittingText += chunk.getText();
        }
        // An event is fired only if the line builder has text left over or the markup layout is
        // not finished, so fully fitting text causes no event.
        if( !lineBuilder.getRemainingText().equals( "" ) || (layout != null && !layout.isFinished()) ) {
            ClippingEvent event = new ClippingEvent( element, field, fittingText );
            for( ClippingListener listener : (ArrayList<ClippingListener>) clippingListeners ) {
                listener.clippingOnElement( event );
            }
        }
    }

    private final FontContext resolveFontContext( AbstractFontElement element, int horizontalAlignment,
                                                  ReportController<?> reportController, String cachedText, int rotation )
            throws ReportException {
        // The element's cached context is reused when the controller finds its font suitable for
        // this text.
        FontContext context = element.getFontContext();
        if( context != null && reportController.isFontSuitable( cachedText, context ) ) {
            currentFontContext = context;
            return context;
        }
        int fontSize = element.evalFontSize( reportController );
        // Otherwise a font layout is created for the element's font name, evaluated size, style
        // and the text itself.
        FontLayout font = reportController.createFontLayout( FontUtils.getFontName( element ), fontSize,
            FontUtils.getFontStyle( element ), cachedText );
        // Rotations 1, 2 and 3 wrap the layout in a RotatedFontLayout; any other value leaves it
        // unrotated.
        if( rotation == 2 || rotation == 1
                || rotation == 3 ) {
            // rotated text needs a rotated font layout
            font = new RotatedFontLayout( font, rotation );
        }
        int foreColor = element.evalForeColor( reportController );
        // The last context built is reused when it equals the new font, color, alignment and size,
        // so consecutive parts with the same font share one instance.
        if( currentFontContext == null
                || !currentFontContext.equals( font, foreColor, horizontalAlignment, fontSize ) ) {
            currentFontContext = new FontContext( font, foreColor, fontSize );
        }
        // The result is cached on the element for the suitability check of the next call.
        element.setFontContext( currentFontContext );
        return currentFontContext;
    }

    /**
     * Reset the layout states, so the next element started at beginning.
     *
     * @param element the element
     */
    private final void resetLayoutState( Element element ) {
        // Only the offset and indices are cleared; pendingLine and remainingText stay in the state
        // object.
        element.layoutOffset = 0;
        LayoutState state = element.layoutState;
        if( state == null ) {
            return;
        }
        state.paragraphIndex = 0;
        state.partIndex = 0;
    }

    /**
     * Get the layout state for this element. Also null can be returned if no
     * state is known.
     *
     * @param element
     *            the element
     * @return the last state or null
     */
    public final static LayoutState getLayoutState( Element element ) {
        return element.layoutState;
    }

    /**
     * Method to set the layout state to use a different one.
     *
     * @param element
     *            the element
     * @param layoutState the layout state
     */
    public final static void setLayoutState( Element element, LayoutState layoutState ) {
        element.layoutState = layoutState;
    }

    /**
     * Determines if the element layout is valid.<br>
     *
     * @param element
     *            the element
     * @return true if the layout is valid
     */
    public final static boolean isLayoutValid( Element element ) {
        return element.layoutValid;
    }

    /**
     * Defines if the element layout is valid. If not, the layout state is removed.
     *
     * @param element
     *            the element
     * @param layoutValid
     *            true if the layout is valid
     */
    public final static void setLayoutValid( Element element, boolean layoutValid ) {
        // Marking the layout invalid also drops the saved state, so the next layout cannot resume
        // from it.
        element.layoutValid = layoutValid;
        if( !layoutValid ) {
            element.layoutState = null;
        }
    }

    /**
     * Set per element by layoutElement, 0 for non-field elements, and read by writeTextElement.
     */
    private int textInterpretationMode;

    /**
     * Listeners from the engine; null when none were ever obtained.
     */
    private ArrayList<?> clippingListeners;

    protected final ReportController<?> reportController;

    /**
     * Decides whether height or width limits the layout and supplies heights, offsets and
     * rollback.
     */
    private final ChunkElement elementLayouter;

    private final ParagraphBuilder paragraphBuilder;// layout the paragraph

    /**
     * Chain handed to the LineBuilder, in the order set by create.
     */
    final ChunkLayouter[] layouters;

    private final LineBuilder lineBuilder;// line builder

    private final TextState textState;// helper class to read the text of an element

    /**
     * Current {@link MarkupLayout}, set during the execution of
     * {@link #layoutElement(Element, int, boolean)}
     */
    MarkupLayout elementLayout;

    /**
     * Layouter to use for rich HTML fields.
     */
    private RichHtmlLayouter richHtmlLayouter;
    /**
     * Last font context built by resolveFontContext, shared across parts and elements of this
     * instance.
     */
    private FontContext currentFontContext;
}
