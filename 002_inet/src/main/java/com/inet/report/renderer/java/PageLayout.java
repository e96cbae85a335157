package com.inet.report.renderer.java;

import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import com.inet.font.layout.FontContext;
import com.inet.font.layout.FontLayout;
import com.inet.report.BaseUtils;
import com.inet.report.ReportException;
import com.inet.report.ReportExceptionFactory;
import com.inet.report.certificate.CertificateInfo;
import com.inet.report.layout.Chunk;
import com.inet.report.layout.TextChunk;
import com.inet.report.renderer.doc.Adornment;
import com.inet.report.renderer.doc.FixedLayout;

/**
 * The layout of the render stream: it turns the drawing calls of the rendering into page elements of the
 * {@link PageWriter} and groups into nodes of the {@link GroupTreeRenderer}. Coordinates are twips relative to the
 * printable area; the page offset (the margins) is added.
 */
public class PageLayout implements FixedLayout
{
    private final GroupTreeRenderer                 treeRenderer;

    private final PageWriter                        pageWriter;

    private final Map<Graphics2D, Object[]>         graphics = new IdentityHashMap<>();

    private int                                     offsetX;

    private int                                     offsetY;

    /** the position of the current text box, which the positions of its chunks are relative to */
    private int                                     boxLeft;

    private int                                     boxTop;

    private int                                     documentVersion = 1;

    /**
     * Creates the layout.
     * @param treeRenderer the group tree of the document
     */
    public PageLayout( GroupTreeRenderer treeRenderer )
    {
        this.treeRenderer = treeRenderer;
        this.pageWriter = treeRenderer.getPageWriter();
    }

    /**
     * Sets the offset of the printable area.
     * @param x the left margin in twips
     * @param y the top margin in twips
     */
    public void setPageOffset( int x, int y )
    {
        offsetX = x;
        offsetY = y;
        treeRenderer.setOffset( x, y );
    }

    /**
     * Starts a page.
     */
    public void startPage()
    {
        treeRenderer.startPage();
    }

    /**
     * Sets the version of the next page.
     * @param version the version, counting the pages from 1
     */
    public void setDocumentVersion( int version )
    {
        documentVersion = version;
    }

    /**
     * Returns the version of the current page.
     * @return the version
     */
    public int getDocumentVersion()
    {
        return documentVersion;
    }

    /**
     * Returns the group tree of the document.
     * @return the nodes
     */
    public List<GroupTreeRenderer.Node> getGroupTree()
    {
        return treeRenderer.getTree();
    }

