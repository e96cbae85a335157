package com.inet.report.renderer.doc.controller;

import com.inet.report.renderer.api.RendererFactoryManager;
import com.inet.report.renderer.doc.DocumentWriter;
import com.inet.report.renderer.doc.FixedLayout;
import com.inet.report.renderer.doc.Layout;

import java.io.Serializable;

import javax.annotation.Nonnull;

/**
 * This class holds the document writer of a format and creates it on first use.
 * Additionally it creates the commands that belong to the document writer.
 */
public class DocumentWriterHolder implements Serializable
{

    private final String formatName;

    private DocumentWriter writer;

    /**
     * @param formatName name of format
     */
    DocumentWriterHolder( String formatName )
    {
        this.formatName = formatName;
    }

    /**
     * @return the document writer holds by the writer holder.
     */
    DocumentWriter getWriter()
    {
        // The writer is created lazily on the first call and the same instance is returned after
        // that.
        if( writer == null )
        {
            writer = createWriter();
        }
        return writer;
    }

    /**
     * Creates a new document writer
     *
     * @return writer
     */
    private DocumentWriter createWriter()
    {
        // A null format fails here with a clear message, before any renderer lookup.
        if( formatName == null )
            throw new NullPointerException( "Format is null" );
        DocumentWriter documentWriter;
        documentWriter = RendererFactoryManager.getInstance().getDocumentRenderer( formatName ).getDocumentWriter( formatName );

        // A null writer from the renderer means the format is unknown.
        if( documentWriter == null )
        {
            throw new IllegalStateException( "Unknown format: " + formatName );
        }
        return documentWriter;
    }

    /**
     * @param writer document writer to fill
     * @return the document command for the created writer.
     */
    @Nonnull
    DocumentCommand createCommand( DocumentWriter writer )
    {
        return new DocumentWriterCommand( writer );
    }

    /**
     * @return the layout command to fill for this writer
     */
    @Nonnull
    ElementRenderer createLayoutCommand( RenderContext context, DocumentWriter writer, ElementRenderer lastLayoutCommand, @Nonnull ElementList root )
    {
        Layout layout = writer.getLayout();
        // Fixed layouts get a new ColumnBandRenderer on every call, chained to the previous one.
        // The cast therefore needs lastLayoutCommand to be null or a ColumnBandRenderer.
        if( layout instanceof FixedLayout )
        {
            return new ColumnBandRenderer( context, writer.getCapabilities(), (ColumnBandRenderer)lastLayoutCommand, layout, root );
        }
        // Other layouts keep reusing one renderer, and a FlowRenderer is created only when none
        // exists yet.
        if( lastLayoutCommand != null )
        {
            return lastLayoutCommand;
        }
        return new FlowRenderer( context, root );
    }

    /**
     * @return the used format
     */
    @Nonnull
    public String getFormat()
    {
        return formatName;
    }

}
