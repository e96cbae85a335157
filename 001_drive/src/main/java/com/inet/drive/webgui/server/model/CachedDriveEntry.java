package com.inet.drive.webgui.server.model;

import com.inet.drive.DrivePlugin;
import com.inet.drive.api.Drive;
import com.inet.drive.api.DriveEntry;
import com.inet.drive.api.DriveFileTypeHandler;
import com.inet.drive.api.DriveIDUtils;
import com.inet.drive.api.feature.Capabilities;
import com.inet.drive.api.feature.Content;
import com.inet.drive.api.feature.Folder;
import com.inet.drive.api.feature.MetaKey;
import com.inet.drive.api.feature.Mount;
import com.inet.drive.api.feature.Thumbnail;
import com.inet.drive.webgui.pluginapi.ContextMenuExtension;
import com.inet.drive.webgui.server.DriveHolder;
import com.inet.drive.webgui.server.data.CapabilitiesData;
import com.inet.drive.webgui.server.data.DriveGuiEntry;
import com.inet.drive.webgui.server.data.DriveGuiEntrySearch;
import com.inet.drive.webgui.server.model.fields.LastModifiedField;
import com.inet.drive.webgui.server.model.fields.NameField;
import com.inet.drive.webgui.server.model.fields.ParentIdField;
import com.inet.drive.webgui.server.model.fields.ParentPathField;
import com.inet.drive.webgui.server.model.fields.SizeField;
import com.inet.drive.webgui.server.model.fields.TitleField;
import com.inet.drive.webgui.server.utils.ContextMenuRegistry;
import com.inet.drive.webgui.server.utils.DriveEntryHelper;
import com.inet.drive.webgui.server.utils.SharePasswordCheck;
import com.inet.plugin.ServerPluginManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * All information for the client about an entry are cached and this class
 * provide no other information than this.
 */
public class CachedDriveEntry {

    /**
     * Values are keyed by field class, so two field instances of the same class share one slot.
     */
    private Map<Class<? extends EntryField>, CachedValue> valueCache = new HashMap<>();

    /**
     * Entries built with the dummy constructor keep "" as their ID. Because equals and hashCode
     * use only the ID, all dummy entries are equal to one another.
     */
    @Nonnull
    private String id = "";
    private String sourceId;

    private DriveGuiEntry.EntryType type = DriveGuiEntry.EntryType.CONTENT;

    private List<Integer> activeExtensions = new ArrayList<>();

    private Integer defaultActionIndex = null;
    
    private boolean search;

    private boolean writable;

    private boolean passwordRequired;

    private CapabilitiesData capabilities;

    private long thumbSmallID;

    private long thumbLargeID;

    private String mimeKey;
    
    @Nullable
    private Map<String, Object> pluginMetaData;
    
    /**
     * Built on first use and kept for the lifetime of the class. File type handlers registered
     * later are not picked up.
     */
    private static Map<DriveFileTypeHandler, List<MetaKey<?>>> fileTypeMetaKeys = null;
    
    /**
     * Create a dummy entry.
     *
     * @param path The name of the entry with optional path.
     * @param size the size of the entry.
     * @param lastModified last modified date.
     * @param folder true if it is a folder.
     */
    public CachedDriveEntry(String path, long size, long lastModified, boolean folder) {
        // A dummy entry caches only name, size and last modified. Its capabilities stay null and
        // it has no active extensions.
        if (folder) {
            type = DriveGuiEntry.EntryType.FOLDER;
        }
        valueCache.put(NameField.class, new CachedValue(path, path));
        valueCache.put(SizeField.class, new CachedValue(size, size));
        String lastModifiedFormated = new LastModifiedField().formatLastModified(lastModified);
        valueCache.put(LastModifiedField.class, new CachedValue(lastModified, lastModifiedFormated));
    }

    /**
     * Cache the drive entry in the given GUI entry.
     *
     * @param entry The entry with all informations.
     * @param search true if the entry is a search result
     */
    public CachedDriveEntry(DriveEntry entry, boolean search) {
        // Passing null makes initialize load every registered EntryField.
        this(entry, null, search);
    }

