/*
 * Renders each finished report page to a raster image in the given ImageIO format and stores the
 * encoded bytes as one page. setUserProperties has to be called before startDocument and
 * setPageLayout, because both read the stored properties for background and zoom; setPageLayout
 * has to run before endPage, which needs its PageFormat. Through getPageOutput the superclass
 * endPage writes each page's render stream into a private MemoryOutput. This endPage then prints
 * that page onto a BufferedImage via PrinterJobProgress and the DocumentRenderData adapter,
 * encodes it and adds the bytes to getPages().
 */
package com.inet.report.renderer.java;

import com.inet.config.ConfigValue;
import com.inet.lib.util.ColorUtils;
import com.inet.report.BaseUtils;
import com.inet.report.ReportException;
import com.inet.report.ReportExceptionFactory;
import com.inet.report.i18n.ReportErrorCode;
import com.inet.report.output.DocumentOutput;
import com.inet.report.output.MemoryOutput;
import com.inet.report.plugins.structure.StructureConfig;
import com.inet.report.renderer.doc.WriterCapabilities;
import com.inet.shared.utils.MemoryStream;
import com.inet.viewer.PrinterJobProgress;
import com.inet.viewer.RenderData;
import com.inet.viewer.ViewerException;
import com.inet.viewer.print.Transparency;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.awt.print.PageFormat;
import java.awt.print.Paper;
import java.awt.print.Printable;
import java.util.Properties;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.imageio.ImageIO;
import javax.print.attribute.HashPrintRequestAttributeSet;

/**
 * Document writer for Image output formats.
 */
public class ImageDocumentWriter extends JavaDocumentWriter
{

    /**
     * Upper limit for width times height, checked in setPageLayout; get() is called on each
     * layout, so the current configured value applies.
     */
    private static final ConfigValue<Integer> maxImagePixels = new ConfigValue<Integer>( StructureConfig.MAX_IMAGE_PIXELS );

    /**
     * Collects the render streams produced by the superclass endPage, so only encoded images reach
     * getPages() while the render data stays here for printing.
     */
    private MemoryOutput memoryOutput = new MemoryOutput();

    private PageFormat pageFormat;
    /**
     * Decided in startDocument; true makes endPage create an ARGB image instead of RGB.
     */
    private boolean transparent;

    private String imageFormat;

    /**
     * Fill color for each image; null leaves the image unfilled.
     */
    private Color background;

    /**
     * Zero-based index of the next page to print; endPage increments it once per call, even when
     * printing then fails.
     */
    private int printedPages = 0;

    /**
     * Set by setUserProperties; null means no background and a zoom of 1.
     */
    private Properties userProperties;

    /**
     * Creates the new writer.
     *
     * @param imageFormat the image format
     */
    public ImageDocumentWriter( String imageFormat )
    {
        // Anonymous capabilities subclass that reports the Image normalize type; all other answers
        // come from ImageWriterCapabilities.
        super(new ImageWriterCapabilities() {

            @Override
            public WriterCapabilities.NormalizeType getReportNormalizeType() {
                return WriterCapabilities.NormalizeType.Image;
            }
        });
        this.imageFormat = imageFormat;
    }

    @Override
    protected DocumentOutput getPageOutput()
    {
        // Routes the superclass page output into memoryOutput instead of the page list.
        return memoryOutput;
    }

    @Override
    public void startDocument() throws ReportException
    {
        super.startDocument();
        if( userProperties != null )
        {
            // Accepts "#RRGGBB" hex passed directly to Color, which yields an opaque color (e.g.
            // "#FF0000" is red), or "0x" hex and plain decimal passed through
            // ColorUtils.toJavaColor; a malformed number throws NumberFormatException out of
            // startDocument.
            String colstr = userProperties.getProperty( "background" );
            if( colstr != null && !colstr.isEmpty() )
            {
                if( colstr.startsWith( "#" ) )
                {
                    background = new Color( Integer.parseInt( colstr.substring( 1 ), 16 ) );
                }
                else
                {
                    int color;
                    if( colstr.toLowerCase().startsWith( "0x" ) )
                    {
                        color = Integer.parseInt( colstr.substring( 2 ), 16 );
                    }
                    else
                    {
                        color = Integer.parseInt( colstr );
                    }
                    background = ColorUtils.toJavaColor( color );
                }
            }
        }
        // The comparison is case sensitive, so "JPG" takes the else branch. Other formats stay
        // transparent unless a background with alpha 255 is set, so any "#" color turns
        // transparency off.
        if( imageFormat.equals( "jpg" ) || imageFormat.equals( "jpeg" ) || imageFormat.equals( "bmp" ) || imageFormat.equals( "gif" ) )
        {
            if( background == null )
            {
                background = Color.WHITE; //jpg, bmp and gif doesn't support transparency.
            }
            transparent = false;
        }
        else
        {
            transparent = background == null || background.getAlpha() != 255;
        }
    }

