package com.inet.drive.webgui.server.model;

import com.inet.drive.DrivePlugin;
import com.inet.drive.api.Drive;
import com.inet.drive.api.DriveEntry;
import com.inet.drive.api.feature.Thumbnail;
import com.inet.drive.api.feature.Thumbnail.Size;
import com.inet.drive.server.EntryIds;
import com.inet.drive.webgui.pluginapi.ContextMenuExtension;
import com.inet.drive.webgui.pluginapi.ContextMenuExtension.AddType;
import com.inet.drive.webgui.server.data.DriveGuiEntry;
import com.inet.drive.webgui.server.data.DriveGuiEntrySearch;
import com.inet.drive.webgui.server.model.fields.LastModifiedField;
import com.inet.drive.webgui.server.model.fields.NameField;
import com.inet.drive.webgui.server.model.fields.ParentIdField;
import com.inet.drive.webgui.server.model.fields.ParentPathField;
import com.inet.drive.webgui.server.model.fields.SizeField;
import com.inet.drive.webgui.server.model.fields.TitleField;
import com.inet.drive.webgui.server.utils.ContextMenuExtensionRegistry;
import com.inet.plugin.ServerPluginManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * An entry, which all drive fields fully resolved and cached for later use.
 */
public class CachedEntry {

    /**
     * Holds the raw value a field extracted next to the result of its format2. Getters read the
     * raw value, while toGuiEntry sends the formatted one to the client.
     */
    private static class ValuePair {

        private Object value;

        private Object formatted;

        public ValuePair(Object value, Object formatted) {
            this.value = value;
            this.formatted = formatted;
        }
    }


    /**
     * The key is the field's class, not the instance. Two instances of the same field class share
     * one slot, and the later put replaces the earlier value.
     */
    private Map<Class<? extends EntryField>, ValuePair> valuesByField = new HashMap<>();

    private String id;

    private String sourceId;

    private List<Integer> activeExtensions;

    private Integer defaultActionIndex;

    private DriveGuiEntry.EntryType type;

    private boolean writable;

    private boolean search;

    /**
     * These are thumbnail timestamps for Size.px96 and Size.px512. They stay 0 when the entry
     * never had the Thumbnail feature.
     */
    private long thumbSmallID;

    private long thumbLargeID;

    /**
     * @param name the name of the entry
     * @param size the size of the entry
     * @param lastModified the last modification time
     * @param isDirectory true if the entry is a folder
     */
    public CachedEntry(String name, long size, long lastModified, boolean isDirectory) {
        // This constructor has no DriveEntry behind it. id, sourceId and the thumbnails stay unset
        // and writable stays false, so all such entries have a null id and are equal to each
        // other.
        type = DriveGuiEntry.EntryType.CONTENT;
        activeExtensions = new ArrayList<>();
        if (isDirectory) {
            type = DriveGuiEntry.EntryType.FOLDER;
        }
        valuesByField.put(NameField.class, new ValuePair(name, name));
        valuesByField.put(SizeField.class, new ValuePair(size, size));
        // Only name, size and last modified are stored here. getValue and getFormatted return null
        // for every other field.
        String format = new LastModifiedField().format2(lastModified);
        valuesByField.put(LastModifiedField.class, new ValuePair(lastModified, format));
    }

    /**
     * @param entry the real entry
     * @param search true if this is a search result
     */
    public CachedEntry(DriveEntry entry, boolean search) {
        this(entry, null, search);
    }

    /**
     * @param entry real entry
     * @param fields field to calculate (null will use default all)
     * @param search true if this is a search result
     */
    public CachedEntry(DriveEntry entry, List<EntryField> fields, boolean search) {
        activeExtensions = new ArrayList<>();
        // Must start as null, because populate only sets it while it is still null.
        defaultActionIndex = null;
        type = DriveGuiEntry.EntryType.CONTENT;
        this.search = search;
        populate(entry, fields);
    }