    /**
     * Cache the drive entry in the given GUI entry.
     *
     * @param entry The entry with all informations.
     * @param allExtensionPoints All additional informations.
     * @param search true if the entry is a search result
     */
    public CachedDriveEntry(DriveEntry entry, List<EntryField> allExtensionPoints, boolean search) {
        this.search = search;
        initialize(entry, allExtensionPoints);
    }
    
    @Nonnull
    private static synchronized Map<DriveFileTypeHandler, List<MetaKey<?>>> collectFileTypeMetaKeys() {
        // An empty result is cached as well, so the plugin lookup runs once.
        if(fileTypeMetaKeys != null) {
            return fileTypeMetaKeys;
        }
        Map<DriveFileTypeHandler, List<MetaKey<?>>> result = new HashMap<>();
        List<DriveFileTypeHandler> listDriveTypeHandler = ServerPluginManager.getInstance().get(DriveFileTypeHandler.class);
        for(DriveFileTypeHandler handler : listDriveTypeHandler) {
            @Nonnull
            List<MetaKey<?>> metakeys = handler.getAdditionalMetaKeyForFiletype();
            if (metakeys.isEmpty()) {
                continue;
            }
            // Only meta keys flagged for every UI entry are kept, and handlers left with none are
            // dropped.
            List<MetaKey<?>> metaKeysFilesInGrid = metakeys.stream().filter(MetaKey::isAppendForEachUIEntry).collect(Collectors.toList());
            if(!metaKeysFilesInGrid.isEmpty()) {
                result.put(handler, metaKeysFilesInGrid);
            }
        }
        fileTypeMetaKeys = result;
        return fileTypeMetaKeys;
    }