    @Override
    public void endPage() throws ReportException
    {
        super.endPage();
        try
        {
            //create the image
            int width = (int)( pageFormat.getWidth() + 0.5 );
            int height = (int)( pageFormat.getHeight() + 0.5 );
            // The image size is the page size rounded to whole pixels, e.g. 793.6 becomes 794.
            BufferedImage image = new BufferedImage( width, height, transparent ? BufferedImage.TYPE_INT_ARGB : BufferedImage.TYPE_INT_RGB );
            Graphics g = image.getGraphics();

            //if a background color is set, fill the image with it
            if( background != null )
            {
                g.setColor( background );
                g.fillRect( 0, 0, width, height );
            }

            //print the page
            HashPrintRequestAttributeSet attributes = new HashPrintRequestAttributeSet();
            attributes.add( new Transparency() );
            // The adapter reads pages from memoryOutput; printedPages matches the page that
            // super.endPage just added, since each call adds one page and increments the index
            // once.
            RenderData renderData = new DocumentRenderData( memoryOutput );
            // Print errors only reach showError, which prints the stack trace, so the return value
            // below is what turns a failed print into an exception.
            int ret = new PrinterJobProgress( null, null, attributes, renderData )
            {

                @Override
                public void showError( Throwable t )
                {
                    BaseUtils.printStackTrace( t );
                }
            }.print( g, pageFormat, printedPages++ );
            g.dispose();

            //check success
            if( ret != Printable.PAGE_EXISTS )
            {
                throw new IllegalStateException( "Page was not printed to image." );
            }

            //Write the image.
            MemoryStream data = new MemoryStream();
            // ImageIO.write returns false when no writer exists for the format name, which is
            // reported as ImgWrtNotFound.
            if( !ImageIO.write( image, imageFormat, data ) )
            {
                throw ReportExceptionFactory.createReportException( ReportErrorCode.ImgWrtNotFound, imageFormat );
            }
            getPages().addPage( data.toByteArray() );

        }
        catch( Throwable e )
        {
            // Every failure, including the IllegalStateException and the ReportException thrown
            // above, is wrapped as the cause of a new report exception.
            throw ReportExceptionFactory.createReportExceptionWithCause( e );
        }
    }

    @Override
    public void setUserProperties( @Nullable Properties props )
    {
        super.setUserProperties( props );
        // Kept for startDocument and setPageLayout, which read "background", "zoom", "width" and
        // "height" from it.
        this.userProperties = props;
    }

    @Override
    public void setPageLayout( int width, int height, boolean landscape, int topMargin, int leftMargin, int bottomMargin, int rightMargin )
        throws ReportException
    {
        super.setPageLayout( width, height, landscape, topMargin, leftMargin, bottomMargin, rightMargin );
        pageFormat = new PageFormat();
        Paper paper = new Paper();

        //convert to image pixels
        width = width / 15;
        // Integer division by 15 converts the layout units to image pixels and truncates, e.g.
        // 11906 becomes 793; margins are converted the same way.
        height = height / 15;
        leftMargin = leftMargin / 15;
        topMargin = topMargin / 15;
        rightMargin = rightMargin / 15;
        bottomMargin = bottomMargin / 15;

        // "zoom" takes precedence, then a target pixel "width", then "height". "150%" gives 1.5
        // and "2" gives 2; width "1000" on a 793 pixel page gives about 1.261. A parse failure is
        // only logged, and the zoom stays 1.
        double zoom = 1;
        if( userProperties != null )
        {
            try
            {
                String zoomstr = userProperties.getProperty( "zoom" );
                if( zoomstr != null )
                {
                    zoomstr = zoomstr.trim();
                    int factor = 1;
                    if( zoomstr.endsWith( "%" ) )
                    {
                        factor = 100;
                        zoomstr = zoomstr.substring( 0, zoomstr.length() - 1 ).trim();
                    }
                    zoom = Double.parseDouble( zoomstr ) / factor;
                }
                else
                {
                    String widthstr = userProperties.getProperty( "width" );
                    if( widthstr != null )
                    {
                        zoom = (double)Integer.parseInt( widthstr ) / width;
                    }
                    else
                    {
                        String heightstr = userProperties.getProperty( "height" );
                        if( heightstr != null )
                        {
                            zoom = (double)Integer.parseInt( heightstr ) / height;
                        }
                    }
                }
            }
            catch( Throwable e )
            {
                BaseUtils.printStackTrace( e );
            }
        }
        if( zoom != 1 )
        {
            // A zero or negative zoom is rejected before it can produce an empty or negative page.
            if( zoom <= 0 )
            {
                throw ReportExceptionFactory.createReportException( ReportErrorCode.negativeParam, "zoom", String.valueOf( zoom ) );
            }

            //zoom
            width *= zoom;
            // Compound assignment to int truncates the scaled value, e.g. 793 * 1.5 = 1189.5
            // becomes 1189.
            height *= zoom;
            leftMargin *= zoom;
            topMargin *= zoom;
            rightMargin *= zoom;
            bottomMargin *= zoom;
        }

        //the resulting size must be positive
        if( width <= 0 )
        {
            throw ReportExceptionFactory.createReportException( ReportErrorCode.negativeParam, "width", String.valueOf( width ) );
        }
        if( height <= 0 )
        {
            throw ReportExceptionFactory.createReportException( ReportErrorCode.negativeParam, "height", String.valueOf( height ) );
        }

        //check image size
        long pixels = (long)width * height;
        // The pixel count is a long, so a large width times height cannot overflow; e.g. 793 x
        // 1122 = 889746 is compared with the configured maximum.
        int maxPixels = maxImagePixels.get().intValue();
        if( pixels > maxPixels )
        {
            throw ReportExceptionFactory.createReportException( ReportErrorCode.ImgToLarge, //
                String.valueOf( maxPixels ), String.valueOf( pixels ) );
        }

        // Landscape swaps width and height and rotates the margins: left takes top, top takes
        // right, right takes bottom and bottom takes the old left. The pixel check above is
        // unaffected because the product stays the same.
        if( landscape )
        {
            pageFormat.setOrientation( PageFormat.LANDSCAPE );
            int tmp = width;
            width = height;
            height = tmp;
            tmp = leftMargin;
            leftMargin = topMargin;
            topMargin = rightMargin;
            rightMargin = bottomMargin;
            bottomMargin = tmp;
        }

        paper.setSize( width, height );
        // The imageable area is the paper minus all four margins; nothing here rejects margins
        // larger than the page.
        paper.setImageableArea( leftMargin, topMargin, width - leftMargin - rightMargin, height - topMargin - bottomMargin );
        pageFormat.setPaper( paper );
    }