    /**
     * Populate all value into the map
     * 
     * @param entry the entry to resolve (must not be null)
     * @param fields fields to resolve, null for all registered fields
     */
    private void populate(DriveEntry entry, List<EntryField> fields) {
        // A null list means all registered EntryField extensions. Search results also add the
        // EntryField2 extensions.
        if (fields == null) {
            fields = ServerPluginManager.getInstance().get(EntryField.class);
            if (search) {
                fields.addAll(ServerPluginManager.getInstance().get(EntryField2.class));
            }
        }
        for (EntryField field : fields) {
            // A field whose extractRaw or format2 throws is left out of the map. Its getters then
            // return null instead of the whole entry failing.
            try {
                Object value = field.extractRaw(entry);
                Object formatted = field.format2(value);
                valuesByField.put(field.getClass(), new ValuePair(value, formatted));
            } catch (Exception e) {
                // ignore error, the field is skipped for this entry
            }
        }
        // id must be set before updateWritable, which checks the permission by id.
        id = entry.getID();
        sourceId = EntryIds.getLocalId(entry);

        updateWritable();

        // Replaces the CONTENT default set by the constructor.
        type = DriveGuiEntry.EntryType.fromEntry(entry);

        List<ContextMenuExtension> registryExtensions = ContextMenuExtensionRegistry.getExtensions();
        // The stored numbers are positions in ContextMenuExtensionRegistry.getExtensions(), not
        // the extensions themselves.
        activeExtensions = new ArrayList<>();
        defaultActionIndex = null;
        for (int i = 0; i < registryExtensions.size(); i++) {
            try {
                ContextMenuExtension ext = registryExtensions.get(i);
                AddType addForEntry = ext.addForEntry(entry);
                if (addForEntry != ContextMenuExtension.AddType.none) {
                    activeExtensions.add(i);
                }
                // Only the first extension answering defaultAction becomes the default; later ones
                // are still active. defaultActionIndex is cleared before this loop, so each populate
                // picks it anew.
                if (addForEntry == AddType.defaultAction && defaultActionIndex == null) {
                    defaultActionIndex = i;
                }
            } catch (Exception ex) {
                DrivePlugin.LOGGER.error(ex);
            }
        }

        // A thumbnail failure is logged, and the entry is still built without new timestamps.
        try {
            updateThumbnails(entry);
        } catch (Exception ex) {
            DrivePlugin.LOGGER.error(ex);
        }
    }

    /**
     * Update the thumbnail informations from the given entry
     * 
     * @param entry The DriveEntry to update from
     */
    public void updateThumbnails(DriveEntry entry) {
        // Without the feature the previous timestamps are kept unchanged.
        if (entry.hasFeature(Thumbnail.class)) {
            Thumbnail thumbnail = entry.getFeature(Thumbnail.class);
            thumbSmallID = thumbnail.getThumbnailTimestamp(Size.px96);
            thumbLargeID = thumbnail.getThumbnailTimestamp(Size.px512);
        }
    }