    private static byte[] toPng( Image image ) throws IOException
    {
        BufferedImage buffered;
        if( image instanceof BufferedImage )
        {
            buffered = (BufferedImage)image;
        }
        else
        {
            buffered = new BufferedImage( Math.max( 1, image.getWidth( null ) ), Math.max( 1, image.getHeight( null ) ), BufferedImage.TYPE_INT_ARGB );
            Graphics2D g = buffered.createGraphics();
            g.drawImage( image, 0, 0, null );
            g.dispose();
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write( buffered, "png", out );
        return out.toByteArray();
    }

    @Override
    public byte[] drawImage( Image i, byte[] image, String imageType, Rectangle target, Rectangle clip, Adornment adornment, String linkURL,
                             String bookmarkName ) throws ReportException
    {
        try
        {
            byte[] data = image;
            String type = imageType;
            if( data == null && i != null )
            {
                data = toPng( i );
                type = "png";
            }
            if( data != null )
            {
                pageWriter.addImage( offsetX + target.x, offsetY + target.y, target.width, target.height, type, data, linkURL );
            }
            return data;
        }
        catch( IOException e )
        {
            throw ReportExceptionFactory.createReportExceptionWithCause( e );
        }
    }

    @Override
    public Graphics2D createGraphics( int left, int top, int width, int height, Adornment adornment, String imageMapURL, String bookmarkName )
                    throws ReportException
    {
        // pixels of 15 twips
        BufferedImage image = new BufferedImage( Math.max( 1, width / 15 ), Math.max( 1, height / 15 ), BufferedImage.TYPE_INT_ARGB );
        Graphics2D g = image.createGraphics();
        graphics.put( g, new Object[] { image, new Rectangle( left, top, width, height ), imageMapURL } );
        return g;
    }

    @Override
    public void removeGraphics( Graphics2D g2d, Exception t )
    {
        Object[] entry = graphics.remove( g2d );
        g2d.dispose();
        if( entry == null || t != null )
        {
            return;
        }
        Rectangle target = (Rectangle)entry[1];
        try
        {
            pageWriter.addImage( offsetX + target.x, offsetY + target.y, target.width, target.height, "png", toPng( (BufferedImage)entry[0] ), (String)entry[2] );
        }
        catch( IOException e )
        {
            BaseUtils.printStackTrace( e );
        }
    }

    @Override
    public void startBand( int level, int[] columnWidths ) throws ReportException
    {
        // bands are no elements of the render stream
    }

    @Override
    public void startContainer( int level, int column, int columnSpan, int row, int rowSpan, boolean showAlways ) throws ReportException
    {
        // containers are no elements of the render stream
    }

    @Override
    public void endContainer() throws ReportException
    {
        // containers are no elements of the render stream
    }

    @Override
    public void endBand() throws ReportException
    {
        // bands are no elements of the render stream
    }

    @Override
    public void startSubreport( int left, int top, int width, int height, Adornment adornment, String componentName ) throws ReportException
    {
        pageWriter.addBox( offsetX + left, offsetY + top, width, height, adornment, null );
    }

    @Override
    public void endSubreport() throws ReportException
    {
        // the subreport's elements are drawn between start and end
    }

    @Override
    public void startGroup( int level, String groupName, String groupValue ) throws ReportException
    {
        treeRenderer.startGroup( level, groupName, groupValue );
    }

    @Override
    public void endGroup()
    {
        // a group ends where the next one starts
    }

    @Override
    public void startTextBox( int left, int top, int width, int height, boolean canGrow, Adornment adornment, int topPadding, int rightPadding,
                              int bottomPadding, String linkURL, String bookmarkName, boolean keepTogether ) throws ReportException
    {
        pageWriter.addBox( offsetX + left, offsetY + top, width, height, adornment, linkURL );
        boxLeft = left;
        boxTop = top;
    }

    @Override
    public void drawChunk( Chunk part, int left, int top, int width ) throws ReportException
    {
        if( part instanceof TextChunk )
        {
            TextChunk text = (TextChunk)part;
            FontLayout font = text.getFontLayout();
            // chunk positions are relative to the text box, like in the other writers
            pageWriter.addText( offsetX + boxLeft + left, offsetY + boxTop + top, width, text.getText(), font.getName(), text.getFontContext().getCcStyle(), font.getSizeTwips(),
                                text.getColor() );
        }
    }

    @Override
    public void endTextBox() throws ReportException
    {
        // the text box's chunks are drawn between start and end
    }

    @Override
    public void drawBox( int left, int top, int width, int height, Adornment adornment, String linkURL, String bookmarkName, boolean keepTogether )
                    throws ReportException
    {
        pageWriter.addBox( offsetX + left, offsetY + top, width, height, adornment, linkURL );
    }

    @Override
    public void drawLine( int left, int top, int width, int height, Adornment adornment ) throws ReportException
    {
        pageWriter.addLine( offsetX + left, offsetY + top, width, height, adornment );
    }

    @Override
    public void startSignature( int left, int top, int width, int height, Adornment adornment, CertificateInfo signature ) throws ReportException
    {
        // signatures are not supported by the render stream (see the capabilities); the box is drawn
        pageWriter.addBox( offsetX + left, offsetY + top, width, height, adornment, null );
    }

    @Override
    public void endSignature() throws ReportException
    {
        // nothing to finish
    }

    @Override
    public void drawFormField( int left, int top, int width, int height, Adornment adornment, int type, String[] args, FontContext currentFont,
                               String fieldName ) throws ReportException
    {
        // form fields are not supported by the render stream (see the capabilities); the box is drawn
        pageWriter.addBox( offsetX + left, offsetY + top, width, height, adornment, null );
    }

    @Override
    public void drawSorting( int left, int top, int width, int height, Adornment adornment, String fieldName, String text, boolean main,
                             boolean ascending ) throws ReportException
    {
        // interactive sorting is not part of the render stream; the box is drawn
        pageWriter.addBox( offsetX + left, offsetY + top, width, height, adornment, null );
    }
}
