package com.inet.report.renderer.html;

import com.inet.font.layout.FontContext;
import com.inet.font.layout.FontLayout;
import com.inet.lib.util.ColorUtils;
import com.inet.report.BaseUtils;
import com.inet.report.ReportException;
import com.inet.report.certificate.CertificateInfo;
import com.inet.report.encode.BitmapBuffer;
import com.inet.report.encode.LazyGraphics;
import com.inet.report.layout.BulletChunk;
import com.inet.report.layout.Chunk;
import com.inet.report.layout.HyperlinkChunk;
import com.inet.report.layout.ImageChunk;
import com.inet.report.layout.ListChunk;
import com.inet.report.layout.TextChunk;
import com.inet.report.renderer.doc.Adornment;
import com.inet.report.renderer.doc.FixedLayout;
import com.inet.shared.utils.MemoryStream;

import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Rectangle;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Paints the elements of the report pages as HTML: every element is an absolutely positioned block (twips become CSS
 * pixels, 15 twips each) inside the page; fonts become CSS classes; pictures and drawn graphics become resources of
 * the page. In the continuous layout all report pages are painted one below the other into one HTML page.
 */
class HtmlLayout implements FixedLayout {

    private static final double TWIPS_PER_PIXEL = 15.0;

    @Nonnull
    private final HtmlDocumentWriter writer;

    /** the painted elements of the page */
    private final MemoryStream content = new MemoryStream();

    /** CSS declarations of the fonts to their class names */
    private final Map<String, String> fontClasses = new LinkedHashMap<>();

    /** the closing tags of the open containers (subreports, text boxes, links), innermost first */
    private final Deque<String> openElements = new ArrayDeque<>();

    private boolean continuous;

    private boolean pageOpen;

    /** the vertical offset of the current report page in the continuous layout, twips */
    private int offsetY;

    /** the lowest bottom edge painted, twips */
    private int contentHeight;

    private boolean frameOpen;

    private Rectangle pendingGraphics;

    /**
     * @param writer the document writer that stores the resources and holds the page size
     */
    HtmlLayout( @Nonnull HtmlDocumentWriter writer ) {
        this.writer = writer;
    }

    /**
     * Paints all following report pages into one HTML page.
     */
    void enableContinuousLayout() {
        continuous = true;
    }

    /**
     * Prepares the painting of a new HTML page.
     */
    void refresh() {
        openElements.clear();
        offsetY = 0;
        contentHeight = 0;
    }

    /**
     * Opens the frame of the page: the page block and the printable area inside the margins.
     */
    void startPage() {
        pageOpen = true;
        if( !frameOpen ) {
            frameOpen = true;
            content.writeASCII( "<div class=\"page\"><div class=\"body\">" );
            HtmlDocumentWriter.writeNewLine( content );
        }
    }

    /**
     * Ends a report page in the continuous layout: the next report page is painted below it.
     */
    void finishContinuousPage() {
        offsetY += writer.getPageHeight() - writer.getMarginTop() - writer.getMarginBottom();
    }

    /**
     * Closes all containers and links that are still open.
     */
    void closeOpenElements() {
        while( !openElements.isEmpty() ) {
            content.writeASCII( openElements.pop() );
        }
    }

    /**
     * Ends the collection of the font styles of the page; all classes are known now.
     */
    void finishStyles() {
        // the classes are complete once the elements are closed; writeStyles reads them
    }

    void setPageOpen( boolean pageOpen ) {
        this.pageOpen = pageOpen;
    }

    /**
     * Writes the CSS rules of the page.
     *
     * @param out the head of the page
     */
    void writeStyles( @Nonnull MemoryStream out ) {
        out.writeUTF8( "body{margin:0;background:#eee}" );
        HtmlDocumentWriter.writeNewLine( out );
        out.writeUTF8( ".page{position:relative;background:#fff;margin:0 auto;overflow:hidden;width:" + px( writer.getPageWidth() ) + "px;height:"
                        + px( writer.getDocumentHeight() ) + "px}" );
        HtmlDocumentWriter.writeNewLine( out );
        out.writeUTF8( ".body{position:absolute;left:" + px( writer.getMarginLeft() ) + "px;top:" + px( writer.getMarginTop() ) + "px}" );
        HtmlDocumentWriter.writeNewLine( out );
        out.writeUTF8( ".e{position:absolute;margin:0;padding:0;white-space:pre;box-sizing:border-box}" );
        HtmlDocumentWriter.writeNewLine( out );
        for( Map.Entry<String, String> font : fontClasses.entrySet() ) {
            out.writeUTF8( "." + font.getValue() + "{" + HtmlFontMapper.replaceGenericFamilies( font.getKey() ) + "}" );
            HtmlDocumentWriter.writeNewLine( out );
        }
    }

