/*
 * Wraps the metadata response of one Drive file or folder and exposes it through the drive entry
 * API. Both constructors register the entry in the shared EntryCache. Registration reads the path,
 * which walks up through getParentEntry and the cache and may load every ancestor from the server.
 * Feature objects for folder listing, metadata, permissions, content and thumbnails are created on
 * first request and kept until refresh drops them. Delete and refresh keep the parent's child list
 * and this entry's children in step with the server.
 */
package com.inet.drive.server.google;

import com.inet.drive.api.DriveEntry;
import com.inet.drive.api.OperationProgressListener;
import com.inet.drive.api.feature.Capabilities;
import com.inet.drive.api.feature.Content;
import com.inet.drive.api.feature.DriveFeature;
import com.inet.drive.api.feature.Folder;
import com.inet.drive.api.feature.MetaData;
import com.inet.drive.api.feature.MetaKey;
import com.inet.drive.api.feature.Permissions;
import com.inet.drive.api.feature.Synchronization;
import com.inet.drive.api.feature.Thumbnail;
import com.inet.drive.server.google.GoogleDriveProvider.EntryCache;
import com.inet.drive.server.oauth.OauthHttpClient;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Represent a single google drive entry.
 */
class GoogleDriveEntry implements DriveEntry, DriveUrls {

    @Nonnull
    private static final List<Class<? extends DriveFeature>> folderFeatures =
        Collections.unmodifiableList(Arrays.asList(Folder.class, MetaData.class, Permissions.class, Thumbnail.class, Synchronization.class, Capabilities.class));
    @Nonnull
    private static final List<Class<? extends DriveFeature>> fileFeatures =
        Collections.unmodifiableList(Arrays.asList(Content.class, MetaData.class, Permissions.class, Thumbnail.class, Synchronization.class, Capabilities.class));

    private OauthHttpClient sslConfig;
    /**
     * Set only by the second constructor; when present it takes precedence over the resource's
     * parent, both for the PARENT_ID metadata and for getParentEntry.
     */
    private String parentID;
    private GoogleFolder folderFeature;
    private GoogleFileContent contentFeature;
    private GoogleThumbnail thumbnailFeature;
    private GoogleResourceResponse resource;
    private GoogleMetaData dataFeature;
    private EntryCache cache;
    private GooglePermissions permissionsFeature;
    private String path;

    /**
     * Create a new entry for the given id. 
     * @param sslConfig the connection config
     * @param id the id of the entry
     * @param cache the cache for this entry
     */
    GoogleDriveEntry(@Nonnull OauthHttpClient sslConfig, @Nonnull String id, @Nonnull EntryCache cache) {
        this.cache = cache;
        this.sslConfig = sslConfig;
        // The id is escaped with escapeId before it goes into the URL, so an id a.b is requested
        // as a_b; getID later reverses this with unescapeId.
        resource = sslConfig.requestObject(getFileUrl(GoogleDriveProvider.escapeId(id)), null,null, GoogleResourceResponse.class);
        // Registration comes last because put reads getID and getPath, and getPath needs resource
        // and cache to be set; with parentID null the parent is found from the resource's first
        // parent.
        cache.put(this);
    }
    
    GoogleDriveEntry(@Nonnull OauthHttpClient sslConfig, @Nonnull String parent, @Nonnull GoogleResourceResponse resource, @Nonnull EntryCache cache) {
        this.sslConfig = sslConfig;
        this.parentID = parent;
        this.resource = resource;
        this.cache = cache;
        cache.put(this);
    }

    @Override
    @SuppressWarnings("unchecked")
    public <@Nonnull T> @Nullable T getMetaData(@Nonnull MetaKey<T> key) {
        if (resource == null) {
            return null;
        }
        // PARENT_ID and PATH are answered from this entry's own state before the MetaData feature
        // is consulted; the parent id is unescaped, so underscores become dots.
        if (key == MetaData.PARENT_ID) {
            return (T)GoogleDriveProvider.unescapeId(parentID!=null ? parentID : resource.getParent());
        }
        if (key == MetaData.PATH) {
            return (T)getPath();
        }
        if(!hasFeature(MetaData.class)) {
            return null;
        }
        MetaData feature = getFeature(MetaData.class);
        return feature != null ? feature.getMetaData(key) : null;
    }

    @Override
    public @Nonnull String getName() {
        if (resource == null) {
            return "";
        }
        return resource.getName();
    }

    @Override
    public @Nonnull String getPath() {
        // Cached until setResource or refresh clears it. Computing it can resolve every ancestor through the
        // cache, which may mean server requests.
        if(path != null) {
            return path;
        }
        DriveEntry parent = getParentEntry();
        if(parent == null) {
            path = "/";
        } else if(resource.getParent() == null) {
            path = parent.getPath();
        } else {
            // Example: a parent path /docs/ and a folder named img give /docs/img/, while a file
            // a.txt gives /docs/a.txt; the root, which has no parent entry, gets /.
            path = parent.getPath() + getName() + (isFolder() ? "/" : "");
        }
        return path;
    }

    @Override
    public @Nonnull String getID() {
        if(resource == null) {
            return null;
        }
        // Returns the unescaped form of the server id, which differs from getRawId only when the
        // raw id contains underscores.
        return GoogleDriveProvider.unescapeId(resource.getId());
    }
    
    /**
     * The id as provided by the file itself and not swapped
     * @return the raw id
     */
    @Nullable String getRawId() {
        return resource != null? resource.getId() : null;
    }