    @SuppressWarnings({ "rawtypes", "unchecked" })
    private void initialize(DriveEntry entry, List<EntryField> allExtensionPoints) {
        if (allExtensionPoints == null) {
            allExtensionPoints = ServerPluginManager.getInstance().get(EntryField.class);
            // Search results additionally get the EntryField2 fields.
            if (search) {
                allExtensionPoints.addAll(ServerPluginManager.getInstance().get(EntryField2.class));
            }
        }
        // A link root is a mount that is neither a folder nor content. It gets only the basic
        // fields below.
        boolean linkRoot = !entry.hasFeature(Folder.class) && !entry.hasFeature(Content.class)
                && entry.executeFeature(Mount.class, mount -> mount.isLinkRoot(), false);
        try {
            type = DriveGuiEntry.EntryType.fromEntry(entry);
            if (type == DriveGuiEntry.EntryType.MOUNT) {
                String key = DriveEntryHelper.getMountKey(entry);
                if (key != null) {
                    mimeKey = key;
                }
            }
        } catch (Exception e) {
            // If the type cannot be determined, the entry becomes MOUNT_ERROR. The check below
            // then routes it through the link-root branch as well.
            type = DriveGuiEntry.EntryType.MOUNT_ERROR;
            DrivePlugin.LOGGER.debug(e);
        }
        linkRoot |= type == DriveGuiEntry.EntryType.MOUNT_ERROR;
        if (linkRoot) {
            type = DriveGuiEntry.EntryType.MOUNT_ERROR;
        }
        id = entry.getID();
        try {
            SharePasswordCheck.checkSharePassword(entry);
        } catch (SharePasswordCheck.SharePasswordRequiredException e) {
            // A required share password only sets the flag; the entry is still cached.
            passwordRequired = true;
        }
        // check if the mounted ID is the same as the targeted ID, then we must resolve if we have a shared mount
        try {
            entry.runFeature(DriveEntry.MOUNT, mount -> {
                String linkID = mount.getLinkID();
                // Without a link ID, or with a share ID, the entry keeps its own ID.
                if (linkID == null || DriveIDUtils.isShareID(linkID)) {
                    return;
                }
                // go to the root of the mount to find all shared mount-folders
                LinkedList<Mount> tmpMounts = new LinkedList<>();
                tmpMounts.add(mount);
                while (mount.getChild() != null) {
                    Mount child = mount.getChild();
                    // can be null
                    if(child != null) {
                        mount = child;
                        // Children are added at the head, so the list runs from the deepest mount
                        // outwards. Example: A with child B with child C gives [C, B, A]. The
                        // first mount whose link ID matches, counting from the deepest, supplies
                        // the ID.
                        tmpMounts.addFirst(mount);
                    }
                }
                // now find the actually shared folder
                while (tmpMounts.peek() != null) {
                    Mount tmpMount = tmpMounts.poll();
                    if (linkID.equals(tmpMount.getLinkID())) {
                        // found it:
                        id = tmpMount.getEntry().getID();
                        break;
                    }
                }
            });
        } catch (Throwable th) {
            // Any failure here leaves the ID as the entry's own ID.
            DrivePlugin.LOGGER.debug(th);
        }
        try {
            // On failure the source ID stays null.
            sourceId = DriveIDUtils.getSourceID(entry);
        } catch (Exception e) {
            DrivePlugin.LOGGER.debug(e);
        }
        if (!linkRoot) {
            for (EntryField field : allExtensionPoints) {
                try {
                    Object raw = field.extractRaw(entry);
                    Object formated = field.format2(raw);
                    // A field that throws is left uncached, so its getters return null.
                    valueCache.put(field.getClass(), new CachedValue(raw, formated));
                } catch (Exception e) {
                    // ignored
                }
            }
            refresh(entry, false);
            Map<DriveFileTypeHandler, List<MetaKey<?>>> metadataMap = collectFileTypeMetaKeys();
            if(!metadataMap.isEmpty()) {
                for(Map.Entry<DriveFileTypeHandler, List<MetaKey<?>>> typeHandlerEntry : metadataMap.entrySet()) {
                    DriveFileTypeHandler typeHandler = typeHandlerEntry.getKey();
                    // Handlers that do not accept this entry for metadata are skipped. The map is
                    // created only when a value exists, so it stays null otherwise. Equal key
                    // names from different handlers overwrite each other.
                    if(!typeHandler.acceptFileTyp(entry, DriveFileTypeHandler.FEATURE.metaData)) {
                        continue;
                    }
                    for(MetaKey metaKey : typeHandlerEntry.getValue()) {
                        Object metaData = entry.getMetaData(metaKey);
                        if(metaData != null) {
                            if(pluginMetaData == null) {
                                pluginMetaData = new HashMap<>();
                            }
                            pluginMetaData.put(metaKey.getKey(), metaData);
                        }
                    }
                }
            }
            try {
                // If loading fails, both thumbnail IDs stay 0.
                loadThumbnails(entry);
            } catch (Exception e) {
                DrivePlugin.LOGGER.debug(e);
            }
        } else {
            // set only the basics, because there are no capabilities
            this.capabilities = new CapabilitiesData(new com.inet.drive.server.utils.FlagCapabilities(false));
            this.activeExtensions = new ArrayList<>();
            EntryField nameField =
                    ServerPluginManager.getInstance().getSingleInstanceByName(EntryField.class, "name", false);
            valueCache.put(nameField.getClass(), new CachedValue(entry.getName(), entry.getName()));
            EntryField lastModifiedField =
                    ServerPluginManager.getInstance().getSingleInstanceByName(EntryField.class, "lastmodified", false);
            Object lastRaw = lastModifiedField.extractRaw(entry);
            valueCache.put(lastModifiedField.getClass(), new CachedValue(lastRaw, lastModifiedField.format2(lastRaw)));
            // Passing true makes refresh derive the capabilities from the write permission only.
            refresh(entry, true);
        }
    }

    /**
     * Stores the 96 px and 512 px thumbnail timestamps as IDs. Without the feature they keep their
     * previous value, 0 on a new entry.
     */
    public void loadThumbnails(DriveEntry entry) {
        if (entry.hasFeature(Thumbnail.class)) {
            Thumbnail thumbnailFeature = entry.getFeature(Thumbnail.class);
            if (thumbnailFeature != null) {
                thumbSmallID = thumbnailFeature.getThumbnailTimestamp(Thumbnail.Size.px96);
                thumbLargeID = thumbnailFeature.getThumbnailTimestamp(Thumbnail.Size.px512);
            }
        }
    }