    /**
     * @return the painted elements, without the end of the page frame
     */
    @Nonnull
    MemoryStream getContentBuffer() {
        return content;
    }

    /**
     * Writes the end of the page frame.
     *
     * @param out the page
     * @param header true to write only the header part of the frame (not used by pages)
     * @param close true to close the frame
     */
    void writeContent( @Nonnull MemoryStream out, boolean header, boolean close ) {
        if( close && frameOpen && !header ) {
            out.writeASCII( "</div></div>" );
            frameOpen = false;
        }
    }

    /**
     * Forgets the font classes; each HTML page has its own.
     */
    void resetAbbreviatedRefs() {
        fontClasses.clear();
    }

    /**
     * Empties the page after it was written.
     */
    void clearPage() {
        content.reset();
        openElements.clear();
        frameOpen = false;
    }

    /**
     * @return the height of all painted content, twips
     */
    int getContentHeight() {
        return contentHeight;
    }

    private static String px( int twips ) {
        double value = Math.round( twips / TWIPS_PER_PIXEL * 10 ) / 10.0;
        return value == Math.rint( value ) ? String.valueOf( (long)value ) : String.valueOf( value );
    }

    /**
     * Writes the position and size of an element; elements of the page itself get the offset of the report page.
     */
    private String box( int left, int top, int width, int height ) {
        if( openElements.isEmpty() ) {
            top += offsetY;
            contentHeight = Math.max( contentHeight, top + height );
        }
        return "left:" + px( left ) + "px;top:" + px( top ) + "px;width:" + px( width ) + "px;height:" + px( height ) + "px;";
    }

    private static String color( int color ) {
        return String.format( "#%02x%02x%02x", ColorUtils.getRed( color ), ColorUtils.getGreen( color ), ColorUtils.getBlue( color ) );
    }

    private static String borderStyle( int style ) {
        switch( style ) {
            case 2:
                return "double";
            case 3:
                return "dashed";
            case 4:
                return "dotted";
            default:
                return "solid";
        }
    }

    /**
     * Writes the background and the four borders of an adornment as CSS.
     */
    private static String adornment( @Nullable Adornment adornment ) {
        if( adornment == null ) {
            return "";
        }
        StringBuilder css = new StringBuilder();
        if( adornment.getBackColor() != -1 ) {
            css.append( "background:" ).append( color( adornment.getBackColor() ) ).append( ';' );
        }
        border( css, "top", adornment.getTopStyle(), adornment.getTopBorderColor(), adornment.getTopLineWidth() );
        border( css, "right", adornment.getRightStyle(), adornment.getRightBorderColor(), adornment.getRightLineWidth() );
        border( css, "bottom", adornment.getBottomStyle(), adornment.getBottomBorderColor(), adornment.getBottomLineWidth() );
        border( css, "left", adornment.getLeftStyle(), adornment.getLeftBorderColor(), adornment.getLeftLineWidth() );
        if( adornment.isShadow() ) {
            css.append( "box-shadow:3px 3px 0 " ).append( color( adornment.getBorderColor() ) ).append( ';' );
        }
        return css.toString();
    }

    private static void border( StringBuilder css, String side, int style, int color, int width ) {
        if( style == 0 || color == -1 ) {
            return;
        }
        css.append( "border-" ).append( side ).append( ':' ).append( px( Math.max( width, 15 ) ) ).append( "px " ).append( borderStyle( style ) ).append( ' ' )
           .append( color( color ) ).append( ';' );
    }

    /**
     * Escapes text for HTML content and attribute values.
     */
    static String escape( @Nullable String text ) {
        if( text == null ) {
            return "";
        }
        StringBuilder sb = new StringBuilder( text.length() );
        for( int i = 0; i < text.length(); i++ ) {
            char c = text.charAt( i );
            switch( c ) {
                case '&':
                    sb.append( "&amp;" );
                    break;
                case '<':
                    sb.append( "&lt;" );
                    break;
                case '>':
                    sb.append( "&gt;" );
                    break;
                case '"':
                    sb.append( "&quot;" );
                    break;
                default:
                    sb.append( c );
            }
        }
        return sb.toString();
    }

    /**
     * Returns the CSS class of a font, created at its first use on the page.
     */
    private String fontClass( @Nonnull FontContext font ) {
        FontLayout layout = font.getFontLayout();
        int style = font.getCcStyle();
        StringBuilder css = new StringBuilder();
        css.append( "font-family:\"" ).append( escape( layout.getName() ) ).append( "\";font-size:" ).append( layout.getSizeTwips() / 20.0 ).append( "pt;" );
        if( (style & 1) != 0 ) {
            css.append( "font-weight:bold;" );
        }
        if( (style & 2) != 0 ) {
            css.append( "font-style:italic;" );
        }
        if( (style & 12) != 0 ) {
            css.append( "text-decoration:" ).append( (style & 4) != 0 ? "underline " : "" ).append( (style & 8) != 0 ? "line-through" : "" ).append( ';' );
        }
        if( font.getColor() != -1 ) {
            css.append( "color:" ).append( color( font.getColor() ) ).append( ';' );
        }
        return fontClasses.computeIfAbsent( css.toString(), k -> "f" + (fontClasses.size() + 1) );
    }

