package com.inet.report.renderer.docx.models;

import com.inet.font.layout.FontContext;
import com.inet.lib.util.StringFunctions;
import com.inet.report.BaseUtils;
import com.inet.report.renderer.doc.Adornment;
import com.inet.report.renderer.doc.TabStop;
import com.inet.report.renderer.docx.DocxUtils;
import com.inet.report.renderer.docx.files.FontsPart;
import com.inet.report.renderer.docx.files.NumberingPart;
import com.inet.report.renderer.docx.files.StylesPart;
import com.inet.report.renderer.docx.writers.DrawingWriter;
import com.inet.report.renderer.docx.writers.DrawingWriter.RunTarget;
import com.inet.report.renderer.docx.writers.ElementWriter;
import com.inet.shared.utils.MemoryStream;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Holds paragraph content.
 */
public class ParagraphWriter {
    /**
     * Writes WordprocessingML markup (w:p, w:r, w:t) straight into the run target. Runs are closed
     * lazily, so text is buffered until the style, shading, tabs or paragraph change.
     */
    private final RunTarget writer;
    /**
     * Byte count of the target when this writer was created. isEmpty compares against it, so
     * earlier content of the target does not count.
     */
    private final int initialSize;
    private final int posX;
    private final int posY;
    private final int width;
    private final int height;
    private final Adornment adornment;
    private final Rotation rotation;
    private final Hyperlink link;

    // Spacing info
    private int firstLineIndent = 0;
    private Indents indents = null;
    private Spacing spacing = null;

    // Pending run text and style
    private MemoryStream textBuffer = null;
    private RunStyle currentStyle = null;
    /**
     * Alignment codes: 1 left, 2 center, 3 right, 4 justified, as mapped to w:jc in openParagraph.
     */
    private int currentAlign = 1; // Default: left
    private final StylesPart styleFiles;
    private final NumberingPart numberingFiles;
    private ListState listState = null;
    /**
     * Set by setListLevel so that the next text opens a new paragraph carrying the list numbering.
     */
    private boolean pendingNewLine = false;
    private int pendingListLevel = 1;
    private boolean paragraphOpen = false;
    private int pendingTabs = 0;
    /**
     * Line breaks collected while no paragraph is open; they are written as w:br once the next
     * paragraph starts.
     */
    private int pendingBreaks = 0;
    private boolean firstParagraphDone = false;
    private boolean tabPending = false;
    private List<? extends TabStop> tabStops = Collections.emptyList();
    private boolean tabsDirty = false;
    /**
     * Offset of the last tab written on the current line; it is cleared at the end of the line and
     * after the next text.
     */
    private Optional<Integer> pendingTabOffset = Optional.empty();
    private Optional<Integer> pendingShading = Optional.empty();
    private boolean suppressStyle = false;
    /**
     * Set when a hyperlink is set before any run exists, so flushRun opens a run even if style and
     * shading are unchanged.
     */
    private boolean forceRunOpen = false;
    private String hyperlinkId = null;
    private String hyperlinkTarget = null;
    private int hyperlinkIndex = -1;
    private boolean hyperlinkOpen = false;

    private ParagraphWriter(int x, int y, int width, int height, Adornment adornment, Rotation rotation, Hyperlink link, StylesPart styleFiles,
            NumberingPart numberingFiles, RunTarget writer) {
        this.posX = x;
        this.posY = y;
        this.width = width;
        this.height = height;
        this.adornment = adornment;
        this.rotation = rotation;
        this.link = link;
        this.styleFiles = styleFiles;
        this.numberingFiles = numberingFiles;
        this.writer = writer;
        // Must follow the writer assignment, because isEmpty measures growth from this size.
        this.initialSize = writer.getSize();
    }

    /**
     * Creates a paragraph wrapper.
     *
     * @param x the X coordinate of the paragraph
     * @param y the Y coordinate of the paragraph
     * @param width the width of the paragraph
     * @param height the height of the paragraph
     * @param adornment the paragraph adornment
     * @param rotation the paragraph rotation
     * @param link the paragraph link
     * @param styleFiles the styles collection
     * @param numberingFiles the numbering collection
     * @param writer the run output target
     * @return the paragraph
     */
    public static ParagraphWriter create(int x, int y, int width, int height, Adornment adornment, Rotation rotation, Hyperlink link, StylesPart styleFiles, NumberingPart numberingFiles, RunTarget writer) {
        return new ParagraphWriter(x, y, width, height, adornment, rotation, link, styleFiles, numberingFiles, writer);
    }

