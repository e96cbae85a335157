package com.inet.drive.webgui.server.data;

import com.inet.annotations.JsonData;
import com.inet.http.upload.AttachmentDescription;
import com.inet.shared.http.upload.AttachmentType;

import java.util.List;
import java.util.Map;

/**
 * the upload request
 *
 */
@JsonData
public class UploadFilesRequest extends ConflictResolveRequest
{

    private String parentId;

    private List<AttachmentDescriptionExtended> attachments;

    /**
     * No setter; only filled from JSON.
     */
    private boolean isCheckRequest;

    /**
     * Has a setter, unlike isCheckRequest, so server code can fill it after deserialization.
     */
    private Map<String, String> keyToPathMap;

    /**
     * @return the parentId
     */
    public String getParentId()
    {
        return parentId;
    }

    /**
     * @return the attachments
     */
    public List<AttachmentDescriptionExtended> getAttachments()
    {
        return attachments;
    }

    /**
     * @return isCheckRequest
     */
    public boolean isCheckRequest()
    {
        return isCheckRequest;
    }

    /**
     * @return keyToPathMap
     */
    public Map<String, String> getKeyToPathMap()
    {
        return keyToPathMap;
    }

    /**
     * @param parentId the parent id
     */
    public void setParentId( String parentId )
    {
        this.parentId = parentId;
    }

    /**
     * @param attachments the attachments
     */
    public void setAttachments( List<AttachmentDescriptionExtended> attachments )
    {
        this.attachments = attachments;
    }

    /**
     * @param keyToPathMap the key to path map
     */
    public void setKeyToPathMap( Map<String, String> keyToPathMap )
    {
        this.keyToPathMap = keyToPathMap;
    }

    /**
     * An extended version of {@link AttachmentDescription} to allow to set the size for upload check
     *
     */
    @JsonData
    public static class AttachmentDescriptionExtended extends AttachmentDescription
    {

        /**
         * -1 means no size was given.
         */
        private long size = -1;

        /**
         * default constructor for JSON
         */
        public AttachmentDescriptionExtended()
        {
            // Starts with an empty name, time 0 and size -1.
            super( "", 0, AttachmentType.Attachment );
        }

        /**
         * @param name
         * @param lastModified
         * @param size
         */
        public AttachmentDescriptionExtended( String name, long lastModified, int size )
        {
            // Takes the size as int, so this constructor cannot pass sizes above
            // Integer.MAX_VALUE; it is widened to long.
            super( name, lastModified, AttachmentType.Attachment );
            this.size = size;
        }

        /**
         * @return the size
         */
        public long getSize()
        {
            return size;
        }
    }
}
