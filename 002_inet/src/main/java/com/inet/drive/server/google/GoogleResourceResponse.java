package com.inet.drive.server.google;

import com.inet.annotations.JsonData;

import java.time.Instant;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

@JsonData
class GoogleResourceResponse
{
    private String id;

    private String name;

    private String mimeType;

    private String modifiedTime;

    private long size;

    /**
     * Transient, so the parsed value is never serialized. 0 means "not parsed yet".
     */
    private transient long parsedModifiedTime;

    private String[] parents;

    /**
     * Defaults to all flags false, so a response without a capabilities object grants neither read
     * nor write.
     */
    private Capabilities capabilities = new Capabilities();

    /**
     * Defaults to the moment this object is created.
     */
    private long syncTime = System.currentTimeMillis();

    /**
     * @return the google id
     */
    @Nonnull
    String getId()
    {
        return id;
    }

    /**
     * @return display name
     */
    String getName()
    {
        return name;
    }

    /**
     * @return mimetype of the resource or null
     */
    @Nullable
    String getMimeType()
    {
        return mimeType;
    }


    /**
     * @return last modify time as unix timestamp in milliseconds
     */
    long getModifiedTime()
    {
        // An unparsable or missing modifiedTime keeps 0 and is retried on every call. A time
        // exactly at the epoch also reparses each time.
        if (parsedModifiedTime == 0)
        {
            try
            {

                // Sub-second precision is dropped: 12.345 seconds after the epoch becomes 12000
                // ms, not 12345.
                parsedModifiedTime = Instant.parse( modifiedTime ).getEpochSecond() * 1000;
            }
            catch( Exception e )
            {
                // ignore keep 0
            }
        }
        return parsedModifiedTime;
    }

    /**
     * @return the size of the file
     */
    long getSize()
    {
        return size;
    }

    /**
     * Replaces all existing parents with this single one.
     */
    void setParent( @Nonnull String parent )
    {
        this.parents = new String[]{ parent };
    }

    /**
     * @return the parent of this resource or null if there is no parent
     */
    String getParent()
    {
        // Only the first parent counts; any further parents are ignored.
        return parents != null && parents.length > 0 ? parents[0] : null;
    }

    /**
     * Check if a resource can be written to by the current user
     *
     * @param isfolder if the resource is a folder
     * @return true, if the resource can be written
     */
    boolean canWrite( boolean isfolder )
    {
        // The null check covers a response whose capabilities were explicitly set to null during
        // deserialization.
        return capabilities != null && capabilities.canWrite( isfolder );
    }

    /**
     * Check if the resource is readable by the current user
     *
     * @return true, if it can be read
     */
    boolean canRead()
    {
        return capabilities != null && capabilities.canRead();
    }

    /**
     * @return the {@link Capabilities} of the resource
     */
    @Nonnull
    com.inet.drive.api.feature.Capabilities getCapabilities()
    {
        return capabilities;
    }

    /**
     * The {@link System#currentTimeMillis()} when this entry was created
     *
     * @return the time
     */
    long getSyncTime()
    {
        return this.syncTime;
    }

    /**
     * Provides information regarding the file or folder capabilities as returned by the Google Drive API. Each
     * capability provides detailed insights into the operations that can be performed on a particular Drive item,
     * such as reading, writing, listing children, etc. All capabilities are described with the help of the
     * {@link com.inet.drive.api.feature.Capabilities} interface.
     */
    @JsonData
    static class Capabilities implements com.inet.drive.api.feature.Capabilities
    {
        /**
         * Each flag maps to a field of the same name in the Google Drive JSON. A flag absent from
         * the response stays false.
         */
        private boolean canDownload;

        private boolean canDelete;

        private boolean canRename;

        private boolean canModifyContent;

        private boolean canListChildren;

        private boolean canRemoveChildren;

        private boolean canAddChildren;

        /**
         * Create capabilities without any granted flag
         */
        public Capabilities()
        {
        }

        /**
         * Check if the capabilities grant write access
         *
         * @param isfolder if the resource is a folder and the access is required
         * @return true, if it can be written, false otherwise
         */
        public boolean canWrite( boolean isfolder )
        {
            // A folder needs all six flags; a file needs only delete, rename and modify content.
            if( isfolder )
            {
                return canDelete && canListChildren && canAddChildren && canRename && canModifyContent
                        && canRemoveChildren;

            }
            return canDelete && canRename && canModifyContent;
        }

        /**
         * Check if the capabilities grant read access
         *
         * @return true, if it can be read, false otherwise
         */
        public boolean canRead()
        {
            return canDownload;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public boolean canReadContent()
        {
            // Same flag as canRead; content reading is granted exactly when download is.
            return canDownload;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public boolean canModifyContent()
        {
            return canModifyContent;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public boolean canCopy()
        {
            // Always true, regardless of the capabilities Google returned. The same holds for
            // canMove and canShare.
            return true;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public boolean canMove()
        {
            return true;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public boolean canRename()
        {
            return canRename;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public boolean canShare()
        {
            return true;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public boolean canDelete()
        {
            return canDelete;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public boolean canAddChildren()
        {
            return canAddChildren;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public boolean canListChildren()
        {
            return canListChildren;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public boolean canDeleteChildren()
        {
            // Backed by the canRemoveChildren flag of the Google response.
            return canRemoveChildren;
        }

    }
}
