/*
 * Turns layout callbacks for pages, tables, rows, cells, text chunks, images and drawn graphics
 * into writes on the docx body part. Text outside tables goes through a root paragraph writer that
 * writes into the body part's own writer. Each cell gets its own paragraph writer backed by an
 * in-memory stream; at endCell its content is handed to the body part, and the root writer becomes
 * current again. startTable only records a TableLayout and sets a pending flag, and the first
 * startCell then writes the table start and first row, because it needs that cell's border
 * margins. Calls must follow startReport, then the page/table/row/cell nesting, then finishReport.
 */
package com.inet.report.renderer.docx;

import com.inet.report.BaseUtils;
import com.inet.report.ReportException;
import com.inet.report.ReportExceptionFactory;
import com.inet.report.encode.BitmapBuffer;
import com.inet.report.encode.LazyGraphics;
import com.inet.report.layout.BulletChunk;
import com.inet.report.layout.Chunk;
import com.inet.report.layout.HyperlinkChunk;
import com.inet.report.layout.ImageChunk;
import com.inet.report.layout.IndentChunk;
import com.inet.report.layout.LineBreakChunk;
import com.inet.report.layout.ListChunk;
import com.inet.report.layout.TextChunk;
import com.inet.report.renderer.doc.Adornment;
import com.inet.report.renderer.doc.CellAdornment;
import com.inet.report.renderer.doc.ChunkedLayout;
import com.inet.report.renderer.doc.TabStop;
import com.inet.report.renderer.doc.TextListener;
import com.inet.report.renderer.docx.models.BulletStyle;
import com.inet.report.renderer.docx.models.DocumentProperties;
import com.inet.report.renderer.docx.models.Hyperlink;
import com.inet.report.renderer.docx.models.ImageElement;
import com.inet.report.renderer.docx.models.ParagraphWriter;
import com.inet.report.renderer.docx.models.TableLayout;
import com.inet.report.util.zip.ZipArchive;

import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.Optional;
import java.util.function.Supplier;

import javax.annotation.Nonnull;
import javax.imageio.ImageIO;

/**
 * This is a docx renderer.<br>
 * A docx file is a zip, so it has many parts, that separately handle different kinds of information.
 */
public class DocxWriter extends AbstractDocxWriter implements ChunkedLayout, TextListener {

    /**
     * Created in startReport and null before it; writes straight into the body part's writer, so
     * anything written here lands outside any table.
     */
    private ParagraphWriter rootWriter;
    /**
     * Target of every chunk, tab and section call: the root writer, or the writer of the cell
     * currently open.
     */
    private ParagraphWriter currentWriter;
    /**
     * Non-null only between startTable and endTable; drawImage and createGraphics use it to choose
     * the body part instead of the paragraph writer and to shift coordinates.
     */
    private TableLayout currentTable;

    /**
     * True only while the cell at column 0, row 0 is open; that cell loses its adornment and the
     * table margins, and the flag is passed on to bodyPart.writeCell.
     */
    private boolean inFirstCell = false;
    /**
     * Set by startTable and cleared by the first startCell once it has written the table and first
     * row; while set, startRow does nothing so the first row is not started twice.
     */
    private boolean tablePending = false;
    /**
     * -1 until the first chunk; lets a list end close the paragraph still open after a bullet
     * item.
     */
    private int lastChunkType = -1;

    public DocxWriter(ZipArchive archive) {
        super(archive);
    }

    @Override
    public void startReport(PageLayout pageLayout) throws IOException {
        super.startReport(pageLayout);
        // Root writer has zero bounds, adornment -1 and no rotation or link, and writes directly
        // into the body part.
        rootWriter = ParagraphWriter.create(0, 0, 0, 0, new Adornment(-1), null, null, stylesPart, numberingPart, bodyPart.getWriter());
        rootWriter.setSuppressStyle(true);
        currentWriter = rootWriter;
    }

    @Override
    public void startPage() throws IOException {
        // A page break may not stand inside the open paragraph of the root writer.
        rootWriter.flush();
        super.startPage();
    }

    @Override
    public void finishReport(DocumentProperties docProperties, String applicationName) throws IOException {
        // Null when startReport never ran; flushing first moves the last open paragraph into the
        // body part before the parts are flushed and the archive is closed.
        if (rootWriter != null) {
            rootWriter.flush();
        }
        super.finishReport(docProperties, applicationName);
    }

