/*
 * Holds the metadata of one Drive file as mapped from JSON, with fields matching those named in
 * the fields parameter of DriveUrls. The nested Capabilities class maps the capability flags onto
 * the drive capabilities interface. The outer methods derive read and write permission, the parent
 * id and a millisecond modification time from this data.
 */
package com.inet.drive.server.google;

import com.inet.annotations.JsonData;

import java.time.Instant;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

@JsonData
class GoogleResourceResponse {

    private String mimeType;
    private String id;
    private String name;
    private String modifiedTime;
    /**
     * Zero means not yet parsed; getModifiedTime fills it on the first successful parse and, while
     * parsing fails, retries on each call and returns 0.
     */
    private transient long parsedModifiedTime;
    private long size;
    private Capabilities capabilities = new Capabilities();
    private String[] parents;
    /**
     * Set to the current time when the instance is constructed.
     */
    private long syncTime = System.currentTimeMillis();

    @JsonData
    static class Capabilities implements com.inet.drive.api.feature.Capabilities {

        private boolean canDownload;
        private boolean canDelete;
        private boolean canRename;
        private boolean canModifyContent;
        private boolean canListChildren;
        private boolean canRemoveChildren;
        private boolean canAddChildren;

        public Capabilities() {
        }

        /**
         * A folder counts as writable only if delete, list, add, rename, modify and
         * remove-children are all set; a file needs delete, rename and modify content; canDownload
         * plays no part.
         */
        public boolean canWrite(boolean folder) {
            if (folder) {
                return canDelete && canListChildren && canAddChildren && canRename && canModifyContent
                    && canRemoveChildren;
            }
            return canDelete && canRename && canModifyContent;
        }

        public boolean canRead() {
            return canDownload;
        }

        @Override
        public boolean canReadContent() {
            return canDownload;
        }

        @Override
        public boolean canModifyContent() {
            return canModifyContent;
        }

        /**
         * Copy, move and share are reported as allowed for every entry, whatever flags the server
         * returned.
         */
        @Override
        public boolean canCopy() {
            return true;
        }

        @Override
        public boolean canMove() {
            return true;
        }

        @Override
        public boolean canRename() {
            return canRename;
        }

        @Override
        public boolean canShare() {
            return true;
        }

        @Override
        public boolean canDelete() {
            return canDelete;
        }

        @Override
        public boolean canAddChildren() {
            return canAddChildren;
        }

        @Override
        public boolean canListChildren() {
            return canListChildren;
        }

        @Override
        public boolean canDeleteChildren() {
            return canRemoveChildren;
        }

    }

    @Nonnull
    String getId() {
        return id;
    }

    String getName() {
        return name;
    }
    
    @Nullable
    String getMimeType() {
        return mimeType;
    }

    long getModifiedTime() {
        if (parsedModifiedTime == 0) {
            try {
                // Only whole seconds are kept: an instant 12.75 s after the epoch becomes 12000
                // ms.
                long timestampSeconds = Instant.parse(modifiedTime).getEpochSecond();
                parsedModifiedTime = timestampSeconds * 1000;
            } catch (Exception e) {
            }
        }
        return parsedModifiedTime;
    }

    long getSize() {
        return size;
    }

    void setParent(@Nonnull String parentId) {
        this.parents = new String[]{parentId};
    }

    String getParent() {
        // Only the first parent is used; null when parents is absent or empty.
        return parents != null && parents.length > 0 ? parents[0] : null;
    }

    boolean canWrite(boolean isFolder) {
        return capabilities != null && capabilities.canWrite(isFolder);
    }

    boolean canRead() {
        return capabilities != null && capabilities.canRead();
    }

    @Nonnull
    Capabilities getCapabilities() {
        return capabilities;
    }

    long getSyncTime() {
        return syncTime;
    }

}