    /**
     * Suppresses the pending run style for tab runs.
     *
     * @param suppressStyle {@code true} to suppress styles for pending tab runs
     */
    public void setSuppressStyle(boolean suppressStyle) {
        this.suppressStyle = suppressStyle;
    }

    /**
     * Flushes the paragraph state.
     */
    public void flush() throws IOException {
        // An empty paragraph returns early, so an open list state is kept rather than flushed.
        if (isEmpty()) {
            return;
        }
        // The paragraph is closed before the list state is flushed and dropped.
        closeParagraph();
        if (listState != null) {
            listState.flush();
            listState = null;
        }
    }

    /**
     * Flushes the pending text.
     */
    private void flushText() throws IOException {
        // Requires an open run, so textBuffer is non-null. Its bytes are already XML-encoded
        // UTF-8.
        int length = textBuffer.getLength();
        if (length == 0) {
            return;
        }
        byte[] buffer = textBuffer.getBuffer();
        // A leading or trailing space needs xml:space="preserve", otherwise consumers may drop it.
        // A byte check is enough because a space is a single byte in UTF-8.
        boolean needsPreserve = buffer[0] == ' ' || buffer[length - 1] == ' ';
        if (needsPreserve) {
            writer.append("<w:t xml:space=\"preserve\">");
        } else {
            writer.append("<w:t>");
        }
        textBuffer.writeTo(writer.getOutputStream());
        writer.append("</w:t>");
    }

    /**
     * Checks if the paragraph is empty.
     *
     * @return {@code true} if empty
     */
    public boolean isEmpty() {
        return writer.getSize() == initialSize;
    }

    /**
     * Sets paragraph spacing.
     *
     * @param firstLineIndent the indentation of the first line
     * @param leftIndent the left indentation
     * @param rightIndent the right indentation
     * @param spacingTwips the line spacing in twips, -1 if not defined
     * @param spacingMultiple the multiple line spacing, -1 if not defined
     */
    public void setSpacing(int firstLineIndent, int leftIndent, int rightIndent, int spacingTwips, double spacingMultiple) {
        // Zero or negative values mean no first-line indent; only positive indents are written.
        this.firstLineIndent = firstLineIndent > 0 ? firstLineIndent : 0;
        // Negative sides clamp to 0. When neither side is positive, no indent object is kept.
        if (leftIndent > 0 || rightIndent > 0) {
            int leftIndentVal = Math.max(leftIndent, 0);
            int rightIndentVal = Math.max(rightIndent, 0);
            this.indents = new Indents(leftIndentVal, rightIndentVal);
        } else {
            this.indents = null;
        }

        // Spacing in twips wins over a multiple; -1 for both leaves spacing undefined.
        if (spacingTwips >= 0) {
            this.spacing = Spacing.fromTwips(spacingTwips);
        } else if (spacingMultiple >= 0) {
            this.spacing = Spacing.fromMultiple(spacingMultiple);
        } else {
            this.spacing = null;
        }
    }

    /**
     * Sets the tab stops for the paragraph.
     *
     * @param tabStops the tab stops in twips
     */
    public void setTabStops(List<? extends TabStop> tabStops) {
        if (tabStops == null) {
            tabStops = Collections.emptyList();
        }
        // Only a real change marks the tabs dirty. A dirty flag makes the next openParagraph start
        // a new paragraph and write w:tabs.
        tabsDirty = !Objects.equals(this.tabStops, tabStops);
        this.tabStops = tabStops;
    }

    /**
     * Gets the tab stops for the paragraph.
     *
     * @return the tab stops in twips
     */
    public List<? extends TabStop> getTabStops() {
        // Read-only view over the stored list, not a copy.
        return Collections.unmodifiableList(tabStops);
    }

    /**
     * Modifies the vertical offset of the current style.
     *
     * @param offset the vertical offset
     */
    public void applyOffset(int offset) {
        // Without a current style the offset is ignored.
        if (currentStyle != null) {
            currentStyle = currentStyle.withOffset(offset);
        }
    }

