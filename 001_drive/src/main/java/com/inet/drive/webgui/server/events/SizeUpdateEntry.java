package com.inet.drive.webgui.server.events;

import com.inet.annotations.JsonData;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Event for size update of a folder
 * 
 */
@JsonData
public class SizeUpdateEntry {

    private final String id;

    @Nullable
    private final Long size;

    /**
     * @param id the id of the folder
     * @param size the size of the folder 
     */
    public SizeUpdateEntry( @Nonnull String id, long size ) {
        // The long is boxed, so this constructor never stores a null size. Only the Long
        // constructor can.
        this( id, (Long)size);
    }
    
    /**
     * @param id the id of the folder
     * @param size the size of the folder (can be null)
     */
    public SizeUpdateEntry( @Nonnull String id, @Nullable Long size ) {
        this.id = id;
        this.size = size;
    }

    /**
     * Get the id of the folder
     * @return the id
     */
    @Nonnull
    public String getId() {
        return id;
    }

    /**
     * Get the size of the folder
     * @return the size
     */
    @Nullable
    public Long getSize() {
        return size;
    }

}