    /**
     * Resolves by the cached ID, which can be a shared mount folder's ID. Cached field values are
     * kept.
     */
    public void reload() {
        // reload the context menu and capabilities without reloading the fields
        DriveEntry driveEntry = DriveHolder.getDrive().resolve(id);
        refresh(driveEntry, false);
    }

    /**
     * Recreate all click commands for the entry.
     *
     * @param driveEntry the drive entry
     * @param overrideCapabilities override execute the Capabilities.class feature
     */
    private void refresh(@Nullable DriveEntry driveEntry, boolean overrideCapabilities) {
        // The write permission is computed before the null check. So for an entry that cannot be
        // resolved, only this flag is updated, and the old extensions and capabilities remain.
        writable = Drive.getInstance().getPermissionChecker().hasPermission(id, false, "EDITOR");

        List<ContextMenuExtension> extensionPoints = ContextMenuRegistry.getContextMenus();
        List<Integer> activeExtensions = new ArrayList<>();

        if (driveEntry == null) {
            return;
        }
        this.defaultActionIndex = null;
        // Indices are positions in the context menu registry list, so they are only meaningful
        // against that same order.
        for (int idx = 0; idx < extensionPoints.size(); idx++) {
            try {
                ContextMenuExtension point = extensionPoints.get(idx);
                ContextMenuExtension.AddType addType = point.addForEntry(driveEntry);
                if (addType != ContextMenuExtension.AddType.none) {
                    activeExtensions.add(idx);
                }
                // The first default action wins. This index is recomputed on every refresh of a
                // resolved entry.
                if (addType == ContextMenuExtension.AddType.defaultAction && defaultActionIndex == null) {
                    this.defaultActionIndex = idx;
                }
            } catch (Exception e) {
                // A failing extension is logged and left out of the active list.
                DrivePlugin.LOGGER.warn(e);
            }
        }
        this.activeExtensions = activeExtensions;
        if (overrideCapabilities) {
            this.capabilities = new CapabilitiesData(writable);
        } else {
            driveEntry.runFeature(Capabilities.class, cap -> {
                this.capabilities = new CapabilitiesData(cap);
            }, () -> {
                this.capabilities = new CapabilitiesData(writable);
            });
        }
    }

    @Override
    public int hashCode() {
        // Identity is the ID alone, matching equals.
        return Objects.hash(id);
    }

