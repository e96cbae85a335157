package com.inet.drive.api;

import com.inet.annotations.InternalApi;
import com.inet.drive.api.feature.UploadListener;
import com.inet.lib.io.FastByteArrayInputStream;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Represent the data to be add to the Drive.<br>
 * Used by the upload ( {@link Drive#createFile(String, DataEntry)} ).
 *
 */
@InternalApi
public class DataEntry
{

    /**
     * Stored as given. Neither the constructors nor the setter read or close it.
     */
    private InputStream content;

    private String name;

    /**
     * Optional; stays null unless setListener is called.
     */
    private UploadListener listener;

    /**
     * Create a data entry with text content encoded as UTF-8.
     *
     * @param name of the file
     * @param content text content
     */
    public DataEntry(@Nonnull String name, @Nonnull String content)
    {
        // Always UTF-8, independent of the platform default charset.
        this( name, content.getBytes( StandardCharsets.UTF_8 ) );
    }

    /**
     * Create a data entry with binary content.
     *
     * @param name of the file
     * @param content binary content
     */
    public DataEntry(@Nonnull String name, byte @Nonnull [] content)
    {
        // Byte content is turned into a stream, so every entry holds its content in the same form.
        this( name, new FastByteArrayInputStream( content ) );
    }

    /**
     * Create a data entry with content read from a stream.
     *
     * @param name of the file
     * @param content stream with the content
     */
    public DataEntry(@Nonnull String name, @Nonnull InputStream content)
    {
        // No null checks here; the annotations are the only guard.
        this.name = name;
        this.content = content;
    }

    /**
     * Get the content
     *
     * @return InputStream
     */
    public @Nullable InputStream getContent()
    {
        return content;
    }

    /**
     * Set the input stream.
     *
     * @param content {@link InputStream}.
     */
    public void setContent(@Nonnull InputStream content)
    {
        // Replaces the stream without closing the previous one.
        this.content = content;
    }

    /**
     * Get the name of the file
     *
     * @return name
     */
    public @Nonnull String getName()
    {
        return name;
    }

    /**
     * set the name of a file
     *
     * @param name to set
     */
    public void setName(@Nonnull String name)
    {
        this.name = name;
    }

    /**
     * Set an optional listener that will listen to the progress of the operation.
     *
     * @param listener {@link UploadListener}
     */
    public void setListener(@Nullable UploadListener listener)
    {
        this.listener = listener;
    }

    /**
     * Get the upload listener to report progress
     *
     * @return the listener or null
     */
    public @Nullable UploadListener getListener()
    {
        return listener;
    }

}
