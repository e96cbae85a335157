package com.inet.report.renderer.docx;

import com.inet.report.encode.BitmapBuffer;
import com.inet.report.renderer.doc.Layout;
import com.inet.report.renderer.docx.files.AppPropertiesPart;
import com.inet.report.renderer.docx.files.BodyPart;
import com.inet.report.renderer.docx.files.CorePropertiesPart;
import com.inet.report.renderer.docx.files.DocumentPart;
import com.inet.report.renderer.docx.files.FontsPart;
import com.inet.report.renderer.docx.files.NumberingPart;
import com.inet.report.renderer.docx.files.RelationshipsPart;
import com.inet.report.renderer.docx.files.SettingsPart;
import com.inet.report.renderer.docx.files.StylesPart;
import com.inet.report.renderer.docx.models.DocumentProperties;
import com.inet.report.renderer.docx.models.Hyperlink;
import com.inet.report.renderer.docx.models.ParagraphWriter;
import com.inet.report.renderer.docx.models.TableLayout;
import com.inet.report.renderer.docx.writers.DrawingWriter;
import com.inet.report.util.zip.ZipArchive;
import com.inet.shared.utils.MemoryStream;

import java.io.IOException;
import java.io.OutputStream;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Holds the package parts of one docx archive. startReport must run before any other method;
 * finishReport closes the archive.
 */
public abstract class AbstractDocxWriter implements Layout {

    private final ZipArchive zipArchive;
    /**
     * The first startPage writes no page break.
     */
    private boolean firstPage = true;

    /**
     * Package-private so that DocxWriter can use the parts directly. They are null until
     * startReport.
     */
    DocumentPart documentPart;
    BodyPart bodyPart;
    StylesPart stylesPart;
    NumberingPart numberingPart;
    FontsPart fontsPart;
    RelationshipsPart relationshipsPart;
    DrawingWriter runWriter;

    private BitmapBuffer imageBuffer;
    private PageLayout pageLayout;

    public AbstractDocxWriter(@Nonnull ZipArchive zipArchive) {
        this.zipArchive = zipArchive;
    }

    /**
     * Creates all parts of the document.
     *
     * @param pageLayout layout of the page
     * @throws IOException if writing fails
     */
    public void startReport(@Nonnull PageLayout pageLayout) throws IOException {
        this.pageLayout = pageLayout;

        // Create and start the documentPart, bodyPart and all relations to be created
        documentPart = DocumentPart.create(zipArchive);
        stylesPart = StylesPart.create(zipArchive);
        numberingPart = NumberingPart.create(zipArchive);
        fontsPart = FontsPart.create(zipArchive);
        relationshipsPart = RelationshipsPart.create(zipArchive);

        // Created before bodyPart because BodyPart.create needs it.
        runWriter = new DrawingWriter(fontsPart, relationshipsPart);
        bodyPart = BodyPart.create(zipArchive, pageLayout, runWriter);

        // Write various or static parts immediately
        SettingsPart.write(zipArchive);
    }

    /**
     * getter for the {@link PageLayout}.
     *
     * @return current PageLayout.
     */
    public PageLayout getPageLayout() {
        return pageLayout;
    }

    /**
     * Writes the properties, flushes all parts and closes the archive.
     */
    public void finishReport(@Nonnull DocumentProperties properties, @Nonnull String applicationName) throws IOException {
        // Properties are written first, then every part is flushed, and the archive is closed
        // last. The writer cannot be used after this.
        CorePropertiesPart.write(properties, zipArchive);
        AppPropertiesPart.write(applicationName, zipArchive);

        documentPart.flush();
        bodyPart.flush();
        stylesPart.flush();
        numberingPart.flush();
        fontsPart.flush();
        relationshipsPart.flush();

        zipArchive.close();
    }

    /**
     * Starts a new page in the body part, except for the first page.
     */
    public void startPage() throws IOException {
        if (firstPage) {
            firstPage = false;
        } else {
            bodyPart.nextPage();
        }
    }

    /**
     * width and height apply only when the buffer is created. Later calls return the existing
     * buffer at its original size until resetImageBuffer.
     */
    BitmapBuffer getImageBuffer(int width, int height) {
        if (imageBuffer == null) {
            imageBuffer = new BitmapBuffer(width, height, false);
        }
        return imageBuffer;
    }

    /**
     * Null when no buffer was created, meaning nothing was drawn.
     */
    byte @Nullable [] getImageBytes() {
        return imageBuffer == null ? null : imageBuffer.toByteArray();
    }

    void resetImageBuffer() {
        imageBuffer = null;
    }

    /**
     * Utility method for hyperlink creation. The link built from the URL and tool tip has priority; if there is none,
     * the hyperlink of {@code currentTable} is used.
     */
    protected Hyperlink createHyperlink(@Nullable String linkURL, @Nullable String toolTip, @Nullable TableLayout currentTable) {
        // When there is no link from URL and tool tip, the table's getLink() value is used.
        // Without a table the result may be null.
        Hyperlink link = Hyperlink.create(linkURL, toolTip);
        if (link == null && currentTable != null) {
            return currentTable.getLink();
        }
        return link;
    }

    protected ParagraphWriter.Rotation toRotationType(int rotation) {
        // 90 maps to ROTATE_270 and 270 to ROTATE_90. Any other value, including -90 or 360, means
        // no rotation.
        if (rotation == 90) {
            return ParagraphWriter.Rotation.ROTATE_270;
        } else if (rotation == 180) {
            return ParagraphWriter.Rotation.ROTATE_180;
        } else if (rotation == 270) {
            return ParagraphWriter.Rotation.ROTATE_90;
        } else {
            return ParagraphWriter.Rotation.NO_ROTATION;
        }
    }

    /**
     * For example, 0 becomes 1 and 3 stays 3.
     */
    protected int convertDefaultAlignIfNeeded(int index) {
        //default align values from layout do not match with align values from writer
        if (index == 0) {
            return 1;
        }
        return index;
    }

    /**
     * Each call gets its own memory stream. Text is written as UTF-8 and getSize counts bytes.
     */
    protected DrawingWriter.RunTarget createWriterForMemoryStream() {
        MemoryStream memoryStream = new MemoryStream();
        return new DrawingWriter.RunTarget() {
            @Override
            public void writeText(String s) throws IOException {
                memoryStream.writeUTF8(s);
            }

            @Override
            public OutputStream getOutputStream() {
                return memoryStream;
            }

            @Override
            public int getSize() {
                return memoryStream.size();
            }
        };
    }

}