    @Override
    public boolean equals(@Nullable Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj instanceof CachedDriveEntry) {
            CachedDriveEntry other = (CachedDriveEntry)obj;
            return Objects.equals(this.id, other.id);
        }
        return false;
    }

    /**
     * Return the file name.
     *
     * @return file name.
     */
    public String getName() {
        return getRawValue(NameField.class);
    }

    /**
     * Return the modification time.
     *
     * @return time in ms since epoch time.
     */
    public long getLastModified() {
        Long value = getRawValue(LastModifiedField.class);
        // A missing last-modified value reads as 0.
        return value != null ? value : 0L;
    }

    /**
     * Get cached ID.
     *
     * @return The ID of the entry.
     */
    public String getID() {
        return id;
    }

    /**
     * Get Source ID.
     *
     * @return The source ID of the entry or null.
     */
    public String getSourceId() {
        return sourceId;
    }

    /**
     * Get DriveEntry Type.
     *
     * @return the Type.
     */
    public DriveGuiEntry.EntryType getType() {
        return type;
    }

    /**
     * Get cached value of a field.
     *
     * @param <R> the raw type
     * @param <F> the formated type
     * @param a cast helper for the type
     * @return the raw value for the field
     */
    @SuppressWarnings("unchecked")
    public <R, F> R getRawValue(Class<? extends EntryField<R, F>> a) {
        CachedValue cachedValue = valueCache.get(a);
        // Returns null when the field was not cached.
        return (R)(cachedValue != null ? cachedValue.rawValue : null);
    }

    /**
     * Get cached value of a field.
     *
     * @param <R> the raw type
     * @param <F> the formated type
     * @param ef field
     * @return the raw value for the field
     */
    @SuppressWarnings("unchecked")
    public <R, F> R getRawValue(EntryField<R, F> ef) {
        // Looks up by the runtime class of the given field.
        CachedValue cachedValue = valueCache.get(ef.getClass());
        return (R)(cachedValue != null ? cachedValue.rawValue : null);
    }

    /**
     * Get cached formated value of a field.
     *
     * @param <R> the raw type
     * @param <F> the formated type
     * @param a cast helper for the type
     * @return the formated value for the field
     */
    @SuppressWarnings("unchecked")
    public <R, F> F getFormattedValue(Class<? extends EntryField<R, F>> a) {
        CachedValue cachedValue = valueCache.get(a);
        return (F)(cachedValue != null ? cachedValue.formattedValue : null);
    }

    /**
     * Create an Instances of {@link DriveGuiEntry} without the Paths
     *
     * @return Instances of {@link DriveGuiEntry}
     */
    @Nonnull
    public DriveGuiEntry toGuiEntry() {
        String lastModified = getFormattedValue(LastModifiedField.class);
        Long size = getFormattedValue(SizeField.class);
        DriveGuiEntry driveGuiEntry;
        if (type != DriveGuiEntry.EntryType.CONTENT) {
            if (search) {
                driveGuiEntry = new DriveGuiEntrySearch(getName(), getID(), lastModified, type, thumbSmallID, thumbLargeID);
            } else {
                driveGuiEntry = new DriveGuiEntry(getName(), getID(), lastModified, type, thumbSmallID, thumbLargeID);
            }
            // For non-content entries, the size is set only when it was cached.
            if (size != null) {
                driveGuiEntry.setSize(size);
            }
        } else {
            if (search) {
                driveGuiEntry = new DriveGuiEntrySearch(getName(), getID(), size, lastModified, thumbSmallID, thumbLargeID);
            } else {
                driveGuiEntry = new DriveGuiEntry(getName(), getID(), size, lastModified, thumbSmallID, thumbLargeID);
            }
        }
        
        String title = getFormattedValue(TitleField.class);
        if (title != null) {
            driveGuiEntry.setTitle(title);
        }
        // Parent ID and parent path are sent only for search results.
        if (driveGuiEntry instanceof DriveGuiEntrySearch) {
            DriveGuiEntrySearch searchEntry = (DriveGuiEntrySearch)driveGuiEntry;
            String parentId = getFormattedValue(ParentIdField.class);
            searchEntry.setParentID(parentId);
            String parentPath = getFormattedValue(ParentPathField.class);
            searchEntry.setParentPath(parentPath);
        }
        driveGuiEntry.setWritable(writable);
        driveGuiEntry.setActiveExtensions(activeExtensions, defaultActionIndex);
        
        if (pluginMetaData != null) {
            driveGuiEntry.setPluginMetaData(pluginMetaData);
        }
        driveGuiEntry.setCapabilities(this.capabilities);
        
        if (mimeKey != null) {
            driveGuiEntry.setMimeKey(mimeKey);
        }
        
        if(passwordRequired) {
            driveGuiEntry.setPasswordRequired();
        }
        
        return driveGuiEntry;
    }

    /**
     * Cached Values.
     */
    private static class CachedValue {

        // raw value of field
        private Object rawValue;

        // formated value of field
        private Object formattedValue;

        /**
         * Sets both values
         *
         * @param rawValue raw value
         * @param formattedValue formatted value
         */
        public CachedValue(Object rawValue, Object formattedValue) {
            this.rawValue = rawValue;
            this.formattedValue = formattedValue;
        }
    }

    /**
     * Updates the given cachedDriveEntry form the DriveEntry.
     *
     * @param current The entry that should be updated
     * @throws IllegalArgumentException if the driveEntry does not match the current cache entry
     */
    public void update(DriveEntry current) {
        // The entry must have the cached ID. A mount entry whose ID was replaced by its shared
        // folder's ID therefore fails here.
        if (!current.getID().equals(getID())) {
            throw new IllegalArgumentException("Inconsistent cache update");
        }
        // This re-runs the full initialization with all registered fields but does not clear the
        // value cache. A field that now fails keeps its old value.
        initialize(current, null);
    }

}
