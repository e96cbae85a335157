package com.inet.report.renderer.docx.files;

import com.inet.report.renderer.doc.Adornment;
import com.inet.report.renderer.doc.CellAdornment;
import com.inet.report.renderer.docx.PageLayout;
import com.inet.report.renderer.docx.models.ImageElement;
import com.inet.report.renderer.docx.models.ParagraphWriter;
import com.inet.report.renderer.docx.writers.DrawingWriter;
import com.inet.report.renderer.docx.writers.ElementWriter;
import com.inet.report.renderer.docx.writers.TableWriter;
import com.inet.report.util.zip.ZipArchive;
import com.inet.shared.utils.MemoryStream;

import java.awt.Insets;
import java.io.IOException;
import java.io.OutputStream;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * The main document (word/document.xml): the body with paragraphs, page breaks and tables, and the page size and
 * margins. Pictures that are placed while a table is written are anchored in a paragraph after the table.
 */
public class BodyPart {

    @Nonnull
    private final ZipArchive archive;

    @Nonnull
    private final PageLayout pageLayout;

    @Nonnull
    private final DrawingWriter drawingWriter;

    private final MemoryStream body = new MemoryStream();

    private final MemoryStream pendingImages = new MemoryStream();

    @Nonnull
    private final DrawingWriter.RunTarget bodyTarget;

    @Nonnull
    private final DrawingWriter.RunTarget imageTarget;

    @Nonnull
    private final TableWriter tableWriter;

    /** true while a table is written */
    private boolean inTable;

    /** true if the last element of the body is a table */
    private boolean endsWithTable;

    private BodyPart( @Nonnull ZipArchive archive, @Nonnull PageLayout pageLayout, @Nonnull DrawingWriter drawingWriter ) {
        this.archive = archive;
        this.pageLayout = pageLayout;
        this.drawingWriter = drawingWriter;
        this.bodyTarget = target( body );
        this.imageTarget = target( pendingImages );
        this.tableWriter = new TableWriter( drawingWriter, bodyTarget );
    }

    private DrawingWriter.RunTarget target( MemoryStream stream ) {
        return new DrawingWriter.RunTarget() {
            @Override
            public void writeText( String s ) {
                stream.writeUTF8( s );
                if( stream == body ) {
                    endsWithTable = false;
                }
            }

            @Override
            public OutputStream getOutputStream() {
                return stream;
            }

            @Override
            public int getSize() {
                return stream.size();
            }
        };
    }

    /**
     * @param archive the package
     * @param pageLayout the page size and margins
     * @param drawingWriter writes pictures
     * @return the part; written at {@link #flush()}
     */
    @Nonnull
    public static BodyPart create( @Nonnull ZipArchive archive, @Nonnull PageLayout pageLayout, @Nonnull DrawingWriter drawingWriter ) {
        return new BodyPart( archive, pageLayout, drawingWriter );
    }

    /**
     * @return the target for paragraphs of the body
     */
    @Nonnull
    public DrawingWriter.RunTarget getWriter() {
        return bodyTarget;
    }

    /**
     * Writes a page break. No paragraph may be open.
     */
    public void nextPage() throws IOException {
        bodyTarget.append( "<w:p><w:r><w:br w:type=\"page\"/></w:r></w:p>" );
    }

    /**
     * Starts a table that is indented by x. No paragraph may be open.
     *
     * @param x the indent in twips
     * @param y the vertical position in twips (not used for a table in the text flow)
     * @param columnWidths the widths of the columns in twips
     * @param adornment the borders of the table
     */
    public void startTable( int x, int y, @Nonnull int[] columnWidths, @Nonnull Adornment adornment ) throws IOException {
        tableWriter.writeTable( x, y, columnWidths, adornment, false );
        inTable = true;
    }

    /**
     * @param rowHeight the exact height of the row in twips
     */
    public void startRow( int rowHeight ) throws IOException {
        tableWriter.startRow( rowHeight );
    }

    /**
     * Writes the continuation of a cell that spans rows from above.
     *
     * @param columnSpan the count of columns of the cell
     * @param adornment the borders of the cell
     */
    public void addMergedCell( int columnSpan, @Nonnull CellAdornment adornment ) throws IOException {
        tableWriter.writeMergedCell( columnSpan, adornment );
    }