    /**
     * Writes an image element into a paragraph.
     *
     * @param element the image element
     * @param writer the DrawingML writer
     */
    public void writeParagraph(ImageElement element, DrawingWriter writer) throws IOException {
        // Split into a run before adding the paragraph image
        flushRun(openParagraph(currentAlign, pendingNewLine, currentStyle), null, Optional.empty());
        // openParagraph returns true when it started a paragraph, which forces flushRun to close
        // the previous run and open a new one. The element is then written into that run.
        ElementWriter elementWriter = new ElementWriter(writer);
        elementWriter.writeElement(element, this.writer);
        // Subsequent images in the same paragraph shouldn't break
        pendingNewLine = false;
    }

    /**
     * Writes a metafile element into a paragraph.
     *
     * @param element the image element
     * @param writer the DrawingML writer
     */
    public void writeMetafile(ImageElement element, DrawingWriter writer) throws IOException {
        // Split into a run before adding the metafile image
        flushRun(openParagraph(currentAlign, pendingNewLine, currentStyle), null, Optional.empty());
        // Same split as in writeParagraph; the metafile element goes into the newly opened run.
        ElementWriter elementWriter = new ElementWriter(writer);
        elementWriter.writeMetafile(element, this.writer);
        // Subsequent images in the same paragraph shouldn't break
        pendingNewLine = false;
    }

    /**
     * Writes an image into a paragraph.
     *
     * @param image the image
     * @param imageWidth the pixel width of the image
     * @param imageHeight the pixel height of the image
     * @param align the image alignment
     * @param writer the DrawingML writer
     */
    public void writeImage(BufferedImage image, int imageWidth, int imageHeight, int align, DrawingWriter writer) throws IOException {
        // Under 270° rotation, left (1) and right (3) swap and justified (4) becomes right. Center
        // and all other codes stay as they are.
        if (this.rotation == Rotation.ROTATE_270) {
            switch (align) {
                case 1:
                    align = 3;
                    break;
                case 3:
                    align = 1;
                    break;
                case 4:
                    align = 3;
                    break;
                default:
                    break;
            }
        }

        // Split into a run before adding the paragraph image
        flushRun(openParagraph(align, pendingNewLine, currentStyle), null, Optional.empty());
        // The image carries the pending hyperlink target, which is null when no hyperlink is set.
        Hyperlink link = Hyperlink.of(hyperlinkTarget, null);
        ElementWriter elementWriter = new ElementWriter(writer);
        elementWriter.writeImage(null, image, imageWidth, imageHeight, rotation, link, this.writer);
        // Subsequent images in the same paragraph shouldn't break
        pendingNewLine = false;
    }

    /**
     * Closes the active paragraph and starts a new one.
     */
    public void endParagraph() throws IOException {
        // Only the first call on an empty writer is swallowed; later calls store breaks or close
        // paragraphs.
        if (!firstParagraphDone && isEmpty()) {
            firstParagraphDone = true;
            return; // don't start first paragraph with empty newline
        }
        if (paragraphOpen) {
            // Flush if anything is pending and close current paragraph
            closeParagraph();
         } else if (pendingNewLine) {
            // Flush style changes and close paragraph if a list item is pending
            flushRun(openParagraph(pendingListLevel, true, currentStyle), currentStyle, Optional.empty());
            closeParagraph();
            pendingNewLine = false;
        } else {
            // Otherwise, store line break for later
            pendingBreaks++;
        }
        // Pending tabs and the tab offset belong to the ended line and are discarded.
        pendingTabs = 0;
        pendingTabOffset = Optional.empty();
    }

    /**
     * Writes a tab.
     *
     * @param offset the tab stop value that is compared with the alignment of the following text
     */
    public void writeTab(int offset) throws IOException {
        // With no run yet, the tab is only counted and is written by the next flushRun.
        if (textBuffer == null) {
            pendingTabs++;
        } else {
            if (!pendingShading.isEmpty()) {
                // Tabs are written without the text background color
                // Reset run in this case
                flushText();
                writer.append("</w:r>");
                closeHyperlink();
                pendingShading = Optional.empty();
                textBuffer.reset();
                openRun(currentStyle, pendingShading);
            }
            // Flush pending text, append a tab and start a new run
            flushText();
            // The tab ends the current run. The run is reopened with the same style so that
            // following text is kept separate.
            writer.append("<w:tab/>");
            writer.append("</w:r>");
            closeHyperlink();
            textBuffer.reset();
            openRun(currentStyle, pendingShading);
        }
        // Store the tab stop for the next run
        pendingTabOffset = Optional.of(offset);
    }