    @Override
    public byte[] drawImage(Image image, byte[] bdata, String imageKey, Rectangle bounds, Rectangle imgBounds, Adornment adornment, String linkURL, String toolTip) throws ReportException {
        // When both arguments are the same object, a copy keeps the table offset below from being
        // added twice to one rectangle (x would move by twice the table x).
        if (bounds == imgBounds) {
            imgBounds = new Rectangle(imgBounds);
        }
        // With only a decoded image, it is encoded as PNG; the cast needs a BufferedImage. If
        // encoding fails, the stack trace is printed and bdata stays null.
        if (bdata == null && image != null) {
            try (ByteArrayOutputStream byteArray = new ByteArrayOutputStream()) {
                ImageIO.write((BufferedImage) image, "png", byteArray);
                bdata = byteArray.toByteArray();
            } catch (IOException e) {
                BaseUtils.printStackTrace(e);
            }
        }

        // Inside a table the coordinates are shifted by the table origin; this changes the
        // caller's bounds object itself.
        if (currentTable != null) {
            bounds.x += currentTable.getX();
            bounds.y += currentTable.getY();
            imgBounds.x += currentTable.getX();
            imgBounds.y += currentTable.getY();
        }
        // The URL and tool tip give the link; without them the current table's link is used.
        Hyperlink link = createHyperlink(linkURL, toolTip, currentTable);
        ImageElement imageData = new ImageElement((BufferedImage) image, bdata, bounds, imgBounds, adornment, link, imageKey);
        try {
            // Inside a table the image goes to the body part directly rather than into the open
            // cell paragraph.
            if (currentTable != null) {
                bodyPart.writeImage(imageData);
            } else {
                currentWriter.writeParagraph(imageData, runWriter);
            }
        } catch (IOException e) {
            throw ReportExceptionFactory.createReportExceptionWithCause(e);
        }

        // Returns the given bytes, or the PNG bytes encoded above.
        return bdata;
    }

    @Override
    public Graphics2D createGraphics(int x, int y, int width, int height, Adornment adornment, String linkURL, String toolTip) throws ReportException {
        // Returns the writer's shared bitmap buffer, created at this width and height on first
        // request and kept until reset.
        Supplier<BitmapBuffer> newGraphics = () -> getImageBuffer(width, height);
        // Takes the drawn bytes and resets the buffer so the next createGraphics starts from a new
        // one; with no bytes, no buffer was requested and nothing is written.
        Runnable finish = () -> {
            byte[] imageData = getImageBytes();
            resetImageBuffer();
            if (imageData == null) {
                return;
            }

            Rectangle bounds = new Rectangle(x, y, width, height);
            // Inside a table x moves left by the table's left margin; unlike drawImage, no table
            // origin is added.
            if (currentTable != null) {
                Insets insets = currentTable.getMargins();
                bounds.x -= insets.left;
            }

            Rectangle imgBounds = new Rectangle(bounds);
            Hyperlink link = createHyperlink(linkURL, toolTip, currentTable);
            ImageElement imageData1 = new ImageElement(null, imageData, bounds, imgBounds, adornment, link, null);

            // Caught here because Runnable.run cannot throw IOException; the failure is logged and
            // the graphic is left out of the document.
            try {
                if (currentTable != null) {
                    bodyPart.writeMetafile(imageData1);
                } else {
                    currentWriter.writeMetafile(imageData1, runWriter);
                }
            } catch (IOException e) {
                BaseUtils.error("An error occurred while adding EMF file to the report in docx format:");
                BaseUtils.error(e);
            }
        };

        PageLayout pageLayout = getPageLayout();
        // Page width and height come from the layout stored by startReport.
        return new LazyGraphics(x, y, width, height, newGraphics, finish, pageLayout.getWidth(), pageLayout.getHeight());
    }

    @Override
    public void removeGraphics(Graphics2D g, Exception exception) {
        // Dropping the buffer keeps a failed drawing from reaching the next graphics.
        resetImageBuffer();
    }

    @Override
    public void startTable(int x, int y, int[] colWidths, int[] rowHeights, Adornment adornment, String linkURL, String toolTip, Insets tableIndents) throws ReportException {
        try {
            // A table may not stand inside the open paragraph of the root writer.
            rootWriter.flush();
        } catch (IOException e) {
            throw ReportExceptionFactory.createReportExceptionWithCause(e);
        }
        // The table's own link comes only from its URL and tool tip, with no fallback.
        Hyperlink link = Hyperlink.create(linkURL, toolTip);
        this.currentTable = new TableLayout(x, y, colWidths, rowHeights, adornment, link, tableIndents);
        // Nothing is written yet; the first startCell writes the table start.
        this.tablePending = true;
    }

    @Override
    public void startRow() throws ReportException {
        // While pending, startCell starts the first row together with the table.
        if (tablePending) {
            return;
        }
        try {
            // nextRowHeight is called once per started row, here or in startCell.
            int rowHeight = currentTable.nextRowHeight();
            bodyPart.startRow(rowHeight);
        } catch (IOException e) {
            throw ReportExceptionFactory.createReportExceptionWithCause(e);
        }
    }