    @Override
    public long getLastModified() {
        if (resource == null) {
            return -1;
        }
        return resource.getModifiedTime();
    }

    @Override
    public boolean exists() {
        return resource != null;
    }

    /**
     * Check if this item is a folder
     * @return true, if this is a folder
     */
    private boolean isFolder() {
        return "application/vnd.google-apps.folder".equalsIgnoreCase(resource.getMimeType());
    }
    
    /**
     * Get the resource of this item.
     * @return the resource holding all meta data
     */
    @Nonnull GoogleResourceResponse getResource() {
        return resource;
    }
    
    /**
     * For caches to set a new Resource object.
     * @param res the new Resource object for this item
     */
    void setResource(GoogleResourceResponse res) {
        // Features that read through this entry see the new resource; only the cached path is
        // cleared, since the new resource may carry a different name or parent.
        resource = res;
        path = null;
    }

    @Override
    public boolean hasFeature(@Nonnull Class<? extends DriveFeature> featureType) {
        // Synchronization and Capabilities count as present even when the entry no longer exists,
        // although getFeature then returns null for them.
        if(featureType == Synchronization.class || featureType == Capabilities.class) {
            return true;
        }
        return getFeature(featureType) != null;
    }

    @SuppressWarnings("unchecked")
    @Override
    public <T extends DriveFeature> T getFeature(@Nonnull Class<T> featureType) {
        if(resource == null) {
            return null;
        }
        // Folder, Content and Thumbnail are handed out only for the matching kind; for the wrong
        // kind the chain falls through to the final null. Folder, MetaData, Permissions, Content
        // and Thumbnail objects are reused until refresh clears them. Synchronization is new on
        // each call, and Capabilities comes from the resource.
        if(featureType == Folder.class) {
            if(isFolder()) {
                if(folderFeature == null) {
                    folderFeature = new GoogleFolder(sslConfig, getRawId(), cache);
                }
                return (T)folderFeature;
            }
        } if(featureType == MetaData.class) {
            if(dataFeature == null) {
                dataFeature = new GoogleMetaData(sslConfig, this);
            }
            return (T)dataFeature;
        } if(featureType == Permissions.class) {
            if(permissionsFeature == null) {
                permissionsFeature = new GooglePermissions(cache.getUserId(), this, isFolder());
            }
            return (T)permissionsFeature;
        } if(featureType == Content.class) {
            if(!isFolder()) {
                if(contentFeature == null) {
                    contentFeature = new GoogleFileContent(sslConfig, this);
                }
                return (T)contentFeature;
            }
        } if(featureType == Thumbnail.class) {
            if(!isFolder()) {
                if(thumbnailFeature == null) {
                    thumbnailFeature = new GoogleThumbnail(sslConfig, this);
                }
                return (T)thumbnailFeature;
            }
        } if(featureType == Synchronization.class) {
            return (T)new GoogleSynchronization(getID(), cache);
        } if(featureType == Capabilities.class) {
            return (T)resource.getCapabilities();
        }
        return null;
    }

    /**
     * The explicit parentID wins and is unescaped before lookup; otherwise the resource's first
     * parent id is looked up as given, and findEntry may fetch it from the server.
     */
    public @Nullable GoogleDriveEntry getParentEntry() {
        if(parentID != null) {
            return cache.findEntry(GoogleDriveProvider.unescapeId(parentID));
        }
        if(resource == null) {
            return null;
        }
        if(resource.getParent() == null) {
            return null;
        }
        return cache.findEntry(resource.getParent());
    }

    @Override
    public @Nullable DriveEntry getParent() {
        return getParentEntry();
    }

    @Override
    public void delete(OperationProgressListener progressListener) {
        // The local cleanup below runs after this request returns; if send throws, the entry stays
        // cached and still exists.
        sslConfig.send("/drive/v3/files/" + getRawId(), "DELETE", null, null);
        DriveEntry parent = getParentEntry();
        if(parent instanceof GoogleDriveEntry) {
            Folder feature = parent.getFeature(Folder.class);
            if(feature != null) {
                GoogleFolder googleFolder = (GoogleFolder)feature;
                googleFolder.removeChild(this);
            }
        }
        // hasFeature creates folderFeature through getFeature when it is missing, so for a folder
        // it is non-null here and its children get detached.
        if(hasFeature(Folder.class)) {
            folderFeature.detachChildren();
        }
        // Cache removal must come before clearing resource, because remove reads getID and
        // getPath, which both depend on it; afterwards exists reports false.
        cache.remove(this);
        resource = null;
    }

    @Override
    public @Nonnull String getExtensionName() {
        return GoogleDriveProvider.EXTENSION_NAME;
    }

    /**
     * Refresh and reload the data of this element. If this entry is deleted, then it stays deleted. 
     */
    public void refresh() {
        if(resource == null) {
            return;
        }
        // The fresh resource is fetched by raw id, and every feature object is then dropped so
        // that the next getFeature builds it against the new data; the old folder's children are
        // detached first.
        resource = sslConfig.requestObject(getFileUrl(getRawId()), null,null, GoogleResourceResponse.class);
        if(folderFeature != null) {
            folderFeature.detachChildren();
        }
        folderFeature = null;
        permissionsFeature = null;
        contentFeature = null;
        thumbnailFeature = null;
        dataFeature = null;
        path = null;
    }

}