    /**
     * Writes a piece of text.
     *
     * @param text the text
     */
    public void writeText(@Nonnull String text) {
        // Text is dropped until writeRun has opened a run.
        if (textBuffer == null) {
            return;
        }
        // If the text is empty, add a zero width space in front
        if (text.isEmpty()) {
            textBuffer.writeUTF8("\u200B"); // zero width space
        }
        // Text is encoded when buffered, so flushText copies the bytes without further escaping.
        textBuffer.writeUTF8(StringFunctions.encodeXML(text));
    }

    /**
     * Writes a piece of text with a particular style.
     *
     * @param text the text
     * @param context the font context
     * @param align the required text alignment
     * @param shading the background color number
     */
    public void writeRun(String text, FontContext context, int align, Optional<Integer> shading) throws IOException {
        RunStyle run = new RunStyle(context);
        // For example, a tab written with offset 3 followed by text with align 3 keeps the current
        // alignment, so no new paragraph is forced.
        if (currentAlign != align && pendingTabOffset.isPresent() && pendingTabOffset.get() == align) {
            // Keep the current alignment when the text follows a tab with the same value
            align = currentAlign;
        }
        if (pendingNewLine && pendingBreaks > 0) {
            // Turn one pending break into a paragraph of its own
            pendingBreaks--;
            // Reset list state so newly opened paragraph is not added to list
            ListState tempState = this.listState;
            this.listState = null;
            // pendingNewLine is true here, so a new paragraph is forced and flushRun writes the
            // remaining breaks into it. With 3 pending breaks, one becomes this paragraph and 2
            // become w:br.
            flushRun(openParagraph(align, pendingNewLine, run), run, shading);
            this.listState = tempState;
        }
        if (!pendingNewLine && this.listState != null && !paragraphOpen) {
            // Text in a list that does not start a new list item
            // Add an indenting tab stop at the indentation of the current list level
            int indent = NumberingPart.levelIndent(listState.getCurrentLevel().getIndex());
            List<TabStop> tabStops = new ArrayList<>();
            tabStops.add(new TabStop() {
                @Override
                public int getOffset() {
                    return indent;
                }

                @Override
                public int getAlignment() {
                    // 1 maps to a "start" tab in openParagraph.
                    return 1;
                }
            });
            // Replaces the paragraph's tab stops. tabPending makes flushRun emit one tab, so the
            // text starts at the level indent.
            this.tabStops = tabStops;
            this.tabsDirty = true;
            this.tabPending = true;
        }
        flushRun(openParagraph(align, pendingNewLine, run), run, shading);
        // The text is appended to the run that flushRun left open.
        textBuffer.writeUTF8(StringFunctions.encodeXML(text));
        // Later text continues the same list item instead of starting a new one.
        pendingNewLine = false;
        pendingTabOffset = Optional.empty();
    }

    /**
     * Encloses the paragraph.
     */
    private void closeParagraph() throws IOException {
        // A second call is a no-op. Clearing textBuffer makes writeText drop text and writeTab
        // count tabs until the next run.
        if (paragraphOpen) {
            flushText();
            writer.append("</w:r>");
            closeHyperlink();
            writer.append("</w:p>");
            textBuffer = null;
            pendingShading = Optional.empty();
            paragraphOpen = false;
        }
    }