    @Override
    public void startCell(int x, int y, int width, int height, CellAdornment cellAdornment, Adornment adornment, Insets borderMargins, int vtextAnchor, int rotation, int glyphOrientationHorizontalDegree, String linkURL, String toolTip) throws ReportException {
        inFirstCell = y == 0 && x == 0;

        // Cell size from the spans the table sums, less border margins on both sides; e.g. 300
        // wide with left 5 and right 5 gives 290.
        int bounds_width = currentTable.sumColumnWidths(x, width);
        int bounds_height = currentTable.sumRowHeights(y, height);
        if (borderMargins != null) {
            bounds_width = bounds_width - borderMargins.left - borderMargins.right;
            bounds_height = bounds_height - borderMargins.top - borderMargins.bottom;
        }
        // The first cell is drawn without adornment (-1) and also loses the table margins on all
        // four sides.
        if (inFirstCell) {
            adornment = new Adornment(-1);
            Insets margin = currentTable.getMargins();
            bounds_width = bounds_width - margin.left - margin.right;
            bounds_height = bounds_height - margin.top - margin.bottom;
        }

        // Cell content goes to an in-memory stream; rotation is mapped through toRotationType and
        // the link falls back to the table's.
        currentWriter = ParagraphWriter.create(0, 0, bounds_width, bounds_height, adornment, toRotationType(rotation), createHyperlink(linkURL, toolTip, currentTable), stylesPart, numberingPart, createWriterForMemoryStream());
        currentWriter.setSuppressStyle(true);
        // A first cell without border margins gets the table's left margin as its left inset, used
        // for the table position and passed to bodyPart.startCell.
        if (borderMargins == null && inFirstCell) {
            borderMargins = new Insets(0, currentTable.getMargins().left, 0, 0);
        }
        try {
            if (tablePending) {
                // The table is placed at its own x plus this cell's left border margin, then the
                // first row starts.
                int marginLeft = borderMargins.left;
                bodyPart.startTable(currentTable.getX() + marginLeft, currentTable.getY(), currentTable.getColumnWidths(), currentTable.getAdornment());
                int rowHeight = currentTable.nextRowHeight();
                bodyPart.startRow(rowHeight);
                tablePending = false;
            }

            // Spanned cells reported for column x are written as merged cells before this cell
            // starts.
            Iterable<TableLayout.MergedCell> spannedCells = currentTable.getSpannedCells(x);
            for (TableLayout.MergedCell mergedCell : spannedCells) {
                bodyPart.addMergedCell(mergedCell.getSpan(), mergedCell.getAdornment());
            }
            bodyPart.startCell(width, height, cellAdornment, borderMargins);
        } catch (IOException e) {
            throw ReportExceptionFactory.createReportExceptionWithCause(e);
        }

        // Recorded after writing, so later cells and rows see this cell's span.
        currentTable.mergeCells(x, y, width, height, cellAdornment);
    }

    @Override
    public void endCell() throws ReportException {
        try {
            // Flush moves the open paragraph into the memory stream before the body part reads the
            // writer.
            currentWriter.flush();
            bodyPart.writeCell(currentWriter, inFirstCell);
            bodyPart.finishCell();
        } catch (IOException e) {
            throw ReportExceptionFactory.createReportExceptionWithCause(e);
        }
        inFirstCell = false;
        // Later chunks go to the root writer again.
        currentWriter = rootWriter;
    }

    @Override
    public void endRow() throws ReportException {
        try {
            // Asking with the column count yields the spanned cells still missing up to the row
            // end.
            Iterable<TableLayout.MergedCell> spannedCells = currentTable.getSpannedCells(currentTable.getColumnCount());
            for (TableLayout.MergedCell mergedCell : spannedCells) {
                bodyPart.addMergedCell(mergedCell.getSpan(), mergedCell.getAdornment());
            }

            bodyPart.finishRow();
        } catch (IOException e) {
            throw ReportExceptionFactory.createReportExceptionWithCause(e);
        }
    }

    @Override
    public void endTable() throws ReportException {
        // Cleared before finishTable, so drawing stays outside the table even if finishing fails.
        currentTable = null;
        try {
            bodyPart.finishTable();
        } catch (IOException e) {
            throw ReportExceptionFactory.createReportExceptionWithCause(e);
        }
    }

