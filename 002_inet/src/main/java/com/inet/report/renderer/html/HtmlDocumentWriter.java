/*
 * Turns report pages into HTML documents and packs each page, with its images and files, into a
 * blob of named entries for the page store. startPage resets the shared HtmlLayout, content is
 * drawn into it, and endPage calls writePage. In "single" or "concat" mode (the "layout" user
 * property) the first page stays open, all later content flows into it, and it is written only in
 * endDocument. endDocument then builds a document JSON with group tree, sizes, margins and
 * metadata and stores it as "0.json", "0.js" and optionally "thumbnail.png". startPage reads the
 * mode flags, so setUserProperties must come before the first page.
 */
package com.inet.report.renderer.html;

import com.inet.graphics.encode.PNGEncoder;
import com.inet.http.utils.MimeTypes;
import com.inet.lib.json.Json;
import com.inet.lib.util.IOFunctions;
import com.inet.lib.util.StringFunctions;
import com.inet.report.BaseUtils;
import com.inet.report.ReportException;
import com.inet.report.layout.richhtml.RichHtmlSetup;
import com.inet.report.renderer.doc.AbstractDocumentWriter;
import com.inet.report.renderer.doc.DocumentMetaData;
import com.inet.report.renderer.doc.Layout;
import com.inet.report.renderer.doc.WriterCapabilities;
import com.inet.report.renderer.html.tree.GroupTreeBuilder;
import com.inet.report.renderer.html.tree.HtmlGroupTree;
import com.inet.shared.utils.MemoryStream;

import java.awt.Image;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Properties;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.annotation.SuppressFBWarnings;

/**
 * Document writer for the HTML export.
 * Each page is written as a separate HTML entry named by its page number.
 *
 */
public class HtmlDocumentWriter extends AbstractDocumentWriter {

    /**
     * Length of the `,"url":"` marker searched for by removeUrls; the character right after it
     * shows whether the value is empty.
     */
    private static final int URL_PREFIX_LENGTH = ",\"url\":\"".length();

    private final HtmlLayout layout;

    private final boolean isZip;

    /**
     * Set by layout=single: all content becomes one continuous page, and the flag is passed on to
     * the capabilities.
     */
    private boolean singleLayout;

    /**
     * Set by layout=concat: also one continuous page, but the capabilities are left unchanged.
     */
    private boolean concatLayout;

    /**
     * Turns true at the first startPage in single or concat mode; after that, startPage no longer
     * resets and endPage leaves the writing to endDocument.
     */
    private boolean multiPageMode;

    /**
     * HTML text of the page being assembled; reset after each writePage.
     */
    @Nonnull
    private final MemoryStream pageStream; // current page

    /**
     * Entries of the current page blob (resources, attachments, then the HTML). Cleared at
     * startPage and reused for the document entries in endDocument.
     */
    private final MemoryStream outputStream; // entries of the current output

    private int pageWidth;

    private int pageHeight;

    private WriterCapabilities capabilities;

    /**
     * One-based number of the current page, used in entry names, in the body class and as
     * pageCount.
     */
    private int pageNumber;

    /**
     * Resources written for the current page, so names run "3-1.png", "3-2.png" and so on.
     */
    private int resourceCounter;

    /**
     * Maps a resource url to its entry name, so a resource with a known url is written only once,
     * even across pages.
     */
    private HashMap<String, String> resourceNames; // HashMap<key, name>
    /**
     * Created lazily by getGroupTree; while null, the document JSON gets "[]".
     */
    private GroupTreeBuilder groupTree;
    private String resourceSuffix;
    /**
     * Margins in twips, needed for the continuous height and the document JSON.
     */
    private int marginTop;
    private int marginLeft;
    private int marginBottom;
    private int marginRight;

    /**
     * Create new writer
     */
    public HtmlDocumentWriter() {
        this(false);
    }