    /**
     * Opens a new paragraph.
     *
     * @param align the text alignment
     * @param newLine {@code true} to start a new paragraph even if the current one could be reused
     * @param runStyle the font style
     * @return {@code true} if paragraph has been started, {@code false} in case the current paragraph hasn't been closed
     */
    private boolean openParagraph(int align, boolean newLine, @Nullable RunStyle runStyle) throws IOException {
        // Sampled before anything is written, so the first-line indent only goes to the first
        // paragraph of this writer.
        boolean isFirst = this.isEmpty();
        boolean alignChanged = align != this.currentAlign;
        // The open paragraph is reused unless a new line, an alignment change or new tab stops
        // require another. A false return lets flushRun keep the current run.
        if (!newLine && paragraphOpen && !alignChanged && !tabsDirty) {
            return false;
        }
        closeParagraph();
        boolean indentFirst = isFirst && (this.firstLineIndent > 0);
        String style = styleFiles.paragraphStyleId(indents, spacing);
        boolean justifyParagraph;
        switch (align) {
            case 2:
            case 3:
            case 4:
                justifyParagraph = true;
                break;
            default:
                justifyParagraph = false;
        }
        // The numbering reference is written only when a new list item starts.
        boolean paragraphListRef = (listState != null) && newLine;
        // Inside a list, a positive left indent is added to the level indent in w:ind.
        boolean addMargin = listState != null && indents != null && indents.getLeftIndent() > 0;
        boolean setTabs = tabsDirty && !tabStops.isEmpty();
        // Begin a new paragraph
        writer.append("<w:p>");
        if (style != null || indentFirst || justifyParagraph || paragraphListRef || setTabs || runStyle != null) {
            writer.append("<w:pPr>");
            // The properties follow the order of the schema: style, numbering, tabs, indent, alignment, run.
            if (style != null) {
                writer.append("<w:pStyle w:val=\"");
                writer.append(style);
                writer.append("\"/>");
            }
            if (paragraphListRef) {
                writer.append("<w:numPr>");
                writer.append("<w:ilvl w:val=\"");
                writer.append(String.valueOf(listState.getCurrentLevel().getIndex()));
                writer.append("\"/>");
                writer.append("<w:numId w:val=\"");
                writer.append(String.valueOf(listState.getNumId()));
                writer.append("\"/>");
                writer.append("</w:numPr>");
            }
            if (setTabs) {
                writer.append("<w:tabs>");
                for (TabStop stop : tabStops) {
                    // Tab alignment 2 maps to center, 3 to end, and any other value to start.
                    String val = "start";
                    int stopAlign = stop.getAlignment();
                    if (stopAlign == 2) {
                        val = "center";
                    } else if (stopAlign == 3) {
                        val = "end";
                    }
                    writer.append("<w:tab w:val=\"");
                    writer.append(val);
                    writer.append("\" w:pos=\"");
                    writer.append(String.valueOf(stop.getOffset()));
                    writer.append("\"/>");
                }
                writer.append("</w:tabs>");
            }
            if (indentFirst || addMargin) {
                writer.append("<w:ind");
                if (indentFirst) {
                    writer.append(" w:firstLine=\"");
                    writer.append(String.valueOf(firstLineIndent));
                    writer.append("\"");
                }
                if (addMargin) {
                    int indent = indents.getLeftIndent();
                    indent += NumberingPart.levelIndent(listState.getCurrentLevel().getIndex());
                    writer.append(" w:left=\"");
                    writer.append(String.valueOf(indent));
                    writer.append("\"");
                }
                writer.append("/>");
            }
            if (justifyParagraph) {
                if (align == 2) {
                    writer.append("<w:jc w:val=\"center\"/>");
                } else if (align == 3) {
                    writer.append("<w:jc w:val=\"right\"/>");
                } else if (align == 4) {
                    writer.append("<w:jc w:val=\"both\"/>");
                }
            }
            if (runStyle != null) {
                writer.append("<w:rPr>");
                writer.append("<w:rFonts w:ascii=\"");
                writer.append(StringFunctions.encodeXML(runStyle.getFontName()));
                writer.append("\"/>");
                writer.append("<w:sz w:val=\"");
                int pt = runStyle.getFontSize();
                // w:sz is in half-points: 12 pt becomes 24.
                writer.append(String.valueOf(pt * 2));
                writer.append("\"/>");
                writer.append("</w:rPr>");
            }
            writer.append("</w:pPr>");
        }
        // State is updated only when a paragraph was actually opened.
        currentAlign = align;
        paragraphOpen = true;
        tabsDirty = false;
        return true;
    }