    /**
     * Starts a cell.
     *
     * @param columnSpan the count of columns
     * @param rowSpan the count of rows
     * @param adornment the borders and background
     * @param cellMargins the inner margins, may be null
     */
    public void startCell( int columnSpan, int rowSpan, @Nonnull CellAdornment adornment, @Nullable Insets cellMargins ) throws IOException {
        tableWriter.startCell( columnSpan, rowSpan, adornment, cellMargins, false );
    }

    /**
     * Copies the paragraphs of a cell; an empty cell gets an empty paragraph, which every cell needs.
     *
     * @param content the flushed paragraphs of the cell
     * @param firstCell true for the top-left cell of the table
     */
    public void writeCell( @Nonnull ParagraphWriter content, boolean firstCell ) throws IOException {
        if( content.isEmpty() ) {
            bodyTarget.append( "<w:p/>" );
        } else {
            content.writeTo( body );
        }
    }

    public void finishCell() throws IOException {
        tableWriter.endCell( false );
    }

    public void finishRow() throws IOException {
        tableWriter.endRow();
    }

    /**
     * Ends the table; pictures placed while it was written follow in a paragraph of their own.
     */
    public void finishTable() throws IOException {
        tableWriter.endTable( false );
        inTable = false;
        if( pendingImages.size() > 0 ) {
            bodyTarget.append( "<w:p><w:r>" );
            pendingImages.writeTo( body );
            pendingImages.reset();
            bodyTarget.append( "</w:r></w:p>" );
        } else {
            endsWithTable = true;
        }
    }

    /**
     * Places a picture at its bounds; inside a table it waits for the end of the table.
     *
     * @param image the picture
     */
    public void writeImage( @Nonnull ImageElement image ) throws IOException {
        if( inTable ) {
            new ElementWriter( drawingWriter ).writeElement( image, imageTarget );
        } else {
            bodyTarget.append( "<w:p><w:r>" );
            new ElementWriter( drawingWriter ).writeElement( image, bodyTarget );
            bodyTarget.append( "</w:r></w:p>" );
        }
    }

    /**
     * Places drawn graphics at their bounds; inside a table it waits for the end of the table.
     *
     * @param image the drawn graphics as picture
     */
    public void writeMetafile( @Nonnull ImageElement image ) throws IOException {
        if( inTable ) {
            new ElementWriter( drawingWriter ).writeMetafile( image, imageTarget );
        } else {
            bodyTarget.append( "<w:p><w:r>" );
            new ElementWriter( drawingWriter ).writeMetafile( image, bodyTarget );
            bodyTarget.append( "</w:r></w:p>" );
        }
    }

    /**
     * Writes the part with the page size and margins.
     */
    public void flush() throws IOException {
        MemoryStream out = new MemoryStream();
        out.writeUTF8( Namespaces.XML_HEADER );
        out.writeUTF8( "<w:document xmlns:w=\"" + Namespaces.W + "\" xmlns:r=\"" + Namespaces.R + "\"" );
        out.writeUTF8( " xmlns:wp=\"http://schemas.openxmlformats.org/drawingml/2006/wordprocessingDrawing\"" );
        out.writeUTF8( " xmlns:a=\"http://schemas.openxmlformats.org/drawingml/2006/main\"" );
        out.writeUTF8( " xmlns:pic=\"http://schemas.openxmlformats.org/drawingml/2006/picture\"" );
        out.writeUTF8( " xmlns:wps=\"http://schemas.microsoft.com/office/word/2010/wordprocessingShape\"><w:body>" );
        body.writeTo( out );
        if( endsWithTable ) {
            // the section properties may not follow a table directly
            out.writeUTF8( "<w:p/>" );
        }
        int width = pageLayout.getWidth();
        int height = pageLayout.getHeight();
        out.writeUTF8( "<w:sectPr><w:pgSz w:w=\"" + width + "\" w:h=\"" + height + "\"" + (width > height ? " w:orient=\"landscape\"" : "") + "/>" );
        out.writeUTF8( "<w:pgMar w:top=\"" + pageLayout.getMarginTop() + "\" w:right=\"" + pageLayout.getMarginRight() + "\" w:bottom=\""
                        + pageLayout.getMarginBottom() + "\" w:left=\"" + pageLayout.getMarginLeft() + "\" w:header=\"0\" w:footer=\"0\" w:gutter=\"0\"/>" );
        out.writeUTF8( "</w:sectPr></w:body></w:document>" );
        archive.addEntry( "word/document.xml", out );
    }
}
