package com.inet.report.renderer.java;

import com.inet.config.ConfigKey;
import com.inet.config.ConfigValue;
import com.inet.report.Engine;
import com.inet.report.ReportException;
import com.inet.report.output.DocumentOutput;
import com.inet.report.renderer.doc.AbstractDocumentWriter;
import com.inet.report.renderer.doc.DocumentMetaData;
import com.inet.report.renderer.doc.Layout;
import com.inet.report.renderer.doc.WriterCapabilities;
import com.inet.report.renderer.pdf.sec.PdfSecurityChecker;
import com.inet.shared.utils.MemoryStream;

import java.awt.Point;

import javax.annotation.Nonnull;

/**
 * Document Writer for the Java Rendering
 */
public class JavaDocumentWriter extends AbstractDocumentWriter
{

    /**
     * Read again for every page in endPage.
     */
    private static final ConfigValue<Boolean> autoScaleFonts = new ConfigValue<Boolean>( ConfigKey.FONT_AUTO_SCALING );


    private final ImageWriterCapabilities capabilities;

    /**
     * The page writer collects the render content and writes it to the render
     * stream.
     */
    private final PageWriter              pageWriter;

    /**
     * Collects the space where a group tree element  is printed on each page.
     */
    private final GroupTreeRenderer treeRenderer;

    /**
     * The layout handles the group tree, section heights, hyperlinks and other.
     */
    private final PageLayout              layout;

    /**
     * The actual version of this document.
     */
    private int                           documentVersion = 1;

    private int                           width;

    private int                           pageHeight;

    private boolean                       landscape;

    private int                           topMargin;

    private int                           leftMargin;

    private int                           bottomMargin;

    private int                           rightMargin;

    /**
     * Creates a new document writer.
     */
    public JavaDocumentWriter()
    {
        this(new ImageWriterCapabilities());
    }

    /**
     * Order matters: each object is built from the one created before it.
     */
    protected JavaDocumentWriter(ImageWriterCapabilities capabilities) {
        this.capabilities = capabilities;
        pageWriter = new PageWriter(capabilities);
        treeRenderer = new GroupTreeRenderer(pageWriter, new Point());
        layout = new PageLayout(treeRenderer);
    }

    @Nonnull
    @Override
    public Layout getLayout()
    {
        return layout;
    }

    @Nonnull
    @Override
    public WriterCapabilities getCapabilities()
    {
        return capabilities;
    }

    @Override
    public void startDocument() throws ReportException
    {
        super.startDocument();
    }

    @Override
    public void endDocument() throws ReportException
    {
        super.endDocument();
        getPages().setGroupTree( RenderStreamWriter.createGroupTreeData( layout.getGroupTree() ) );
    }

    @Override
    public void setPageLayout( int pwidth, int pheight, boolean landscape, int topMargin, int leftMargin, int bottomMargin, int rightMargin )
        throws ReportException
    {
        super.setPageLayout( pwidth, pheight, landscape, topMargin, leftMargin, bottomMargin, rightMargin );
        this.width = pwidth;
        this.pageHeight = pheight;
        this.landscape = landscape;
        this.topMargin = topMargin;
        this.leftMargin = leftMargin;
        this.bottomMargin = bottomMargin;
        this.rightMargin = rightMargin;
        // Layout coordinates are offset by the left and top margins.
        layout.setPageOffset( leftMargin, topMargin );
    }

    @Override
    public void startPage() throws ReportException
    {
        super.startPage();
        layout.startPage();
    }