    /**
     * Flushes pending text and sets a new style in case of style change, or when outputting a tab character.
     *
     * @param forceNewRun {@code true} will always start a new run, {@code false} will try and reuse the existing one
     * @param style the font style
     * @param shading the background color number
     */
    private void flushRun(boolean forceNewRun, @Nullable RunStyle style, Optional<Integer> shading) throws IOException {
        // The current run is kept when the paragraph was reused, style and shading are equal, and
        // no run is forced open.
        if (!forceNewRun && Objects.equals(style, this.currentStyle) && Objects.equals(shading, this.pendingShading) && !forceRunOpen) {
            return;
        }
        // A null buffer means no run is open in this paragraph.
        if (textBuffer != null) {
            // Write run out and reset the buffer
            flushText();
            writer.append("</w:r>");
            closeHyperlink();
            textBuffer.reset();
        } else {
            // First run is just setting it up
            textBuffer = new MemoryStream();
        }

        // Stored breaks go out only when a new paragraph was started. They use the previous style,
        // or else the incoming one, and are never shaded.
        if (forceNewRun && pendingBreaks > 0) {
            // Add stored break characters into a new run
            RunStyle breakStyle = this.currentStyle != null ? this.currentStyle : style;
            openRun(breakStyle, Optional.empty());
            for (int i = 0; i < pendingBreaks; i++) {
                writer.append("<w:br/>");
            }
            writer.append("</w:r>");
            closeHyperlink();
            pendingBreaks = 0;
        }

        if (tabPending) {
            pendingTabs++;
            tabPending = false;
        }
        // Stored tabs take the previous style unless styles are suppressed, and they never carry
        // shading.
        if (pendingTabs > 0) {
            // Add stored tabs into a new run
            RunStyle tabStyle = this.currentStyle != null ? this.currentStyle : style;
            if (suppressStyle) {
                tabStyle = null;
            }
            openRun(tabStyle, Optional.empty());
            for (int i = 0; i < pendingTabs; i++) {
                writer.append("<w:tab/>");
            }
            writer.append("</w:r>");
            closeHyperlink();
            pendingTabs = 0;
        }
        // Open a new run
        openRun(style, shading);
        // All fine, replace the current style and shading
        this.currentStyle = style;
        // Recorded after the run is opened so that the next call compares against it.
        this.pendingShading = shading;
    }

    /**
     * Opens a new run with the specified font style.
     *
     * @param style the font style
     */
    private void openRun(@Nullable RunStyle style, Optional<Integer> shading) throws IOException {
        // While a hyperlink is set, every run is wrapped on its own; each closing </w:r> is
        // followed by closeHyperlink.
        if (hyperlinkId != null) {
            writer.append("<w:hyperlink r:id=\"");
            writer.append(hyperlinkId);
            writer.append("\">");
            hyperlinkOpen = true;
        }
        // No w:rPr is written when there is nothing to set.
        if (style == null && shading.isEmpty()) {
            // No properties to apply
            writer.append("<w:r>");
            return;
        }
        writer.append("<w:r><w:rPr>");
        if (style != null) {
            // Inside a hyperlink the style variant for the hyperlink index is used
            style = hyperlinkId != null ? style.withIndex(hyperlinkIndex) : style;
            String styleId = styleFiles.runStyleId(style);
            writer.append("<w:rStyle w:val=\"");
            writer.append(styleId);
            writer.append("\"/>");
        }
        if (!shading.isEmpty()) {
            writer.append("<w:shd w:val=\"clear\" w:color=\"auto\" w:fill=\"");
            // The shading number is turned into a hex fill color.
            writer.append(DocxUtils.toHexColor(shading.get()));
            writer.append("\"/>");
        }
        writer.append("</w:rPr>");
    }

    /**
     * Sets the list style.
     */
    public void setList(BulletStyle bullet) throws IOException {
        // update runs first. If the level still has a different bullet, this list is flushed and
        // the parent continues with the new bullet.
        if (listState != null) {
            listState.update(bullet);
            if (listState.getCurrentLevel().getBullet() != bullet) {
                // Flush current list if there is a style change
                ListState parent = listState.getParent();
                listState.flush();
                listState = parent;
                listState.getCurrentLevel().setBullet(bullet);
            }
        } else {
            // The first bullet starts a list.
            listState = ListState.create(numberingFiles, bullet);
        }
    }

