// Stand-in for the host platform: describes an uploaded file (name, last modified time, kind of attachment).
package com.inet.http.upload;

import com.inet.shared.http.upload.AttachmentType;

/**
 * Description of an uploaded file.
 */
public class AttachmentDescription
{
    private String name;

    private long lastModified;

    private AttachmentType type;

    /**
     * @param name the file name
     * @param lastModified the last modified time in milliseconds
     * @param type the kind of attachment
     */
    public AttachmentDescription( String name, long lastModified, AttachmentType type )
    {
        this.name = name;
        this.lastModified = lastModified;
        this.type = type;
    }

    /**
     * @return the file name
     */
    public String getName()
    {
        return name;
    }

    /**
     * @return the last modified time in milliseconds
     */
    public long getLastModified()
    {
        return lastModified;
    }

    /**
     * @return the kind of attachment
     */
    public AttachmentType getType()
    {
        return type;
    }
}