    @Override
    public void endPage() throws ReportException
    {
        super.endPage();

        MemoryStream memStream = new MemoryStream();

        // document headers
        RenderStreamWriter.writeVersion( memStream ); // write the render stream version (must be first entry)
        memStream.writeUTF8Int( 0 ); // size of all headers

        // Each header block is an id, then its body, with the body length inserted at headerStart
        // afterwards, because the length is known only once the body is written.
        int headerStart = memStream.size();
        memStream.writeStringJava2( Engine.getVersion() );
        memStream.writeStringJava2( "2.1" );
        memStream.insertUTF8Int( headerStart, memStream.size() - headerStart ); // insert the header size

        if( documentVersion == 1 )
        {
            // write the document global options such as options that
            // are valid for every page
            memStream.writeUTF8Int( 5 ); // global options header
            headerStart = memStream.size();
            DocumentMetaData metaData = this.getMetaData();
            String[] enabledFormats = this.getMetaData().getEnabledFormats();

            // Bits used here are 1, 2, 4, 8, 0x10, 0x20, 0x80 and 0x200.
            int mask = 0;

            if( metaData.isFormPrint() )
            {
                mask |= 1; // form print
            }

            if( metaData.isPrintingEnabled() )
            {
                mask |= 2; // printing enabled
            }

            if( metaData.isClipboardEnabled() )
            {
                mask |= 4; // clipboard enabled
            }

            // && binds tighter than ||. Export counts as enabled when there is no list, or when
            // the first entry is not the marker. An empty list disables it.
            if( enabledFormats == null || enabledFormats.length > 0 && !"export-not-enabled".equals( enabledFormats[0] ) )
            {
                mask |= 8; // export enabled
            }

            if( metaData.isGroupTreeVisible() )
            {
                mask |= 0x10; // group tree visible
            }

            if( autoScaleFonts.get().booleanValue() )
            {
                mask |= 0x20; // auto scale fonts
            }

            if( PdfSecurityChecker.isSecurityEnabled() )
            {
                mask |= 0x80; // pdf security
            }

            if( FACTUR_X && metaData.getProperty( "facturx-level" ) != null )
            {
                mask |= 0x200; // factur-x
            }

            memStream.writeUTF8Int( mask );

            // A missing list is written as count 0, the same as an empty one. Only mask bit 8
            // tells them apart.
            if( enabledFormats == null )
            {
                memStream.writeUTF8Int( 0 );
            }
            else
            {
                memStream.writeUTF8Int( enabledFormats.length ); // The size of enabled exportformats
                for( int index = 0; index < enabledFormats.length; index++ ) // The enabled exportformats
                {
                    memStream.writeStringJava2( enabledFormats[index] );
                }
            }
            // The extension is cut first, then the directory, so "/reports/sales.rpt" becomes
            // "sales".
            String name = getMetaData().getReportURL().getPath();
            int dot = name.lastIndexOf( '.' );
            if( dot > 0 && dot > name.lastIndexOf( '/' ) )
            {
                name = name.substring( 0, dot );
            }
            int slash = name.lastIndexOf( '/' );
            if( slash >= 0 )
            {
                name = name.substring( slash + 1 );
            }
            String title = getMetaData().getTitle();
            // Null or empty titles fall back to the file name.
            if( title == null || title.length() == 0 )
            {
                title = name;
            }
            memStream.writeStringJava2( title );
            memStream.writeStringJava2( name );
            memStream.insertUTF8Int( headerStart, memStream.size() - headerStart );
        }

        // page headers
        memStream.writeUTF8Int( 6 ); // page options header
        headerStart = memStream.size();
        memStream.writeUTF8Int( documentVersion );
        // write the printable width and heigth (page size without margins)
        memStream.writeUTF8Int( width - leftMargin - rightMargin );
        memStream.writeUTF8Int( pageHeight - topMargin - bottomMargin );
        memStream.writeUTF8Int( leftMargin );
        memStream.writeUTF8Int( rightMargin );
        memStream.writeUTF8Int( topMargin );
        memStream.writeUTF8Int( bottomMargin );
        memStream.writeUTF8Int( landscape ? 2 : 1 ); // 2 = landscape, 1 = portrait

        // Print time as epoch milliseconds.
        memStream.writeLong( getMetaData().getPrintTime().getTime() );
        memStream.insertUTF8Int( headerStart, memStream.size() - headerStart );

        // now write the page itself
        DocumentOutput output = getPageOutput();

        // Page content follows the headers, and the tree elements follow the content, all before
        // the end marker.
        pageWriter.writeElements( memStream, output ); // write all render elements

        // write the group tree elements for this page
        treeRenderer.writeTreeElements( memStream );

        RenderStreamWriter.writeEnd( memStream );
        // page is done, so merge all data together and send to output stream
        output.addPage( memStream.toByteArray() );

        // increase the version for the next page
        layout.setDocumentVersion(  ++documentVersion );
    }

    /**
     * Target of the finished page stream. Subclasses can redirect it away from the document pages.
     */
    protected DocumentOutput getPageOutput()
    {
        return getPages();
    }
}