    /**
     * RenderData view over one DocumentOutput that provides only what the printing in endPage
     * uses: font data, page data, the page limit flag and the page count. Every other method
     * throws UnsupportedOperationException.
     */
    private static class DocumentRenderData implements RenderData
    {
        @Nonnull
        private final DocumentOutput output;

        DocumentRenderData(@Nonnull DocumentOutput output)
        {
            super();
            this.output = output;
        }

        /*
         * (non-Javadoc)
         *
         * @see com.inet.viewer.RenderData#getFontData(int)
         */
        @Override
        public byte[] getFontData( int i )
        {
            // fonts data start with 1 but the font cache starts counting 0
            // all getter methods for output data are used zero based index
            return output.getFontData( i - 1 );
        }

        /*
         * (non-Javadoc)
         *
         * @see com.inet.viewer.RenderData#getPageCount()
         */
        @Override
        public int getPageCount() throws ViewerException
        {
            // Printing therefore never stops because of a page count; the page index passed by
            // endPage determines which page is read.
            return Integer.MAX_VALUE; // unlimited pages
        }

        /*
         * (non-Javadoc)
         *
         * @see com.inet.viewer.RenderData#isPageLimitExceeded()
         */
        @Override
        public boolean isPageLimitExceeded()
        {
            return output.isPageLimitExceeded();
        }

        /*
         * (non-Javadoc)
         *
         * @see com.inet.viewer.RenderData#getPageData(int)
         */
        @Override
        public byte[] getPageData( int i ) throws ViewerException
        {
            return output.getPageData( i );
        }

        // no other methods are used in this scenario
        // all methods below should **** never ***** be called

        @Override
        public byte[] refreshPageData( int i ) throws ViewerException
        {
            throw new UnsupportedOperationException();
        }

        @Override
        public byte[] search( String s, int i, int j )
        {
            throw new UnsupportedOperationException();
        }

        @Override
        public void setReportTitle( String s )
        {
            throw new UnsupportedOperationException();
        }

        @Override
        public String getReportTitle()
        {
            throw new UnsupportedOperationException();
        }

        @Override
        public void setReportLocation( String s )
        {
            throw new UnsupportedOperationException();
        }

        @Override
        public String getReportLocation()
        {
            throw new UnsupportedOperationException();
        }

        @Override
        public void setReportProperty( String s, String s1 )
        {
            throw new UnsupportedOperationException();
        }

        @Override
        public String getReportProperty( String s )
        {
            throw new UnsupportedOperationException();
        }

        @Override
        public int getExportChunkCount( Properties props ) throws ViewerException
        {
            throw new UnsupportedOperationException();
        }

        @Override
        public byte[] getNextExportChunk() throws ViewerException
        {
            throw new UnsupportedOperationException();
        }

        @Override
        public Properties getProperties()
        {
            throw new UnsupportedOperationException();
        }

        @Override
        public RenderData getCopy()
        {
            throw new UnsupportedOperationException();
        }

        @Override
        public byte[] getGroupTree() throws ViewerException
        {
            throw new UnsupportedOperationException();
        }

        @Override
        public boolean isPromptOnRefresh()
        {
            throw new UnsupportedOperationException();
        }

        @Override
        public void setPromptOnRefresh( boolean isPrompting )
        {
            throw new UnsupportedOperationException();
        }

        @Override
        public void resetServerCacheTimeout()
        {
            throw new UnsupportedOperationException();
        }

        @Override
        public void stop()
        {
            throw new UnsupportedOperationException();
        }
    }
}