    /**
     * Sets the current list level.
     *
     * @param number the item number
     */
    public void setListLevel(int number, BulletStyle bullet, int prevIndex) throws IOException {
        if (listState == null) {
            // Begin list when lower level is used first
            setList(bullet);
        }
        // Numbering continues only with prevNumber + 1. A fresh level (0) adopts any number;
        // otherwise the list is flushed and the parent takes the number. After 3, item 4
        // continues, while item 1 restarts in the parent.
        int prevNumber = listState.getCurrentLevel().getCurrentNumber();
        if (number != prevNumber + 1) {
            if (prevNumber == 0) {
                listState.getCurrentLevel().setNumber(number);
            } else {
                // Flush current list if the numbering does not continue
                ListState parent = listState.getParent();
                listState.flush();
                listState = parent;
                listState.getCurrentLevel().setNumber(number);
            }
        }
        // The next text opens a new paragraph carrying the numbering reference.
        pendingNewLine = true;
        pendingListLevel = prevIndex;
        listState.getCurrentLevel().increment();
    }

    /**
     * Closes the current list state or an active sub-list.
     */
    public void endList() throws IOException {
        if (listState == null) {
            return;
        }
        // A nested level steps up one level. At the top level the whole list is flushed and
        // dropped.
        int currIndex = listState.getCurrentLevel().getIndex();
        if (currIndex > 0) {
            listState.ascend();
        } else {
            listState.flush();
            listState = null;
        }
    }

    /**
     * Sets pending hyperlink.
     */
    public void setHyperlink(@Nonnull String target, int colorIndex, @Nonnull FontsPart fontFiles) throws IOException {
        // The relationship id is registered through fontFiles and written as r:id on each run's
        // w:hyperlink.
        hyperlinkId = fontFiles.relationshipId(target);
        hyperlinkTarget = target;
        hyperlinkIndex = colorIndex;
        // With a run open, the run is split so that following text starts in the hyperlink.
        if (textBuffer != null) {
            flushText();
            writer.append("</w:r>");
            closeHyperlink();
            textBuffer.reset();
            openRun(currentStyle, pendingShading);
         } else {
            // Wait until a run is opened
            forceRunOpen = true;
        }
    }

    /**
     * Clears pending hyperlink.
     */
    public void clearHyperlink() throws IOException {
        // The run and its hyperlink are closed, and a run without a hyperlink is reopened for
        // following text.
        if (textBuffer != null) {
            flushText();
            writer.append("</w:r>");
            closeHyperlink();
            textBuffer.reset();
            hyperlinkId = null;
            openRun(currentStyle, pendingShading);
        } else {
            hyperlinkId = null;
            closeHyperlink();
        }
        hyperlinkIndex = -1;
        hyperlinkTarget = null;
    }

    /**
     * Closes hyperlink for a previous run.
     */
    private void closeHyperlink() throws IOException {
        // The flag keeps the closing tag from being written twice.
        if (hyperlinkOpen) {
            writer.append("</w:hyperlink>");
            hyperlinkOpen = false;
        }
    }

    /**
     * Populates the specified {@link OutputStream} with current state.
     *
     * @param out the output stream to hold a paragraph state
     * @throws IOException if a problem occurred during {@code out} operations
     */
    public void writeTo(OutputStream out) throws IOException {
        OutputStream wrappedOut = writer.getOutputStream();
        // Only a MemoryStream target can be copied. Any other target only logs a warning and
        // leaves out untouched.
        if (wrappedOut instanceof MemoryStream) {
            ((MemoryStream)wrappedOut).writeTo(out);
         } else {
            BaseUtils.warning("Unsupported operation.");
        }
    }

    public int getX() {
        return posX;
    }

    public int getY() {
        return posY;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public Adornment getAdornment() {
        return adornment;
    }

    public Rotation getRotation() {
        return rotation;
    }

    @Nullable
    public Hyperlink getLink() {
        return link;
    }

    /**
     * Holds text rotation settings.
     */
    public enum Rotation {
        NO_ROTATION(0),
        ROTATE_90(90),
        ROTATE_180(180),
        ROTATE_270(270);

        private final int degrees;

        /**
         * Constructs a rotation setting.
         *
         * @param degrees the rotation angle in degrees
         */
        Rotation(int degrees) {
            this.degrees = degrees;
        }

        /**
         * Gets the EMU rotation angle.
         *
         * @return 60,000th of a degree
         */
        public int getAngleEmu() {
            // 90° gives 5,400,000 and 270° gives 16,200,000, both well within int range.
            return degrees * 60000;
        }
    }
}