    @Override
    public void drawChunk(Chunk chunk, int index, int wordIndex) throws ReportException {
        // Layout align 0 is written as 1; other values pass unchanged.
        int align = convertDefaultAlignIfNeeded(index);

        try {
            switch (chunk.getChunkType()) {
                case Chunk.TEXT_CHUNK: // text
                    TextChunk tchunk = (TextChunk) chunk;
                    // -1 means no word index.
                    Optional<Integer> wordIndexOpt = wordIndex == -1 ? Optional.empty() : Optional.of(wordIndex);
                    currentWriter.writeRun(tchunk.getText(), tchunk.getFontContext(), align, wordIndexOpt);

                    break;
                case Chunk.LINEBREAK_CHUNK: // line break
                    LineBreakChunk breakChunk = (LineBreakChunk) chunk;
                    // A word-wrap break writes its getWordWrapDiff text instead of breaking; a
                    // plain break ends the paragraph; any other ends it twice, leaving an empty
                    // paragraph.
                    if (breakChunk.isWordWrapLineBreak()) {
                        currentWriter.writeText(breakChunk.getWordWrapDiff());
                    } else if (breakChunk.isOnlyLineBreak()) {
                        currentWriter.endParagraph();
                    } else {
                        currentWriter.endParagraph();
                        currentWriter.endParagraph();
                    }
                    break;
                case Chunk.BULLET_CHUNK: // bullet
                    BulletChunk bulletChunk = (BulletChunk) chunk;
                    // Unknown bullet types fall back to DISK.
                    BulletStyle bulletStyle = BulletStyle.of(bulletChunk.getBulletType(), BulletStyle.DISK);

                    currentWriter.setListLevel(bulletChunk.getValue(), bulletStyle, align);
                    break;
                case Chunk.LIST_CHUNK: // list
                    ListChunk listChunk = (ListChunk) chunk;
                    if (listChunk.isBeginningTag()) {
                        int listType = listChunk.getListType();
                        BulletStyle listStyle = BulletStyle.of(listType, BulletStyle.DISK);
                        currentWriter.setList(listStyle);
                    } else {
                        // After a bullet item its paragraph is still open, so it is ended before
                        // the list.
                        if (lastChunkType == Chunk.BULLET_CHUNK) {
                            currentWriter.endParagraph();
                        }
                        currentWriter.endList();
                    }
                    break;
                case Chunk.INDENT_CHUNK: // indent
                    // Only tab indents produce output; other indents are ignored.
                    if (((IndentChunk) chunk).isTab()) {
                        currentWriter.writeTab(1);
                    }
                    break;
                case Chunk.IMAGE_CHUNK: // image
                    ImageChunk imageChunk = (ImageChunk) chunk;
                    // pixels to twips
                    final int imageWidth = imageChunk.getWidth() * 15;
                    // 15 twips per pixel, e.g. 20 px gives 300 twips.
                    final int imageHeight = imageChunk.getHeight() * 15;

                    currentWriter.writeImage((BufferedImage) imageChunk.getImage(),
                            imageWidth,
                            imageHeight,
                            align,
                            runWriter);
                    break;

                case Chunk.HYPERLINK_CHUNK: // hyperlink
                    HyperlinkChunk hyperlinkChunk = (HyperlinkChunk) chunk;
                    if (hyperlinkChunk.isBeginningTag()) {
                        String url = hyperlinkChunk.getURL();
                        // The link color and the fonts part are passed so the run can be styled.
                        currentWriter.setHyperlink(url, hyperlinkChunk.getColor(), fontsPart);
                    } else {
                        currentWriter.clearHyperlink();
                    }
                    break;
            }
        } catch (IOException e) {
            throw ReportExceptionFactory.createReportExceptionWithCause(e);
        }
        // Recorded only after a successful write; an exception leaves the previous type.
        lastChunkType = chunk.getChunkType();
    }

    @Override
    public void setSegments(@Nonnull List<? extends TabStop> segments) {
        // skip a leading tab stop at offset 0
        if (!segments.isEmpty() && segments.get(0).getOffset() == 0) {
            // A tab stop at offset 0 is dropped.
            segments = segments.subList(1, segments.size());
        }
        // Tab stops apply to the current writer, cell or root.
        currentWriter.setTabStops(segments);
    }

    @Override
    public void startSection(int value, int section) throws ReportException {
        int sectionAlign = convertDefaultAlignIfNeeded(section);
        // Value 0 writes nothing.
        if (value == 0) {
            return;
        }
        if (currentWriter.getTabStops().isEmpty()) {
            // do not write a <w:tab/> without tab stops
            return;
        }
        try {
            // The tab carries the converted section alignment.
            currentWriter.writeTab(sectionAlign);
        } catch (IOException e) {
            throw ReportExceptionFactory.createReportExceptionWithCause(e);
        }
    }

    @Override
    public void endSection() throws ReportException {
        try {
            // Each section closes the current paragraph.
            currentWriter.endParagraph();
        } catch (IOException e) {
            throw ReportExceptionFactory.createReportExceptionWithCause(e);
        }
    }

}
