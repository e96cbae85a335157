package com.inet.drive.api;

import com.inet.annotations.InternalApi;
import com.inet.drive.api.feature.UploadListener;
import com.inet.lib.io.FastByteArrayInputStream;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * An Object respresenting Data
 * 
 *
 */
@InternalApi
public class DataEntry
{

    private InputStream content;

    private String name;

    private UploadListener listener;

    /**
     * Create a new entry from a string content.
     * 
     * @param name
     * @param content
     */
    public DataEntry( @Nonnull String name, @Nonnull String content )
    {
        // The text is encoded as UTF-8, so whoever reads the stream gets UTF-8 bytes, not
        // characters.
        this( name, content.getBytes( StandardCharsets.UTF_8 ) );
    }

    /**
     * Create a new entry from binary content.
     * 
     * @param name
     * @param content
     */
    public DataEntry( @Nonnull String name, byte @Nonnull [] content )
    {
        // The bytes are only reachable as a stream. An empty array gives a stream that ends at
        // once.
        this( name, new FastByteArrayInputStream( content ) );
    }

    /**
     * Create a new entry.
     * 
     * @param name
     * @param content
     */
    public DataEntry( @Nonnull String name, @Nonnull InputStream content )
    {
        this.name = name;
        // The stream is stored as given. It is not read or closed here, so the code that consumes
        // getContent decides when it is read and closed.
        this.content = content;
    }

    /**
     * Get the Content
     * 
     * @return the Content
     */
    @Nullable
    public InputStream getContent()
    {
        // Marked nullable, so callers check for null even though every constructor and setContent
        // take a non-null stream.
        return content;
    }

    /**
     * Set the content
     * 
     * @param content
     */
    public void setContent( @Nonnull InputStream content )
    {
        this.content = content;
    }

    /**
     * Get the Name
     * 
     * @return the name
     */
    @Nonnull
    public String getName()
    {
        return name;
    }

    /**
     * Set the Name
     * 
     * @param name
     */
    public void setName( @Nonnull String name )
    {
        this.name = name;
    }

    /**
     * Set a listener for this transaction.
     * 
     * @param listener Can be <code>null</code>.
     */
    public void setListener( @Nullable UploadListener listener )
    {
        this.listener = listener;
    }

    /**
     * @return the current listener.
     * @see #setListener(UploadListener)
     */
    @Nullable
    public UploadListener getListener()
    {
        return listener;
    }
}
