package com.inet.report.renderer.doc;

import java.awt.Paint;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import com.inet.font.layout.FontContext;
import com.inet.font.layout.FontLayout;
import com.inet.report.layout.TextChunk;
import com.inet.report.renderer.doc.controller.RenderContext;

/**
 * Base of the writer capabilities with the answers of a plain paged writer: several pages, no MSO extensions, no group
 * tree, signatures, form fields or attachments, Graphics2D drawing supported, fonts measured with java.awt.
 */
public abstract class AbstractWriterCapabilities implements WriterCapabilities
{
    @Override
    public boolean supportMSO()
    {
        return false;
    }

    @Override
    public int getBorderThickness( int lineStyle, boolean leftOrTop )
    {
        // line style 0 is no line; all other styles are one pixel (15 twips) wide
        return lineStyle == 0 ? 0 : 15;
    }

    @Override
    public boolean isSinglePage()
    {
        return false;
    }

    @Override
    public SerializableFontLayout getFontLayout( String fontFamily, int fontStyle, int fontSize, String preferredCodePage )
    {
        return SerializableFontLayout.get( new FontLayout( fontFamily, fontStyle, fontSize ) );
    }

    @Override
    public boolean needRowHeights()
    {
        return false;
    }

    @Override
    public boolean needsColumnWidths()
    {
        return false;
    }

    @Override
    public boolean gridWithImages()
    {
        return false;
    }

    @Override
    public boolean isSupportsGroupTree()
    {
        return false;
    }

    @Override
    public boolean writeLicenseWaterMarkBeforePage()
    {
        return false;
    }

    @Override
    public boolean needAbsoluteHyperlink()
    {
        return false;
    }

    @Override
    @Nonnull
    public NormalizeType getReportNormalizeType()
    {
        return NormalizeType.None;
    }

    @Override
    public boolean usesFractionalMetricsForHTML()
    {
        return false;
    }

    @Override
    public boolean processRightAlignedFromRight()
    {
        return false;
    }

    @Override
    public boolean isSupportsSignature()
    {
        return false;
    }

    @Override
    public boolean isSupportsFormField()
    {
        return false;
    }

    @Override
    public int getHeight( int metric, int top, String[] fields, FontContext textMetrics )
    {
        // one line of the font per text
        FontLayout font = textMetrics.getFontLayout();
        int lineHeight = font.getAscent() + font.getDescent() + font.getLeading();
        return top + lineHeight * ( fields == null ? 0 : fields.length );
    }

    @Override
    @Nonnull
    public TextChunkSplitter createTextChunkSplitter()
    {
        // writers of this kind draw whole chunks: nothing to split
        return new TextChunkSplitter()
        {
            @Override
            public void setRotation( int clockwiseRotation )
            {
                // no splitting, so the rotation does not matter
            }

            @Override
            public void addChunk( TextChunk chunk, int x, int y, int anchor, RenderContext renderContext )
            {
                // no splitting
            }
        };
    }

    @Override
    public boolean ignoreCrosstabGridLineWidth()
    {
        return false;
    }

    @Override
    public boolean useGlyphIdAsCharCode()
    {
        return false;
    }

    @Override
    public boolean supportsGraphics2D()
    {
        return true;
    }

    @Override
    @Nullable
    public Set<Class<? extends Paint>> supportedPaints()
    {
        return null;
    }

    @Override
    public boolean supportsAttachments()
    {
        return false;
    }

    @Override
    public boolean isFixedCurrencySupported()
    {
        return false;
    }

    @Override
    public boolean rotateImageChunks()
    {
        return false;
    }
}