    /**
     * Update the {@link #writable} state
     */
    public void updateWritable() {
        // update the writable flag
        writable = Drive.getInstance().getPermissionChecker().hasPermission(id, false, "EDITOR");
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int hashCode() {
        // Identity is the entry id only. Cached field values take no part, so an entry stays equal
        // to itself across update calls.
        return Objects.hash(id);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof CachedEntry other)) {
            return false;
        }
        return Objects.equals(id, other.id);
    }

    /**
     * @return the name
     */
    public String getName() {
        return getValue(NameField.class);
    }

    /**
     * @return the lastModified
     */
    public long getLastModified() {
        Long lastModified = getValue(LastModifiedField.class);
        // A missing or failed field gives 0 instead of null.
        return lastModified != null ? lastModified : 0;
    }

    /**
     * @return the entry identifier
     */
    public String getID() {
        return id;
    }

    /**
     * @return the sourceId
     */
    public String getSourceID() {
        return sourceId;
    }

    /**
     * @return the entry type, {@link DriveGuiEntry.EntryType#CONTENT} if undefined
     */
    public DriveGuiEntry.EntryType getType() {
        return type;
    }

    /**
     * Retrieve the value for the given field
     * 
     * @param <R> the type of the field
     * @param <F> the formatted type of the field
     * @param c the class of the field
     * @return the value or null if this is not the field type
     */
    @SuppressWarnings("unchecked")
    public <R, F> R getValue(Class<? extends EntryField<R, F>> c) {
        ValuePair valuePair = valuesByField.get(c);
        // The cast is unchecked. If the stored value is not an R, the ClassCastException appears
        // where the caller uses the result.
        return valuePair != null ? (R)valuePair.value : null;
    }

    /**
     * Retrieve the value for the given field
     * 
     * @param <R> the type of the field
     * @param <F> the formatted type of the field
     * @param field the field
     * @return the value or null if this is not the field type
     */
    @SuppressWarnings("unchecked")
    public <R, F> R getValue(EntryField<R, F> field) {
        // Looks up by the field's runtime class, the same key populate used when storing.
        ValuePair valuePair = valuesByField.get(field.getClass());
        return valuePair != null ? (R)valuePair.value : null;
    }

    /**
     * Retrieve the formatted value for the given field
     * 
     * @param <R> the type of the field
     * @param <F> the formatted type of the field
     * @param c the class of the field
     * @return the value or null if this is not the field type
     */
    @SuppressWarnings("unchecked")
    public <R, F> F getFormatted(Class<? extends EntryField<R, F>> c) {
        ValuePair valuePair = valuesByField.get(c);
        return valuePair != null ? (F)valuePair.formatted : null;
    }

    /**
     * Build a client gui entry from this cached entry
     * 
     * @return the new gui entry
     */
    public DriveGuiEntry toGuiEntry() {
        DriveGuiEntry guiEntry;
        String lastModified = getFormatted(LastModifiedField.class);
        // Folders and other non-content types get no size and no thumbnail timestamps.
        if (type != DriveGuiEntry.EntryType.CONTENT) {
            if (search) {
                guiEntry = new DriveGuiEntrySearch(getName(), getID(), lastModified, type, -1, -1);
            } else {
                guiEntry = new DriveGuiEntry(getName(), getID(), lastModified, type, -1, -1);
            }
        } else {
            Long size = getFormatted(SizeField.class);
            if (search) {
                guiEntry = new DriveGuiEntrySearch(getName(), getID(), size, lastModified, thumbSmallID, thumbLargeID);
            } else {
                guiEntry = new DriveGuiEntry(getName(), getID(), size, lastModified, thumbSmallID, thumbLargeID);
            }
        }

        String title = getFormatted(TitleField.class);
        if (title != null) {
            guiEntry.setTitle(title);
        }

        // Only search result entries carry a parent id and parent path.
        if (guiEntry instanceof DriveGuiEntrySearch guiSearch) {
            guiSearch.setParentID(getFormatted(ParentIdField.class));
            guiSearch.setParentPath(getFormatted(ParentPathField.class));
        }

        guiEntry.setWritable(writable);
        guiEntry.setActiveExtensions(activeExtensions, defaultActionIndex);
        return guiEntry;
    }

    /**
     * Incrementally update this entry. This updates all fields calculated from the given entry.
     * 
     * @param entry the new entry
     */
    public void update(DriveEntry entry) {
        // entry.getID() must not be null; a different id is rejected before any cached value
        // changes.
        if (!entry.getID().equals(getID())) {
            throw new IllegalArgumentException("Inconsistent cache update");
        }
        // Re-resolves all registered fields, even if the entry was first built from a narrower
        // field list.
        populate(entry, null);
    }
}