    /**
     * @param isZip true to also add the thumbnail entry to the output
     */
    public HtmlDocumentWriter(boolean isZip) {
        this.isZip = isZip;
        pageStream = new MemoryStream();
        outputStream = new MemoryStream();
        layout = new HtmlLayout(this);
        // singleLayout is still false here; setUserProperties updates the capabilities later.
        capabilities = new HtmlWriterCapabilities(singleLayout);
        resourceNames = new HashMap<>();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void startDocument() throws ReportException {
        RichHtmlSetup.ensureInitialized();
        super.startDocument();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    @Nonnull
    public Layout getLayout() {
        return layout;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void startPage() throws ReportException {
        super.startPage();
        if (!multiPageMode) {
            // Drops the previous page's entries; writePage has already handed them to the page
            // store.
            outputStream.setLength(0); // reset
            pageNumber++;
            // Numbering restarts per page; the page number prefix keeps names unique.
            resourceCounter = 0;
            layout.refresh();
            layout.startPage();
            // Set only after the first page is prepared, so every later startPage skips this reset
            // block.
            if (concatLayout || singleLayout) {
                multiPageMode = true;
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void endPage() throws ReportException {
        super.endPage();
        debugLog(null, ".........endPage..........");
        // Continuous mode closes the current segment but keeps the page open; it is written in
        // endDocument.
        if (multiPageMode) {
            layout.finishContinuousPage();
            layout.closeOpenElements();
            layout.finishStyles();
        } else {
            writePage();
        }
        layout.setPageOpen(false);
    }

    /**
     * Builds a complete HTML document: the head holds meta tags, the collected styles and the
     * inlined viewer scripts, and the body holds the layout content. It is stored as "<page>.html"
     * after the resources already in outputStream, and the whole stream is added as a new page. It
     * then clears pageStream and the layout for the next page.
     */
    void writePage() {
        // Finishing elements and styles first lets writeStyles below see every style the content
        // used.
        layout.closeOpenElements();
        layout.finishStyles();
        pageStream.writeASCII("<!DOCTYPE html>");
        writeNewLine(pageStream);
        pageStream.writeASCII("<html>");
        writeNewLine(pageStream);
        pageStream.writeASCII("<head>");
        writeNewLine(pageStream);
        writeMetaTags();
        pageStream.writeASCII("<style type=\"text/css\">");
        writeNewLine(pageStream);
        layout.writeStyles(pageStream);
        writeNewLine(pageStream);
        pageStream.writeASCII("</style>");
        writeNewLine(pageStream);

        // Javascript
        pageStream.writeASCII("<script type=\"text/javascript\">");
        // Only the first page gets the permissions, e.g. `var
        // permissions={allowprint:true,enabledFormats:null};` when no format list is set.
        if (pageNumber == 1) {
            // permissions
            DocumentMetaData data = getMetaData();
            writeNewLine(pageStream);
            pageStream.writeASCII("var permissions={allowprint:");
            pageStream.writeASCII(Boolean.toString(data.isPrintingEnabled()));
            pageStream.writeASCII(",enabledFormats:");
            String[] formats;
            try {
                formats = data.getEnabledFormats();
                if (formats == null) {
                    pageStream.writeASCII("null");
                } else {
                    new Json().toJson(formats, pageStream);
                }
            } catch (IOException ex) {
                // The error is only logged; the page is still written, even if the permissions
                // object is cut short.
                BaseUtils.error(ex.getMessage());
            }
            pageStream.writeASCII("};");
            writeNewLine(pageStream);
        }

        // The viewer scripts are copied inline into every page; if events.js fails, page.js is
        // skipped as well, but the page is still closed and written.
        try {
            writeResource("viewer/helper/events.js", pageStream);
            writeResource("viewer/page.js", pageStream);
        } catch (IOException ex) {
            BaseUtils.error(ex.getMessage());
        }
        pageStream.writeASCII("</script>");

        pageStream.writeASCII("</head>");
        writeNewLine(pageStream);

        // write the data
        pageStream.writeASCII("<body");
        // For example `<body class="page3">` on page 3.
        pageStream.writeASCII(" class=\"page" + pageNumber + "\">");
        writeNewLine(pageStream);
        // Buffered content goes first, then the rest of the layout; the buffer is reset so the
        // next page does not repeat it.
        layout.getContentBuffer().writeTo(pageStream);
        layout.writeContent(pageStream, false, true);
        layout.getContentBuffer().reset();
        writeNewLine(pageStream);
        pageStream.writeASCII("</body>");
        writeNewLine(pageStream);
        pageStream.writeASCII("</html>");
        // The HTML entry follows this page's resource entries, so one blob carries everything the
        // page references.
        writeEntry(pageNumber + ".html", pageStream.toByteArray(), outputStream);
        addPageData(outputStream, -1);

        // the pageStream is reset and ready for the next usage.
        pageStream.reset();

        layout.resetAbbreviatedRefs(); // reset abbreviated refs

        layout.clearPage();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void endDocument() throws ReportException {
        // The continuous page was held back by endPage and is written only now.
        if (multiPageMode) {
            writePage();
        }

        super.endDocument();
        // The group tree JSON, or "[]" when none was built, with its empty url attributes removed.
        String groupTreeJson = removeUrls(groupTree != null ? groupTree.toJson2() : "[]");
        String data = buildDocumentJson(groupTreeJson, pageNumber);

        // Page entries already went to the page store in writePage, so the stream is reused for
        // the document-level entries.
        outputStream.setLength(0);
        writeEntry("0.json", BaseUtils.getBytesUTF8(data), outputStream);

        // The same JSON as a JavaScript assignment of a string literal, e.g. `var
        // groupTreeJson="{\"grouptreeData\":[],...}";`.
        try (MemoryStream ms = new MemoryStream()) {
            ms.writeASCII("var groupTreeJson=");
            Json json = new Json();
            StringBuilder builder = new StringBuilder();
            json.toJson(data, builder);
            ms.write(BaseUtils.getBytesUTF8(builder.toString()));
            ms.writeASCII(";");
            writeEntry("0.js", ms.toByteArray(), outputStream);
        } catch (IOException ex) {
            // memory stream don't throw exception
            throw new ReportException("Memory Stream unexpectedly aborted.", -1);
        }

        // Only the zip variant gets a thumbnail, and only when the metadata holds one.
        if (isZip) {
            byte[] thumb = getMetaData().getThumbnailData();
            if (thumb != null) {
                writeEntry("thumbnail.png", thumb, outputStream);
            }
        }

        // The document entries are stored as the page store's group tree data.
        getPages().setGroupTree(outputStream.toByteArray());
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setPageLayout(int pageWidth, int pageHeight, boolean landscape, int marginTop, int marginLeft, int marginBottom, int marginRight)
            throws ReportException {
        // Values are kept as given; buildDocumentJson treats them as twips.
        super.setPageLayout(pageWidth, pageHeight, landscape, marginTop, marginLeft, marginBottom, marginRight);
        this.pageWidth = pageWidth;
        this.pageHeight = pageHeight;
        this.marginTop = marginTop;
        this.marginLeft = marginLeft;
        this.marginBottom = marginBottom;
        this.marginRight = marginRight;
    }

    String getPageNumberText() {
        return String.valueOf(pageNumber);
    }

    /**
     * Appends a newline
     * @param out stream to write.
     */
    public static void writeNewLine(MemoryStream out) {
        out.write('\n');
    }

    /**
     * @return the height of the page that is drawn now
     */
    public int getPageHeight() {
        return pageHeight;
    }

    /**
     * Paged mode gives the page height. Continuous mode gives content plus top and bottom margin,
     * but at least one page: content 30000 with margins of 1000 each and page height 16838 gives
     * 32000.
     */
    public int getDocumentHeight() {
        if (!singleLayout && !concatLayout) {
            return pageHeight;
        }

        return Math.max(layout.getContentHeight() + marginTop + marginBottom, pageHeight);
    }

    /**
     * @return width of the page that is drawn now
     */
    public int getPageWidth() {
        return pageWidth;
    }

    /**
    * {@inheritDoc}
    */
    @Override
    @Nonnull
    public WriterCapabilities getCapabilities() {
        return capabilities;
    }

    /**
     * Writes out meta tags using the document meta data.
     */
    private void writeMetaTags() {
        // The charset meta tag is always written; the others only when metadata exists and the
        // value is not blank.
        DocumentMetaData data = getMetaData();
        pageStream.writeASCII("<meta http-equiv=\"Content-Type\" content=\"text/html; charset=utf-8\"/>");
        if (data != null) {
            writeMeta("title", data.getTitle());
            writeMeta("keywords", data.getKeyWords());
            writeMeta("subject", data.getSubject());
            writeMeta("template", data.getTemplate());
            writeMeta("comments", data.getComments());
            writeDateMeta("createTime", data.getPrintTime());
            writeMeta("generator", "i-net Clear Reports");
        }
    }

    /**
     * Writes out a tag with the specified name with the specified value, if value is not null.
     * @param name meta tag name
     * @param value meta tag value
     */
    private void writeMeta(String name, String value) {
        // Values that are null or only whitespace produce no tag; the value is escaped, the name
        // is written as given.
        if ((value == null) || (value.trim().length() == 0)) {
            return;
        }
        pageStream.writeASCII("<meta name=\"" + name + "\" content=\"" + escapeAttribute(value) + "\" />");
        writeNewLine(pageStream);
    }

    /**
     * Encodes the characters with a special meaning in an HTML attribute value.
     * @param value the plain text
     * @return the encoded text
     */
    private static String escapeAttribute(String value) {
        // Replaces the five markup characters, e.g. `Q&A "x"` becomes `Q&amp;A &quot;x&quot;`; all
        // other characters are copied unchanged.
        StringBuilder builder = new StringBuilder(value.length());
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            switch (c) {
                case '&':
                    builder.append("&amp;");
                    break;
                case '<':
                    builder.append("&lt;");
                    break;
                case '>':
                    builder.append("&gt;");
                    break;
                case '"':
                    builder.append("&quot;");
                    break;
                case '\'':
                    builder.append("&#39;");
                    break;
                default:
                    builder.append(c);
            }
        }
        return builder.toString();
    }

    /**
     * Writes out a tag with the specified name with the specified value, if value is not null.
     * @param name meta tag name
     * @param value meta tag value
     */
    private void writeDateMeta(String name, Date value) {
        if (value == null) {
            return;
        }
        // Second precision, with no time zone in the text.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");

        writeMeta(name, format.format(value));
    }

    /**
     * image
     * @param url cache key and for building the file name.
     * @param img the image.  Note. image data is passed to avoid convertion in the client
     * @param data the image data. Use an already loaded data (SVG) or null for new encoding
     * @return path to the image reference used in HREF
     */
    String getImageResourceName(String url, Image img, byte[] data) {
        // Returns the cached name when the url is known. Otherwise it PNG-encodes the image if no
        // data is given, picks the suffix from the detected MIME type and writes the entry into
        // the current page blob. For example, the second new image on page 2 becomes "2-2.png". A
        // null image or failed encoding yields "". A null url is not cached, so the same image is
        // written again on every call.
        String name = url != null ? resourceNames.get(url) : null;
        if (name == null) {
            if (img == null) {
                return "";
            }
            if (data == null) {
                data = PNGEncoder.getPNGImageData(img);
            }
            if (data == null) {
                return "";
            }
            String mime = MimeTypes.getMimeTypeFromData(data);
            String suffix = mime == "image/svg+xml" || mime == "text/xml; charset=utf-8" ? ".svg" : ".png";
            name = String.valueOf(pageNumber) + "-" + (resourceCounter + 1) + suffix;
            writeEntry(name, data, outputStream);
            // Incremented after use, so the name already holds counter+1.
            ++resourceCounter;
            if (resourceSuffix != null) {
                name = name + resourceSuffix + name;
            }
            if (url != null) { // null for content for exports
                resourceNames.put(url, name);
            }
        }
        return name;
    }

    /**
     * Stores file data as a resource entry.
     * @param url used as key
     * @param suffix file suffix or null for ".png"
     * @param data file data to save
     * @return the name
     */
    String getFileResourceName(String url, String suffix, byte[] data) {
        // Same scheme as getImageResourceName with a given suffix, defaulting to "png". The third
        // resource on page 1 with suffix "css" becomes "1-3.css". Null data returns "" and uses no
        // number.
        String name = url != null ? resourceNames.get(url) : null;
        if (name == null) {
            if (data == null) {
                return "";
            }
            name = String.valueOf(pageNumber) + "-" + (resourceCounter + 1) + "." + (suffix != null ? suffix : "png");
            writeEntry(name, data, outputStream);
            ++resourceCounter;
            if (resourceSuffix != null) {
                name = name + resourceSuffix + name;
            }
            if (url != null) { // null for content for exports
                resourceNames.put(url, name);
            }
        }
        return name;
    }

    @Override
    public void addAttchment( @Nonnull String attachmentDestinationURL,
                              byte @Nonnull [] attachmentData,
                              @Nullable String additionalWriterOptions )
    {
        // Stored unchanged under its destination name in outputStream, next to the entries of the
        // page being built.
        writeEntry(attachmentDestinationURL, attachmentData, outputStream);
    }

    /**
     * -1 appends a new page; any other number replaces that page's data. The shown callers pass
     * only -1.
     */
    private void addPageData(MemoryStream pageStream, int pageNumber) {
        if (pageNumber == -1) {
            getPages().addPage(pageStream.toByteArray());
        } else {
            getPages().setPageData(pageStream.toByteArray(), pageNumber);
        }
    }

    /**
     * Writes a named entry with its data to the stream.
     */
    private static void writeEntry(String name, byte[] data, MemoryStream outputStream) {
        // Each entry is the length of the UTF-8 name, the name bytes, the data length and the
        // data; readers must split the blob in this order.
        byte[] nameData = BaseUtils.getBytesUTF8(name);
        // write data using name and value encapsulated
        outputStream.writeInverseInt(nameData.length);
        outputStream.write(nameData);
        outputStream.writeInverseInt(data.length);
        outputStream.write(data);
    }

    /** {@inheritDoc} */
    @Override
    public void setUserProperties(@Nullable Properties props) {
        // "single" sets the flag, the capabilities and continuous layout; "concat" sets only its
        // flag and continuous layout. Other values are ignored, and null properties are only
        // logged in debug mode.
        super.setUserProperties(props);
        if (props == null) {
            if (BaseUtils.isDebug()) {
                BaseUtils.debug("html export: user properties not defined");
            }
        } else {
            String layoutMode = props.getProperty("layout");
            if (layoutMode != null) {
                if (layoutMode.equals("single")) {
                    singleLayout = true;
                    ((HtmlWriterCapabilities)capabilities).setSingleLayout(singleLayout);
                    layout.enableContinuousLayout();
                } else if (layoutMode.equals("concat")) {
                    concatLayout = true;
                    layout.enableContinuousLayout();
                }
            }
        }
    }

    @SuppressFBWarnings(value = "PATH_TRAVERSAL_IN", justification = "Report name is provided by user and checked before rendering. Also we're just reading the file name")
    private String buildDocumentJson(String groupTreeJson, int pages) {
        StringBuilder builder = new StringBuilder();
        builder.append("{\"grouptreeData\":");
        if (groupTreeJson != null) {
            builder.append(groupTreeJson);
        }
        builder.append(',');

        builder.append(" \"pageCount\":");
        builder.append('"');
        builder.append(String.valueOf(pages));
        builder.append('"');

        // twips to pixels and to mm
        int pageIntWidth  = Math.round((float) pageWidth / 15.0F);
        int pageIntHeight = Math.round((float) pageHeight / 15.0F);
        int print_w = Math.round((float) pageWidth / 566.92914F * 10f);
        int print_h = Math.round((float) pageHeight / 566.92914F * 10f);

        // fix that in single layout the print hight is not of the first page but for all content!
        if (singleLayout || concatLayout) {
            pageIntHeight = Math.max(Math.round((float) (layout.getContentHeight() + marginTop + marginBottom) / 15.0F), pageIntHeight);
            print_h = Math.max(Math.round((float) (layout.getContentHeight() + marginTop + marginBottom) / 566.92914F * 10f), print_h);
        }

        builder.append(',');
        // page preferred size in pixels
        builder.append(" \"page\":{\"width\":\""); // ,\"page\":{\"width\":\"1200\",\"height\":\"720\"
        builder.append(String.valueOf(pageIntWidth));
        builder.append('"');
        builder.append(',');
        builder.append(" \"height\":");
        builder.append('"');
        builder.append(String.valueOf(pageIntHeight));
        builder.append('"');

        // print preferred size in mm
        builder.append(',');//     ,\"print\":{\"width\":\"216mm\",\"height\":\"279mm\",
        builder.append(" \"print\":{\"width\":\"");
        builder.append(String.valueOf(print_w));
        builder.append("mm\"");
        builder.append(',');
        builder.append(" \"height\":\"");
        builder.append(String.valueOf(print_h));
        builder.append("mm\"");

        // margins
        builder.append(',');//     ,\"margin\":{\"left\":\"1cm\",\"right\":\"1cm\",\"bottom\":\"1cm\",\"top\":\"1cm\"
        builder.append(" \"margin\":{\"left\":\"");
        // Margins are written as float centimetres, e.g. 567 twips gives about 1.0001cm.
        builder.append((float) marginLeft / 566.92914F);
        builder.append("cm\"");
        builder.append(',');
        builder.append(" \"right\":\"");
        builder.append((float) marginRight / 566.92914F);
        builder.append("cm\"");
        builder.append(',');
        builder.append(" \"bottom\":\"");
        builder.append((float) marginBottom / 566.92914F);
        builder.append("cm\"");
        builder.append(',');
        builder.append(" \"top\":\"");
        builder.append((float) marginTop / 566.92914F);
        builder.append("cm\"");
        // The braces close margin, then print, then page, since margin sits inside print and print
        // inside page.
        builder.append('}');//margin
        builder.append('}');//print
        builder.append('}');// page

        DocumentMetaData data = getMetaData();
        appendMetaField(builder, "title", data.getTitle());
        appendMetaField(builder, "author", data.getAuthor());
        appendMetaField(builder, "subject", data.getSubject());
        appendMetaField(builder, "keywords", data.getKeyWords());
        appendMetaField(builder, "comments", data.getComments());
        // The "report" property is preferred and gets ".rpt" again; otherwise the file name of the
        // report URL is used.
        String name = getReportName(getUserProperties());
        if (name != null) {
            appendMetaField(builder, "report", name + ".rpt");
        } else if (data.getReportURL() != null) {
            appendMetaField(builder, "report", new File(data.getReportURL().getFile()).getName());
        }
        if (data.getPrintTime() != null) {
            appendMetaField(builder, "created", data.getPrintTime().getTime() + "");
        }
        // Written as the string "true" or "false".
        String isPageLimitExceeded = getPages() != null && getPages().isPageLimitExceeded() ? "true" : "false";
        builder.append(',');
        builder.append("\"isPageLimitExceeded\":");
        builder.append('"');
        builder.append(isPageLimitExceeded);
        builder.append('"');

        builder.append('}');// document
        return builder.toString();
    }

    /**
     * Empty values are left out entirely; non-empty ones are escaped as JSON strings.
     */
    private void appendMetaField(StringBuilder builder, String key, String value) {
        if (StringFunctions.isEmpty(value)) {
            return;
        }
        builder.append(',');
        builder.append("\"" + key + "\":");
        new Json().toJson(value, builder);
    }

    /**
     * @return the groupTree builder
     */
    GroupTreeBuilder getGroupTree() {
        if (groupTree == null) {
            groupTree = new HtmlGroupTree();
        }
        return groupTree;
    }

    int getMarginLeft() {
        return marginLeft;
    }

    int getMarginTop() {
        return marginTop;
    }

    int getMarginRight() {
        return marginRight;
    }

    int getMarginBottom() {
        return marginBottom;
    }

    /**
     * Loads the resource relative to this class and appends its bytes; a missing resource throws
     * FileNotFoundException.
     */
    static void writeResource(@Nonnull String name, MemoryStream out) throws IOException {
        URL url = HtmlDocumentWriter.class.getResource(name);
        if (url == null) {
            throw new FileNotFoundException("resource: " + name + " not found");
        }
        byte[] data = IOFunctions.getFileBuffer(url);
        out.write(data);
    }

    /**
     * Removes all "url" attributes with an empty value from the json string.
     * E.g.: <pre>{@code
     * "name":"root","url":"","align":"top",
     * }</pre>
     * will be
     * <pre>{@code
     * "name":"root","align":"top",
     * }</pre>
     * @param json the data to remove the attributes from
     * @return json without empty "url" attributes
     */
    private String removeUrls(String json) {
        // Walks over every `,"url":"` marker; the index starts negative so the first search begins
        // at 0. When a closing quote follows at once, the text before the marker is kept and
        // `,"url":""` is skipped. Example: `"name":"root","url":"","align":"top"` becomes
        // `"name":"root","align":"top"`. Markers with a value stay in place, and when nothing was
        // removed the input is returned as is.
        StringBuilder result = new StringBuilder();
        int index = -",\"url\":\"".length();
        int last = 0;
        while ((index = json.indexOf(",\"url\":\"", index + ",\"url\":\"".length())) != -1) {
            if ((index + URL_PREFIX_LENGTH) < json.length() && json.charAt(index + URL_PREFIX_LENGTH) == '"') {
                result.append(json.substring(last, index));
                // skip empty string: ""
                last = index + URL_PREFIX_LENGTH + 1;
            }
        }
        if (last != 0) {
            result.append(json.substring(last, json.length()));
            return result.toString();
        }
        return json;
    }

    /**
     * Does nothing; calls cost only the argument evaluation.
     */
    public static void debugLog(String x, String text) {
        // debug output is disabled
    }

    /**
     * Extracts the report name from the provided properties.
     * This usually happens when loading a report.
     * @param properties the properties for the viewer.
     * @return the report name, or null if undefined.
     */
    @Nullable
    public static String getReportName(@Nullable Properties properties) {
        // Takes the part after the last / or \ and strips ".rpt": "reports/invoice.rpt" gives
        // "invoice". A value without a separator, or ending in one, gives null.
        if (properties == null) {
            return null;
        }
        String src = properties.getProperty("report");
        if (src != null) {
            int lastIndexOfSlash = src.lastIndexOf("/");
            int lastIndexOfBackSlash = src.lastIndexOf('\\');
            int index = Math.max(lastIndexOfSlash, lastIndexOfBackSlash);
            if (index == -1 || index == src.length() - 1) {
                src = null;
            } else {
                src = src.substring(index + 1);// remove slash
                if (src.endsWith(".rpt")) {
                    src = src.substring(0, src.length() - ".rpt".length());// remove .rpt
                }
            }
        }
        return src;
    }

}