    private void open( String tag, String closing ) {
        content.writeUTF8( tag );
        openElements.push( closing );
    }

    private void close() {
        if( !openElements.isEmpty() ) {
            content.writeASCII( openElements.pop() );
        }
    }

    private void openLink( @Nullable String linkURL, @Nullable String toolTip ) {
        if( linkURL != null && !linkURL.isEmpty() ) {
            open( "<a href=\"" + escape( linkURL ) + "\"" + (toolTip != null ? " title=\"" + escape( toolTip ) + "\"" : "") + ">", "</a>" );
        } else {
            openElements.push( "" );
        }
    }

    @Override
    public byte[] drawImage( Image i, byte[] image, String imageType, Rectangle target, Rectangle clip, Adornment adornment, String linkURL,
                             String bookmarkName ) throws ReportException {
        String name = writer.getImageResourceName( imageType, i, image );
        if( name.isEmpty() ) {
            return image;
        }
        Rectangle visible = clip != null ? clip : target;
        String style = box( visible.x, visible.y, visible.width, visible.height );
        openLink( linkURL, bookmarkName );
        content.writeUTF8( "<div class=\"e\" style=\"" + style + "overflow:hidden;" + adornment( adornment )
                        + "\"><img class=\"e\" src=\"" + escape( name ) + "\" style=\"left:" + px( target.x - visible.x ) + "px;top:" + px( target.y - visible.y )
                        + "px;width:" + px( target.width ) + "px;height:" + px( target.height ) + "px\" alt=\"\"/></div>" );
        close();
        return image;
    }

    @Override
    public Graphics2D createGraphics( int left, int top, int width, int height, Adornment adornment, String imageMapURL, String bookmarkName )
                    throws ReportException {
        BitmapBuffer[] buffer = new BitmapBuffer[1];
        String style = box( left, top, width, height ) + adornment( adornment );
        return new LazyGraphics( left, top, width, height, () -> {
            if( buffer[0] == null ) {
                buffer[0] = new BitmapBuffer( width, height, true );
            }
            return buffer[0];
        }, () -> {
            if( buffer[0] != null ) {
                String name = writer.getFileResourceName( null, "png", buffer[0].toByteArray() );
                content.writeUTF8( "<img class=\"e\" src=\"" + escape( name ) + "\" style=\"" + style + "\" alt=\"\"/>" );
            }
        }, writer.getPageWidth(), writer.getPageHeight() );
    }

    @Override
    public void removeGraphics( Graphics2D g2d, Exception t ) {
        // nothing was written for graphics that failed; the image is dropped with the graphics
        if( t != null && BaseUtils.isDebug() ) {
            BaseUtils.debug( t );
        }
    }

    @Override
    public void startBand( int level, int[] columnWidths ) throws ReportException {
        // bands are not visible in HTML; their elements are positioned on the page
    }

    @Override
    public void startContainer( int level, int column, int columnSpan, int row, int rowSpan, boolean showAlways ) throws ReportException {
        // containers of the grid are not visible in HTML
    }

    @Override
    public void endContainer() throws ReportException {
        // containers of the grid are not visible in HTML
    }

    @Override
    public void endBand() throws ReportException {
        // bands are not visible in HTML
    }

    @Override
    public void startSubreport( int left, int top, int width, int height, Adornment adornment, String componentName ) throws ReportException {
        String style = box( left, top, width, height ) + adornment( adornment );
        open( "<div class=\"e\" style=\"" + style + "\">", "</div>" );
    }

    @Override
    public void endSubreport() throws ReportException {
        close();
    }

    @Override
    public void startGroup( int level, String groupName, String groupValue ) throws ReportException {
        String id = writer.getGroupTree().addGroup( level, groupValue != null ? groupValue : groupName, writer.getPageNumberText() + ".html", null );
        content.writeASCII( "<a id=\"" + escape( id ) + "\"></a>" );
    }

    @Override
    public void endGroup() {
        // the anchor of the group is written at its start
    }

    @Override
    public void startTextBox( int left, int top, int width, int height, boolean canGrow, Adornment adornment, int topPadding, int rightPadding,
                              int bottomPadding, String linkURL, String bookmarkName, boolean keepTogether ) throws ReportException {
        String style = box( left, top, width, height ) + adornment( adornment ) + (canGrow ? "" : "overflow:hidden;");
        openLink( linkURL, bookmarkName );
        open( "<div class=\"e\" style=\"" + style + "\">", "</div>" );
    }

