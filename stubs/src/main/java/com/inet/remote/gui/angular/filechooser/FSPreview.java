// Stand-in for the host platform: the preview of a file in the file chooser (name, folder, time, size, thumbnail as data URL).
package com.inet.remote.gui.angular.filechooser;

/**
 * Preview of a file in the file chooser.
 */
public class FSPreview
{
    private String name;

    private String folder;

    private long lastModified;

    private long size;

    private String thumbnail;

    /**
     * @param name the display name
     * @param folder the folder path
     * @param lastModified the last modified time
     * @param size the size in bytes
     * @param thumbnail the thumbnail as data URL or null
     */
    public FSPreview( String name, String folder, long lastModified, long size, String thumbnail )
    {
        this.name = name;
        this.folder = folder;
        this.lastModified = lastModified;
        this.size = size;
        this.thumbnail = thumbnail;
    }

    /**
     * @return the display name
     */
    public String getName()
    {
        return name;
    }

    /**
     * @return the folder path
     */
    public String getFolder()
    {
        return folder;
    }

    /**
     * @return the last modified time
     */
    public long getLastModified()
    {
        return lastModified;
    }

    /**
     * @return the size in bytes
     */
    public long getSize()
    {
        return size;
    }

    /**
     * @return the thumbnail as data URL or null
     */
    public String getThumbnail()
    {
        return thumbnail;
    }
}