    @Override
    public void drawChunk( Chunk part, int left, int top, int width ) throws ReportException {
        switch( part.getChunkType() ) {
            case Chunk.TEXT_CHUNK:
                TextChunk text = (TextChunk)part;
                FontContext font = text.getFontContext();
                String cssClass = font != null ? " " + fontClass( font ) : "";
                content.writeUTF8( "<span class=\"e" + cssClass + "\" style=\"left:" + px( left ) + "px;top:" + px( top ) + "px\">" + escape( text.getText() ) + "</span>" );
                break;
            case Chunk.BULLET_CHUNK:
                BulletChunk bullet = (BulletChunk)part;
                String symbol = bullet.getBulletType() < ListChunk.TEXTUAL_MIN ? "\u2022" : ListChunk.convertNumber( bullet.getValue(), bullet.getBulletType() ) + ".";
                content.writeUTF8( "<span class=\"e\" style=\"left:" + px( left ) + "px;top:" + px( top ) + "px\">" + escape( symbol ) + "</span>" );
                break;
            case Chunk.IMAGE_CHUNK:
                ImageChunk imageChunk = (ImageChunk)part;
                String name = writer.getImageResourceName( null, imageChunk.getImage(), null );
                if( !name.isEmpty() ) {
                    content.writeUTF8( "<img class=\"e\" src=\"" + escape( name ) + "\" style=\"left:" + px( left ) + "px;top:" + px( top ) + "px;width:"
                                    + imageChunk.getWidth() + "px;height:" + imageChunk.getHeight() + "px\" alt=\"\"/>" );
                }
                break;
            case Chunk.HYPERLINK_CHUNK:
                HyperlinkChunk link = (HyperlinkChunk)part;
                if( link.isBeginningTag() ) {
                    openLink( link.getURL(), null );
                } else {
                    close();
                }
                break;
            default:
                // line breaks, indents and list borders only move the positions that the chunks carry
        }
    }

    @Override
    public void endTextBox() throws ReportException {
        close();
        close();
    }

    @Override
    public void drawBox( int left, int top, int width, int height, Adornment adornment, String linkURL, String bookmarkName, boolean keepTogether )
                    throws ReportException {
        String style = box( left, top, width, height );
        openLink( linkURL, bookmarkName );
        content.writeUTF8( "<div class=\"e\" style=\"" + style + adornment( adornment ) + "\"></div>" );
        close();
    }

    @Override
    public void drawLine( int left, int top, int width, int height, Adornment adornment ) throws ReportException {
        int style = adornment.getTopStyle();
        if( style == 0 ) {
            return;
        }
        int lineWidth = Math.max( adornment.getLineWidth(), 15 );
        // a line is the top border of a flat box, or the left border of a narrow one
        boolean horizontal = width >= height;
        String side = horizontal ? "border-top" : "border-left";
        String css = box( left, top, horizontal ? width : 0, horizontal ? 0 : height ) + side + ":" + px( lineWidth ) + "px " + borderStyle( style ) + " "
                        + color( adornment.getBorderColor() ) + ";";
        content.writeUTF8( "<div class=\"e\" style=\"" + css + "\"></div>" );
    }

    @Override
    public void startSignature( int left, int top, int width, int height, Adornment adornment, CertificateInfo signature ) throws ReportException {
        open( "<div class=\"e\" style=\"" + box( left, top, width, height ) + adornment( adornment ) + "\">", "</div>" );
    }

    @Override
    public void endSignature() throws ReportException {
        close();
    }

    @Override
    public void drawFormField( int left, int top, int width, int height, Adornment adornment, int type, String[] args, FontContext currentFont,
                               String fieldName ) throws ReportException {
        String value = args != null && args.length > 0 ? args[0] : "";
        String cssClass = currentFont != null ? " " + fontClass( currentFont ) : "";
        content.writeUTF8( "<input class=\"e" + cssClass + "\" name=\"" + escape( fieldName ) + "\" value=\"" + escape( value ) + "\" style=\""
                        + box( left, top, width, height ) + adornment( adornment ) + "\"/>" );
    }

    @Override
    public void drawSorting( int left, int top, int width, int height, Adornment adornment, String fieldName, String text, boolean main,
                             boolean ascending ) throws ReportException {
        content.writeUTF8( "<span class=\"e\" title=\"" + escape( fieldName ) + "\" style=\"" + box( left, top, width, height ) + adornment( adornment ) + "\">"
                        + escape( text ) + (main ? (ascending ? " \u25B2" : " \u25BC") : "") + "</span>" );
    }
}
